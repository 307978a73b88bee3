/*
 * Callback a holder fires with the clicked row's position and data.
 */
package com.android.viewholder;

public interface OnItemClickListener<T> {
    void onItemClick(int position, T data);
}
