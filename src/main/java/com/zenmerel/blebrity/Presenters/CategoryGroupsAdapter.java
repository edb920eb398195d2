/*
 * Feeds a sectioned RecyclerView from the static CategoryGroups store: one section per group, a
 * header showing the group type, category images as items and a footer that carries the
 * how-to-play, legal and restore buttons only in the last section. Counts and items are read live
 * from CategoryGroups on every call. Taps on items and buttons reach the OnEventListener held in a
 * static field. Drag and swipe callbacks edit group 0, and a move rewrites the saved CategoryOrder
 * rows.
 */
package com.zenmerel.blebrity.Presenters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.sectionedrecyclerview.ItemCoord;
import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;
import com.zenmerel.blebrity.Models.Category;
import com.zenmerel.blebrity.Models.CategoryGroup;
import com.zenmerel.blebrity.Models.CategoryGroups;
import com.zenmerel.blebrity.Models.CategoryItem;
import com.zenmerel.blebrity.Models.CategoryOrder;
import com.zenmerel.blebrity.R;

public class CategoryGroupsAdapter extends SectionedRecyclerViewAdapter<CategoryGroupsAdapter.ViewHolder> implements ItemTouchHelperAdapter {
    /**
     * Item view types; header and footer types come from the base adapter, and ad items get
     * VIEW_TYPE_AD.
     */
    final int VIEW_TYPE_CATEGORY = 1;
    final int VIEW_TYPE_AD = 2;
    /**
     * Static, so the static ViewHolder class can reach them; each new adapter overwrites them, and
     * every holder reports to the latest listener.
     */
    private static OnEventListener mListener;
    private static OnStartDragListener mDragStartListener;

    public interface OnEventListener {
        void onClick(View view, Category category);

        void onHowToPlayButtonClick();

        void onLegalButtonClick();

        void onRestorePurchasesButtonClick();
    }

    /**
     * One holder class serves header, footer, ad and category layouts; views missing from a layout
     * come back null, hence the null checks before wiring buttons.
     */
    public static class ViewHolder extends SectionedViewHolder implements View.OnClickListener {
        final ImageView categoryImageView;
        final TextView titleTextView;

        final Button howToPlayButton;
        final Button legalButton;
        final Button restorePurchasesButton;

        public ViewHolder(View view) {
            super(view);
            categoryImageView = view.findViewById(R.id.category_image_view);
            titleTextView = view.findViewById(R.id.title_text_view);
            howToPlayButton = view.findViewById(R.id.how_to_play_button);
            legalButton = view.findViewById(R.id.legal_button);
            restorePurchasesButton = view.findViewById(R.id.restore_purchases_button);

            view.setOnClickListener(this);

            if (howToPlayButton != null) {
                howToPlayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onHowToPlayButtonClick();
                    }
                });
            }

            if (legalButton != null) {
                legalButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onLegalButtonClick();
                    }
                });
            }

            if (restorePurchasesButton != null) {
                restorePurchasesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onRestorePurchasesButtonClick();
                    }
                });
            }
        }

        @Override
        public void onClick(View view) {
            // Header and footer taps are ignored; otherwise the section and relative position
            // locate the item, and items without a category are ignored.
            boolean header = isHeader();
            boolean footer = isFooter();

            ItemCoord coordinates = getRelativePosition();
            int section = coordinates.section();
            int position = coordinates.relativePos();

            if (header || footer) return;

            CategoryItem categoryItem = CategoryGroups.getWithType(CategoryGroups.getType(section), position);
            if (categoryItem == null) return;

            Category category = categoryItem.category;
            if (category != null) {
                mListener.onClick(view, category);
            }
        }
    }

    public CategoryGroupsAdapter(Context context, OnEventListener listener, OnStartDragListener dragListener) {
        mListener = listener;
        mDragStartListener = dragListener;
    }

    // Interface - SectionedRecyclerViewAdapter
    @Override
    public int getSectionCount() {
        return CategoryGroups.count();
    }

    @Override
    public int getItemCount(int section) {
        // A missing group counts as an empty section.
        CategoryGroup group = CategoryGroups.get(section);
        int itemCount = 0;
        if (group != null) {
            itemCount = group.count();
        }

        return itemCount;
    }

    @Override
    public void onBindHeaderViewHolder(ViewHolder holder, int section, boolean expanded) {
        String title = CategoryGroups.getType(section);

        holder.titleTextView.setText(title);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int section, int relativePosition, int absolutePosition) {
        String categoryType = CategoryGroups.getType(section);
        CategoryItem categoryItem = CategoryGroups.getWithType(categoryType, relativePosition);
        if (categoryItem == null || categoryItem.category == null) return;

        Category category = categoryItem.category;

        // Each image gets a transition name unique to its category, e.g. id 7 gives
        // "HERO_CATEGORY_IMAGE_KEY_7".
        holder.categoryImageView.setTransitionName(String.format("HERO_CATEGORY_IMAGE_KEY_%d", category.id));

        String imageUrlString = category.getImageUrlString("image_320x320");
        GlideApp.with(holder.itemView).load(imageUrlString).into(holder.categoryImageView);
    }

    @Override
    public void onBindFooterViewHolder(ViewHolder holder, int section) {
        // The footer buttons appear only in the last section; with 3 sections, sections 0 and 1
        // hide them and section 2 shows them. Both branches set visibility because holders are
        // recycled.
        if (section < CategoryGroups.count() - 1) {
            holder.howToPlayButton.setVisibility(View.GONE);
            holder.legalButton.setVisibility(View.GONE);
            holder.restorePurchasesButton.setVisibility(View.GONE);
        } else {
            holder.howToPlayButton.setVisibility(View.VISIBLE);
            holder.legalButton.setVisibility(View.VISIBLE);
            holder.restorePurchasesButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemDismiss(int position) {
        // The adapter position is shifted by one to skip section 0's header and clamped at 0, so
        // position 1 removes group index 0; the notify call uses the unshifted position.
        CategoryGroup group = CategoryGroups.get(0);
        if (group == null) return;

        group.remove(position - 1 < 0 ? 0 : position - 1);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        CategoryGroup group = CategoryGroups.get(0);
        if (group == null) return false;

        // The same header shift applies to both positions. The saved order is then deleted and
        // rewritten with each category's index in the group; items without a category are skipped
        // but still count toward i, leaving gaps in the stored indexes.
        group.move(fromPosition - 1 < 0 ? 0 : fromPosition-1, toPosition - 1 < 0 ? 0 : toPosition-1);
        notifyItemMoved(fromPosition, toPosition);

        CategoryOrder.deleteAll(CategoryOrder.class);
        for (int i = 0; i < group.getAll().size(); i++) {
            CategoryItem item = group.get(i);
            if (item.category != null) {
                CategoryOrder order = new CategoryOrder(item.category.id, i);
                order.save();
            }
        }

        return true;
    }

    @Override
    public int getItemViewType(int section, int relativePosition, int absolutePosition) {
        // Ad items use the ad layout; everything else, including a missing item, uses the category
        // layout.
        CategoryItem categoryItem = CategoryGroups.getWithType(CategoryGroups.getType(section), relativePosition);
        if (categoryItem != null && categoryItem.isAd) {
            return VIEW_TYPE_AD;
        }

        return VIEW_TYPE_CATEGORY;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int viewLayout;
        // The header and footer cases use constants from the base adapter.
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                viewLayout = R.layout.category_group_header_item;
                break;
            case VIEW_TYPE_FOOTER:
                viewLayout = R.layout.category_group_footer_item;
                break;
            case VIEW_TYPE_AD:
                viewLayout = R.layout.category_ad_item;
                break;
            default:
                viewLayout = R.layout.category_item;
                break;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(viewLayout, parent, false);

        return new ViewHolder(view);
    }
}
