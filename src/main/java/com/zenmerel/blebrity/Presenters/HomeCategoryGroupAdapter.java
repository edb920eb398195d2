/*
 * Binds each row to the category at that position within the section chosen by categorySection,
 * looking up the section's type and the item through static CategoryGroups methods. A tap on a
 * bound image goes to the HomePageAdapter event listener, along with the category. When a drag
 * reports a move, onItemMove reorders the in-memory group and tells the RecyclerView. It then
 * rewrites one CategoryOrder row for each category in the group, holding that category's new
 * index.
 */
package com.zenmerel.blebrity.Presenters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmerel.blebrity.Models.CategoryGroup;
import com.zenmerel.blebrity.Models.CategoryGroups;
import com.zenmerel.blebrity.Models.CategoryItem;
import com.zenmerel.blebrity.Models.CategoryOrder;
import com.zenmerel.blebrity.R;

/**
 * Shows one section of the shared CategoryGroups store and lets the user reorder it by dragging.
 * Every move is written back as the saved order of this section's categories.
 */
public class HomeCategoryGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {
    private Context context;
    /**
     * Index of the section in CategoryGroups. The count, bind and move each look the group up
     * again through it, so store changes show on the next call.
     */
    private int categorySection;
    private HomePageAdapter.OnEventListener onEventListener;
    private OnStartDragListener onStartDragListener;

    public HomeCategoryGroupAdapter(Context context, int categorySection, HomePageAdapter.OnEventListener onEventListener, OnStartDragListener onStartDragListener) {
        this.context = context;
        this.categorySection = categorySection;
        this.onEventListener = onEventListener;
        this.onStartDragListener = onStartDragListener;
    }

    @Override
    public int getItemCount() {
        // A missing group counts as empty.
        CategoryGroup categoryGroup = CategoryGroups.get(categorySection);
        if (categoryGroup != null) {
            return categoryGroup.count();
        }

        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        LayoutInflater inflater = LayoutInflater.from(context);
        View inflatedView = inflater.inflate(R.layout.home_category_group_view_holder, parent, false);
        viewHolder = new HomeCategoryGroupViewHolder(inflatedView);

        return viewHolder;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        HomeCategoryGroupViewHolder viewHolder = (HomeCategoryGroupViewHolder) holder;

        String type = CategoryGroups.getType(categorySection);
        // The item is looked up by the section's type rather than by the section index used in
        // getItemCount.
        final CategoryItem categoryItem = CategoryGroups.getWithType(type, position);

        if ((categoryItem != null) && (categoryItem.category !=  null)) {
            // Gives each image a transition name unique to its category id, so id 42 gives
            // HERO_CATEGORY_IMAGE_KEY_42, for use in shared-element transitions.
            viewHolder.categoryImageView.setTransitionName(String.format("HERO_CATEGORY_IMAGE_KEY_%d", categoryItem.category.id));
            // Asks for the category's image under the image_320x320 key.
            String imageUrlString = categoryItem.category.getImageUrlString("image_320x320");
            GlideApp.with(holder.itemView).load(imageUrlString).into(viewHolder.categoryImageView);

            viewHolder.categoryImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // categoryItem is final so the click listener captures this row's category.
                    onEventListener.onClick(v, categoryItem.category);
                }
            });
        } else {
            // A recycled holder keeps no earlier category's image or click.
            GlideApp.with(holder.itemView).clear(viewHolder.categoryImageView);
            viewHolder.categoryImageView.setOnClickListener(null);
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        CategoryGroup categoryGroup = CategoryGroups.get(categorySection);
        // With no group there is nothing to move, and returning false reports that the move did
        // not happen.
        if (categoryGroup == null) {
            return false;
        }

        // Update the group order
        categoryGroup.move(fromPosition < 0 ? 0 : fromPosition, toPosition < 0 ? 0 : toPosition);
        notifyItemMoved(fromPosition, toPosition);

        // Update the position in database; rows of the other sections' categories stay
        for (int i = 0; i < categoryGroup.getAll().size(); i++) {
            CategoryItem categoryItem = categoryGroup.get(i);
            if (categoryItem.category != null) {
                CategoryOrder.deleteAll(CategoryOrder.class, "category_id=?", String.valueOf(categoryItem.category.id));
                CategoryOrder categoryOrder = new CategoryOrder(categoryItem.category.id, i);
                categoryOrder.save();
            }
        }

        return true;
    }

    @Override
    public void onItemDismiss(int position) {

    }

    protected class HomeCategoryGroupViewHolder extends RecyclerView.ViewHolder {
        public ImageView categoryImageView;

        public HomeCategoryGroupViewHolder(@NonNull View itemView) {
            super(itemView);

            categoryImageView = (ImageView) itemView.findViewById(R.id.categoryImageView);
        }
    }
}
