/*
 * Row holder for a category that hosts its own vertical list of countries. A country tap is
 * reported to the outer listener with this row's adapter position and the tapped country.
 */
package com.android.viewholder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.adapter.ListCountryAdapter3;
import com.android.model.Category;
import com.android.model.Country;
import com.valtavo.vpnlib.R;

public class CategoryViewHolder extends BaseViewHolder<Category, Country> {
    private RecyclerView list;
    private ListCountryAdapter3 adapter;

    public CategoryViewHolder(@NonNull View itemView, OnItemClickListener<Country> onItemClickListener) {
        super(itemView, onItemClickListener);


    }

    @Override
    public void initView() {
        list = view.findViewById(R.id.rvCountry);
        list.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new ListCountryAdapter3(R.layout.item_list_server,
                (position, data) -> {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(getAdapterPosition(), data);
                    }
                });
        list.setAdapter(adapter);
    }

    @Override
    public void bindView(Category item) {
        super.bindView(item);
        // Relies on initView having created the adapter; each bind replaces the inner list with
        // this category's countries.
        adapter.setData(item.getListCountries());


    }


}
