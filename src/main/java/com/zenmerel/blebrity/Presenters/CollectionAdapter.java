/*
 * Feeds a category array into a RecyclerView, inflating one image cell per category and loading
 * each category's 320x320 image with Glide. Every item uses the same view type, so
 * onBindViewHolder can cast each holder to CategoryViewHolder.
 */
package com.zenmerel.blebrity.Presenters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmerel.blebrity.Models.Category;
import com.zenmerel.blebrity.R;

public class CollectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;

    private Category[] categories;
    
    public CollectionAdapter(Context context, Category[] categories) {
        this.context = context;

        // The array reference is stored as passed, not copied, so the item count follows its
        // length.
        this.categories = categories;
    }

    @Override
    public int getItemCount() {
        return categories.length;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        
        View categoryHome = LayoutInflater.from(context).inflate(R.layout.home_category_group_view_holder, parent, false);
        vh = new CategoryViewHolder(categoryHome);
        
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;

        // Gives each image a transition name unique to its category id, e.g. id 42 yields
        // HERO_CATEGORY_IMAGE_KEY_42, so a shared-element transition can match it.
        String key = String.format("HERO_CATEGORY_IMAGE_KEY_%d", this.categories[position].id);

        categoryViewHolder.categoryImageView.setTransitionName(key);

        // Asks the category for the URL stored under the "image_320x320" key.
        String collectionImageUrl = this.categories[position].getImageUrlString("image_320x320");

        GlideApp.with(holder.itemView)
                .load(collectionImageUrl)
                .into(categoryViewHolder.categoryImageView);
    }

    protected class CategoryViewHolder extends RecyclerView.ViewHolder {
        public ImageView categoryImageView;

        public CategoryViewHolder(View view) {
            super(view);

            this.categoryImageView =  (ImageView) view.findViewById(R.id.categoryImageView);
        }
    }
}
