/*
 * Lists ItemListMulti entries in one of two row layouts: a preview row with checkbox and preview
 * button, or a delete row with a delete button. The layout resource id doubles as the view type,
 * so toggleDeletable() switches every row by rebinding the whole list. Row clicks pass from
 * ViewHolder through ClickListener to mClickListener, which updates item selection and forwards to
 * EventListener. formatItemName supplies each row's text and sets an out flag; rows whose flag is
 * false are shown unchecked with their controls hidden.
 */
package com.obvovan.ptouch.labellink.senddb;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obvovan.ptouch.labellink.Common;
import com.obvovan.ptouch.labellink.ItemListMulti;
import com.obvovan.ptouch.labellink.R;

import java.util.List;

class DeletableItemRecyclerViewAdapter extends RecyclerView.Adapter<DeletableItemRecyclerViewAdapter.ViewHolder> {

	/**
	 * Layout ids serve as view types, letting onCreateViewHolder inflate viewType directly.
	 */
	private final static int TYPE_DELETABLE = R.layout.item_del_check_text;
	private final static int TYPE_PREVIEWABLE = R.layout.item_check_text_info;

	private ItemListMulti mData;
	private final EventListener mListener;
	private final ViewHolder.ClickListener mClickListener = new ViewHolder.ClickListener() {
		// Stores the new state on the item, rebinds the row and reports a count recomputed from
		// all selected items.
		@Override public void onHolderSelectClick(int position, boolean checked) {
			ItemListMulti.Item item = mData.get(position);
			item.mmSelected = checked;
			notifyItemChanged(position);
			mListener.onSelectionCountChanged(getSelectionCount());
		}
		@Override public void onHolderPreviewClick(int position) {
			mListener.onPreviewItem(mData.get(position));
		}
		@Override
		public void onHolderDeleteClick(int position) {
			ItemListMulti.Item item = mData.get(position);
			String name = item.mmName;
			mListener.onDeleteItemsRequest(name);
		}
	};

	private boolean mDeletable;

	public DeletableItemRecyclerViewAdapter(@NonNull EventListener listener) {
		super();
		// Runs before mListener is assigned, so no item count is reported during construction.
		setData(new ItemListMulti());
		mListener = listener;
		mDeletable = false;
	}

	private void setData(@NonNull ItemListMulti data) {
		mData = data;
		if(mListener != null) mListener.onItemCountChanged(mData.size());
	}

	public void updateData(@NonNull ItemListMulti data) {
		setData(data);
		notifyDataSetChanged();
	}

	public synchronized boolean toggleDeletable() {
		mDeletable = !mDeletable;
		notifyDataSetChanged();
		return mDeletable;
	}

	public synchronized boolean deletable() {
		return mDeletable;
	}

	/**
	 * Sends every name in one request, except the first when formatItemName leaves its flag false.
	 * Example: names A, B, C with A unflagged request B and C. An empty list sends nothing.
	 */
	public void deleteAll() {
		List<String> allNames = mData.getAllNames();
		if(!allNames.isEmpty()) {
			Common.MutableBoolean out = new Common.MutableBoolean();
			mListener.formatItemName(mData.get(0).mmName, out);
			if (!out.value) allNames.remove(0);
			mListener.onDeleteItemsRequest(allNames.toArray(new String[0]));
		}
	}

	/**
	 * Reads the selection before removing the item so a selection count is reported only when a
	 * selected item left.
	 */
	private void deleteItem(int position) {
		boolean wasSelected = mData.get(position).mmSelected;
		mData.delete(position);
		notifyItemRemoved(position);
		mListener.onItemCountChanged(mData.size());
		if (wasSelected) mListener.onSelectionCountChanged(getSelectionCount());
	}

	@NonNull
	@Override
	public synchronized ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(viewType, parent, false);
		return new ViewHolder(view, viewType, mClickListener);
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

		ItemListMulti.Item item = mData.get(position);

		// formatItemName fills this out flag, which gates both the checkmark and the row controls.
		Common.MutableBoolean multi = new Common.MutableBoolean();
		holder.setText(mListener.formatItemName(item.mmName, multi));

		boolean checked = item.mmSelected & multi.value;
		holder.setChecked(checked);
		holder.setVisibility(multi.value);
	}

	@Override
	public int getItemViewType(int position) {
		// All rows share one type at a time; toggleDeletable() calls notifyDataSetChanged so
		// holders are recreated with the other layout.
		return mDeletable ? TYPE_DELETABLE: TYPE_PREVIEWABLE;
	}

	@Override
	public int getItemCount() {
		return mData.size();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		public interface ClickListener {
			void onHolderSelectClick(int position, boolean checked);
			void onHolderPreviewClick(int position);
			void onHolderDeleteClick(int position);
		}

		private final ClickListener mmListener;
		private final CheckBox mmCheckbox;
		private final TextView mmTextView;
		private final TextView mmSubTextView;
		private final View mmPreviewButton;
		private final ImageButton mmDeleteIcon;
		private final View mmDeleteButton;

		private View.OnClickListener mmSelectClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click lands on the row container, so the checkbox is flipped here by hand
				// before the new state is reported.
				boolean checked = !mmCheckbox.isChecked();
				mmCheckbox.setChecked(checked);
				mmListener.onHolderSelectClick(getLayoutPosition(), checked);
			}
		};

		private View.OnClickListener mmPreviewClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mmListener.onHolderPreviewClick(getLayoutPosition());
			}
		};

		private View.OnClickListener mmDeleteClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mmListener.onHolderDeleteClick(getLayoutPosition());
			}
		};

		public ViewHolder(View view, int viewType, ClickListener listener) {
			super(view);
			mmListener = listener;
			View parent = view.findViewById(R.id.item_checkable);
			if(parent != null) parent.setOnClickListener(mmSelectClickListener);
			mmCheckbox = view.findViewById(R.id.item_checkbox);
			mmTextView = view.findViewById(R.id.item_name);
			mmSubTextView = view.findViewById(R.id.item_subname);
			// The sub-line is always hidden in these rows.
			mmSubTextView.setVisibility(View.GONE);
			// Delete rows get a delete button and an invisible checkbox; preview rows get a
			// preview button. Fields for the other mode stay null, which the setters check.
			if(viewType == TYPE_DELETABLE) {
				mmDeleteIcon = view.findViewById(R.id.item_deletable_icon);
				mmPreviewButton = null;
				mmDeleteButton = view.findViewById(R.id.item_deletable);
				mmDeleteButton.setOnClickListener(mmDeleteClickListener);
				mmCheckbox.setVisibility(View.INVISIBLE);
			} else {
				mmDeleteIcon = null;
				mmPreviewButton = view.findViewById(R.id.item_preview);
				mmPreviewButton.setOnClickListener(mmPreviewClickListener);
				mmDeleteButton = null;
			}
		}

		private void setChecked(boolean checked) {
			if(mmCheckbox != null)
				mmCheckbox.setChecked(checked);
		}

		private void setText(CharSequence text) {
			if(mmTextView != null)
				mmTextView.setText(text);
		}

		private void setVisibility(boolean visible) {
			int ctrlvisibility = visible ? View.VISIBLE : View.INVISIBLE;
			if(mmPreviewButton != null) mmPreviewButton.setVisibility(ctrlvisibility);
			// Delete rows keep their checkbox hidden; preview rows show it or hide it.
			if((mmCheckbox != null) && (!visible || mmPreviewButton != null)) mmCheckbox.setVisibility(ctrlvisibility);
			if(mmDeleteIcon != null) mmDeleteIcon.setVisibility(ctrlvisibility);
		}
	}

	public interface EventListener {
		void onSelectionCountChanged(int count);
		void onItemCountChanged(int count);
		void onPreviewItem(ItemListMulti.Item item);
		void onDeleteItemsRequest(String...names);
		String formatItemName(@NonNull String name, @Nullable Common.MutableBoolean multi);
	}

	public int getSelectionCount() {
		return mData.getSelected().size();
	}

	/**
	 * Ignored in delete mode; a full rebind and count report follow only when mData.forceAll
	 * returns true.
	 */
	public void forceAll(boolean checked) {
		if(mDeletable) return; //cannot force all when in delete mode
		if(mData.forceAll(checked)) {
			updateData(mData);
			if(mListener != null) mListener.onSelectionCountChanged(getSelectionCount());
		}
	}

}
