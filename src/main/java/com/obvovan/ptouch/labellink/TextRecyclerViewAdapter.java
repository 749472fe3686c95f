/*
 * Shows ViewData entries, each with main text and optional subtext, in a RecyclerView. Only
 * entries whose visible flag is set when data is passed in are kept. Data comes as a list or a
 * map, and each update copies the visible entries into a fresh list and refreshes every row.
 * Selectable entries use a different layout, and tapping any row reports its displayed main text
 * to the EventListener given to the constructor.
 */
package com.obvovan.ptouch.labellink;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TextRecyclerViewAdapter extends RecyclerView.Adapter<TextRecyclerViewAdapter.ViewHolder> {
    private final EventListener mListener;
    /**
     * Layout ids used as view types and passed straight to inflate.
     */
    private final static int TYPE_NONSELECTABLE = R.layout.item_stacked_text;
    private final static int TYPE_SELECTABLE = R.layout.item_stacked_text_selectable;

    private List<ViewData> mViewData;
    /**
     * Forwards holder clicks to mListener, which the constructors set after setData.
     */
    private ViewHolder.ClickListener mClickListener = new ViewHolder.ClickListener() {
        @Override
        public void onHolderViewClicked(String msg) {
            mListener.onItemClicked(msg);
        }
    };

    public TextRecyclerViewAdapter(@Nullable List<ViewData> data, @NonNull EventListener listener) {
        setData(data);
        mListener = listener;
    }

    public TextRecyclerViewAdapter(@Nullable Map<String, ViewData> data, @NonNull EventListener listener) {
        setData(data);
        mListener = listener;
    }

    /**
     * mmVisible is read only here, so a later change to an entry's visibility takes effect only on
     * the next updateData; null data gives an empty list.
     */
    private synchronized void setData(@Nullable List<ViewData> data) {
        mViewData = new ArrayList<>();
        if (data != null) {
            for (ViewData dataObject : data) {
                if (dataObject.mmVisible) {
                    mViewData.add(dataObject);
                }
            }
        }
    }

    /**
     * Keys are ignored, and row order follows the map's entrySet iteration, so a HashMap gives no
     * defined order while a LinkedHashMap keeps insertion order.
     */
    private synchronized void setData(@Nullable Map<String, ViewData> data) {
        mViewData = new ArrayList<>();
        if (data != null) {
            for (Map.Entry<String, ViewData> mapEntry : data.entrySet()) {
                ViewData dataObject = mapEntry.getValue();
                if (dataObject.mmVisible) {
                    mViewData.add(dataObject);
                }
            }
        }
    }

    public void updateData(@Nullable List<ViewData> data) {
        setData(data);
        // A full refresh, since the new list shares no positions with the old one.
        notifyDataSetChanged();
    }

    public void updateData(@Nullable Map<String, ViewData> data) {
        setData(data);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        return new ViewHolder(view, mClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ViewData dataObject = mViewData.get(position);

        String text = dataObject.mmText;
        String subtext = dataObject.mmSubtext;

        holder.mmTextView.setText(text);
        // A null or empty subtext hides the view rather than leaving a blank line.
        if (subtext != null && !subtext.equals("")) {
            holder.mmSubTextView.setText(subtext);
            holder.mmSubTextView.setVisibility(View.VISIBLE);
        } else {
            holder.mmSubTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int type = TYPE_NONSELECTABLE;
        ViewData dataObject = mViewData.get(position);
        // mmSelectable only picks the layout; every ViewHolder registers a click listener, so
        // non-selectable rows also report taps.
        if (dataObject.mmSelectable) {
            type = TYPE_SELECTABLE;
        }

        return type;
    }

    @Override
    public int getItemCount() {
        return mViewData.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mmTextView;
        private TextView mmSubTextView;
        private ClickListener mmClickListener;

        public ViewHolder(View view, ClickListener clickListener) {
            super(view);
            mmClickListener = clickListener;

            mmTextView = view.findViewById(R.id.item_name);
            mmSubTextView = view.findViewById(R.id.item_subname);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the text currently shown, not a position or the ViewData, so rows
                    // with identical text are indistinguishable to the listener.
                    mmClickListener.onHolderViewClicked(mmTextView.getText().toString());
                }
            });
        }

        public interface ClickListener {
            void onHolderViewClicked(String msg);
        }
    }

    public static class ViewData {
        public final String mmText;
        /**
         * Mutable fields: a changed mmSubtext shows once the row is rebound, whereas mmVisible
         * matters only when the data is passed to the adapter.
         */
        public String mmSubtext;
        public final boolean mmSelectable;
        public boolean mmVisible;

        public ViewData(String text, String subtext, boolean selectable, boolean visible) {
            mmText = text;
            mmSubtext = subtext;
            mmSelectable = selectable;
            mmVisible = visible;
        }
    }

    /**
     * Receives the main text of the tapped row.
     */
    public interface EventListener {
        public void onItemClicked(String msg);
    }
}
