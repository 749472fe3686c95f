/*
 * Adapter for a RecyclerView that shows a ProjectList as rows, each with a checkbox, a name and an
 * optional second line holding the customer and a sub-count. Tapping a row toggles its checkbox,
 * writes the new state into the item's mmSelected and tells the optional EventListener both the
 * new selection count and the changed item. Replacing the list reports the item and selection
 * counts. Selection lives in the ProjectList items, so rebinding a row reads it back from there.
 */
package com.obvovan.ptouch.labellink.remote;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obvovan.ptouch.labellink.EmptyListException;
import com.obvovan.ptouch.labellink.ProjectList;
import com.obvovan.ptouch.labellink.R;

class CheckAndTextRecyclerViewAdapter extends RecyclerView.Adapter<CheckAndTextRecyclerViewAdapter.ViewHolder>{

    private ProjectList mData;
	private final EventListener mListener;
	private final String mItemToolTip;
	
	public CheckAndTextRecyclerViewAdapter(@Nullable ProjectList data, @Nullable EventListener listener, @Nullable String itemToolTip){
		mListener = listener;
		mItemToolTip = itemToolTip;
		// A null list becomes an empty one, so mData is never null.
		setData(data != null ? data : new ProjectList());
	}
	
	private synchronized void setData(@NonNull ProjectList data){
		mData = data;
		if(mListener != null){
			mListener.onItemCountChanged(mData.size());
			mListener.onSelectionCountChanged(getSelectionCount());
		}
	}
	
	public void updateData(@Nullable ProjectList data) throws EmptyListException{
		if(data == null)
			data = new ProjectList();
		// Swapping one empty list for another skips the refresh and the listener calls. An empty
		// new list still throws EmptyListException after any refresh, so callers learn that the
		// list is now empty.
		if(data.size() != 0 || mData.size() != 0) {
			setData(data);
			this.notifyDataSetChanged();
		}
		if(data.size() == 0)
			throw new EmptyListException();
	}

	@NonNull
	@Override
	public CheckAndTextRecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inf = LayoutInflater.from(parent.getContext());
		View v = inf.inflate(R.layout.item_checkbox_and_text_1_2, parent, false);
		return new CheckAndTextRecyclerViewAdapter.ViewHolder(v, mClickListener, mItemToolTip);
	}

	@Override
	public void onBindViewHolder(@NonNull CheckAndTextRecyclerViewAdapter.ViewHolder holder, int position) {
		ProjectList.Item item = mData.get(position);
		holder.mmCheckbox.setChecked(item.mmSelected);
		final String left = item.mmName; final String right = item.mmCustomer;
		int count = item.mmSubcount;
		holder.mmTextView.setText(left);
		// The second line shows when the sub-count is nonzero or the customer is not empty.
		boolean bHas2ndLine = false;
		if(count != 0)
			bHas2ndLine = true;

		if(right != null && !right.equals("")){
			holder.mmSubTextView.setText(right);
			holder.mmSubTextView.setVisibility(View.VISIBLE);
			bHas2ndLine = true;
		}else {
			holder.mmSubTextView.setVisibility(View.GONE);
		}

		if(count != 0){
			// A negative count shows as a question mark: 5 gives "[5]" and -1 gives "[?]".
			String strCount = "[" + (count >= 0 ? count : "?") + ']';
			holder.mmSubCountView.setText(strCount);
			holder.mmSubCountView.setVisibility(View.VISIBLE);
		}else {
			holder.mmSubCountView.setVisibility(View.GONE);
		}

		holder.mm2ndLine.setVisibility(bHas2ndLine ? View.VISIBLE : View.GONE);
	}

	@Override
	public int getItemCount() {
		return mData.size();
	}

	private ViewHolder.ClickListener mClickListener = new ViewHolder.ClickListener() {
		@Override
		public void onHolderViewClicked(int pos, boolean selected) {
			ProjectList.Item item = mData.get(pos);
			item.mmSelected = selected;
			notifyItemChanged(pos);
			if(mListener != null) {
				mListener.onSelectionCountChanged(getSelectionCount());
				mListener.onItemSelectionChanged(item, selected);
			}
		}
	};
	
    public int getSelectionCount() {
        return mData.getSelected().size();
    }
	
	/**
	 * Acts only when ProjectList.forceAll returns true. Re-setting the same list through
	 * updateData refreshes every row and reports the counts, and the empty-list exception is
	 * ignored because nothing is lost.
	 */
	public void forceAll(boolean bSelect){
        if(mData.forceAll(bSelect)) {
            try {
                updateData(mData);
            }catch(EmptyListException ex){
                // 情報表示のみなので
            }
            if (mListener != null)
                mListener.onSelectionCountChanged(getSelectionCount());
        }
	}
	

	public interface EventListener{
		void onSelectionCountChanged(int count);
		void onItemCountChanged(int count);
		void onItemSelectionChanged(ProjectList.Item item, boolean selected);
	}
	
	public static class ViewHolder extends RecyclerView.ViewHolder{
		private ClickListener mmClickListener;
		private CheckBox mmCheckbox;
		private TextView mmTextView; private View mm2ndLine; private TextView mmSubTextView, mmSubCountView;

		public ViewHolder(View v, ClickListener listener, String toolTip) {
			super(v);
			if(toolTip != null){
				// The tooltip is attached to the whole row, not just the checkbox.
				TooltipCompat.setTooltipText(v, toolTip);
			}
			mmClickListener = listener;
			mmCheckbox = v.findViewById(R.id.item_checkbox);
			mmTextView = v.findViewById(R.id.item_name);
            mm2ndLine = v.findViewById(R.id.second_line);
			mmSubTextView = v.findViewById(R.id.item_sub_left);
			mmSubCountView = v.findViewById(R.id.item_sub_right);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    // The whole row is the click target. The checkbox is toggled first, and its
                    // new state and the row's layout position are then passed to the adapter's
                    // click listener.
                    mmCheckbox.setChecked(!mmCheckbox.isChecked());
					mmClickListener.onHolderViewClicked(getLayoutPosition(), mmCheckbox.isChecked());
				}
			});
		}
		
		public interface ClickListener{
			void onHolderViewClicked(int pos, boolean selected);
		}
	}
	
	
}
