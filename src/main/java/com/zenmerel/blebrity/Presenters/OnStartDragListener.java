package com.zenmerel.blebrity.Presenters;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Listener whose start drag method is called when the user touches the drag handler of a
 * {@link androidx.recyclerview.widget.RecyclerView} item.
 */
public interface OnStartDragListener {
    /**
     * Starts the drag for the viewholder of the {@link androidx.recyclerview.widget.RecyclerView} that was touched.
     *
     * @param viewHolder The viewholder RecyclerView that was touched.
     */
    void onStartDrag(
            RecyclerView.ViewHolder viewHolder
    );
}
