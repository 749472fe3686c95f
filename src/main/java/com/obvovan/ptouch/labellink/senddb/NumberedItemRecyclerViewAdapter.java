/*
 * Shows a CableIdList as numbered rows of id and a detail line, where the number is the 1-based
 * position. A null list given to the constructor becomes an empty one, and updateData() swaps the
 * list and rebinds every row.
 */
package com.obvovan.ptouch.labellink.senddb;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obvovan.ptouch.labellink.CableIdList;
import com.obvovan.ptouch.labellink.Common;
import com.obvovan.ptouch.labellink.R;

class NumberedItemRecyclerViewAdapter extends RecyclerView.Adapter<NumberedItemRecyclerViewAdapter.ViewHolder> {
	private CableIdList mData;
	
	public NumberedItemRecyclerViewAdapter(@Nullable CableIdList data) {
		setData(data == null ? new CableIdList() : data);
	}
	
	private synchronized void setData(@NonNull CableIdList data) {
		mData = data;
	}
	
	public synchronized void updateData(@NonNull CableIdList data) {
		setData(data);
		notifyDataSetChanged();
	}
	
	@Override
	public synchronized ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.item_number_and_text, parent, false);
		return new ViewHolder(view);
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		CableIdList.Item item = mData.get(position);
		String id;
		String sub;
		
		id = item.mmId;
		// If any one of media, type or update time is missing, the whole detail line becomes
		// Common.NO_DATA.
		if((item.mmMedia == null) || (item.mmType == null) || (item.mmUpdatedAt == null))
			sub = Common.NO_DATA;
		else
			sub = String.format("%s, %s, %s", item.mmMedia, item.mmType, item.mmUpdatedAt);
		// The space flag and width 4 right-align the number, so position 0 shows as three spaces
		// followed by 1.
		holder.mmNumberView.setText(String.format("% 4d", position + 1));
		holder.mmTextView.setText(id);
		holder.mmSubTextView.setText(sub);
	}
	
	@Override
	public int getItemCount() {
		return mData.size();
	}
	
	public static class ViewHolder extends RecyclerView.ViewHolder {
		
		private TextView mmNumberView;
		private TextView mmTextView;
		private TextView mmSubTextView;
		
		public ViewHolder(View view) {
			super(view);
			mmNumberView = view.findViewById(R.id.item_number);
			mmTextView = view.findViewById(R.id.item_name);
			mmSubTextView = view.findViewById(R.id.item_subname);
		}
	}
}
