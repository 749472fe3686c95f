/*
 * Binds an ItemListSingle to a RecyclerView, with each row showing the item's name and optionally
 * its second value underneath. A row click travels from the ViewHolder's listener to
 * mClickListener, which asks the data to select that position and refreshes the affected rows. The
 * layout resource id doubles as the view type, so in a selectable list the selected row uses the
 * checkmark layout and the others use the stacked-text layout.
 */
package com.obvovan.ptouch.labellink;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

public class TextAndCheckRecyclerViewAdapter extends RecyclerView.Adapter<TextAndCheckRecyclerViewAdapter.ViewHolder> {
    /**
     * Layout ids used as view types and passed straight to inflate in onCreateViewHolder.
     */
    private final static int TYPE_NONSELECTABLE = R.layout.item_stacked_text;
    private final static int TYPE_SELECTABLE = R.layout.item_text_and_checkmark;

    private ItemListSingle mData;
    private boolean mSelectable;
    private boolean mOneLineDisplay;
    private ViewHolder.ClickListener mClickListener = new ViewHolder.ClickListener() {
        @Override
        public void onHolderViewClicked(int position) {
            // Refreshing both rows also makes getItemViewType re-evaluate them, so the old row
            // swaps to the plain layout and the new one to the checkmark layout.
            int selPos = mData.select(position);
            if(position != selPos) {
                notifyItemChanged(selPos);  // deselect the previously selected item
                notifyItemChanged(position);    // select the current item
            }
        }
    };

    public TextAndCheckRecyclerViewAdapter(@Nullable ItemListSingle data, boolean selectable, boolean oneLineDisplay) {
        // A null argument becomes an empty list, so mData is never null.
        setData(data != null ? data : new ItemListSingle());
        mSelectable = selectable;
        mOneLineDisplay = oneLineDisplay;
    }

    public TextAndCheckRecyclerViewAdapter(@Nullable ItemListSingle data) {
        this(data, true, false);
    }

    private synchronized void setData(@NonNull ItemListSingle data) {
        mData = data;
    }

    public void updateData(@Nullable ItemListSingle data) throws EmptyListException {
        if (data == null) {
            data = new ItemListSingle();
        }

        // The data is swapped and refreshed unless both the old and new lists are empty.
        if (data.size() != 0 || mData.size() != 0) {
            setData(data);
            notifyDataSetChanged();
        }

        // The throw comes after the swap, so a selectable adapter given an empty list already
        // shows it when the caller catches EmptyListException; a non-selectable adapter accepts
        // empty data silently.
        if (mSelectable && (data.size() == 0)) {
            throw new EmptyListException("Data is selectable but empty");
        }
    }

    @Override
    @NonNull public TextAndCheckRecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        return new ViewHolder(view, mClickListener, mOneLineDisplay, mSelectable);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ItemListSingle.Item dataObject = mData.get(position);

        // findViewById returns null when the inflated layout has no R.id.checkmark view.
        if (holder.mmCheckmark != null) {
            holder.mmCheckmark.setChecked(position == mData.getSelectedPosition());

        }

        holder.mmTextView.setText(dataObject.getName());
        // In one-line mode the subtext stays hidden, as the ViewHolder constructor set it.
        if (!mOneLineDisplay) {
            // The item's second value is shown as detail text; a null or empty value hides the
            // view so the row collapses to one line.
            String detail = dataObject.get(1);
            if (detail != null && !detail.equals("")) {
                holder.mmSubTextView.setText(detail);
                holder.mmSubTextView.setVisibility(View.VISIBLE);
            } else {
                holder.mmSubTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the selected position of a selectable list gets the checkmark layout; every other
        // row, and every row of a non-selectable list, uses stacked text.
        boolean selectable = mSelectable && (position == mData.getSelectedPosition());

        return selectable ? TYPE_SELECTABLE : TYPE_NONSELECTABLE;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public int getSelectionIndex() {
        return mData.getSelectedPosition();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mmTextView;
        private TextView mmSubTextView;
        private ClickListener mmClickListener;
        private AppCompatCheckBox mmCheckmark;

        private View.OnClickListener mmViewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the holder's position in the latest layout pass.
                mmClickListener.onHolderViewClicked(getLayoutPosition());
            }
        };

        public ViewHolder(View view, ClickListener clickListener, boolean oneLineDisplay, boolean selectable) {
            super(view);
            mmClickListener = clickListener;

            mmTextView = view.findViewById(R.id.item_name);
            mmSubTextView = view.findViewById(R.id.item_subname);
            if (oneLineDisplay) {
                mmSubTextView.setVisibility(View.GONE);
            }
            mmCheckmark = view.findViewById(R.id.checkmark);

            // Clicks are wired only for selectable lists, so taps elsewhere change nothing.
            if (selectable) {
                view.setOnClickListener(mmViewClickListener);
            }
        }

        public interface ClickListener {
            void onHolderViewClicked(int pos);
        }
    }
}
