/*
 * RecyclerView adapter that keeps its own list of countries, inflates a caller-given row layout,
 * binds each row's flag and name, and reports taps to the listener with the row's position and
 * country.
 */
package com.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.model.Country;
import com.android.viewholder.OnItemClickListener;
import com.valtavo.vpnlib.R;

import java.util.ArrayList;
import java.util.List;

/** Rows of countries, each its flag and name; a tapped row goes to the listener. */
public class ListCountryAdapter3 extends RecyclerView.Adapter<ListCountryAdapter3.ViewHolder> {
    /**
     * The layout must contain server_ivFlag and server_tvName, which ViewHolder looks up.
     */
    private final int layoutId;
    private final OnItemClickListener<Country> listener;
    /**
     * Filled only by setData, which copies the given entries into this list.
     */
    private final List<Country> data = new ArrayList<>();

    public ListCountryAdapter3(int layoutId, OnItemClickListener<Country> listener) {
        this.layoutId = layoutId;
        this.listener = listener;
    }

    public void setData(List<Country> list) {
        data.clear();
        data.addAll(list);
        // Rebinds every row, since no finer change is reported.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Country country = data.get(position);
        // A country with no iconResource leaves the flag empty.
        holder.ivFlag.setImageDrawable(country.getIconResource());
        holder.tvName.setText(country.getCountryLong());
        // The country is the one bound here, while the position is read at tap time and can be -1
        // if the row has since left the list.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(holder.getAdapterPosition(), country));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivFlag;
        final TextView tvName;

        ViewHolder(View itemView) {
            super(itemView);
            ivFlag = itemView.findViewById(R.id.server_ivFlag);
            tvName = itemView.findViewById(R.id.server_tvName);
        }
    }
}
