package com.android.viewholder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A holder of items T whose clicks report items L. initView() runs from the constructor.
 */
public abstract class BaseViewHolder<T, L> extends RecyclerView.ViewHolder {
    protected View view;
    protected OnItemClickListener<L> onItemClickListener;

    public BaseViewHolder(@NonNull View itemView, OnItemClickListener<L> onItemClickListener) {
        super(itemView);
        this.view = itemView;
        this.onItemClickListener = onItemClickListener;
        initView();
    }

    public abstract void initView();

    public void bindView(T item) {
    }
}
