/*
 * Draws one indicator image per promo item and marks the one matching the carousel's current page.
 * setCurrentIndicator stores the new index and rebinds every row. onBindViewHolder then picks the
 * on or off background by comparing each row's position with that index. With four items,
 * setCurrentIndicator(2) lights the third indicator; an index outside 0 to three leaves them all
 * off.
 */
package com.zenmerel.blebrity.Presenters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmerel.blebrity.Models.PromoGroups;
import com.zenmerel.blebrity.R;

public class HomeCarouselIndicatorAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private PromoGroups.HomePromo homePromoDisplay;
    /**
     * Index of the highlighted indicator; it starts at 0, so the first one is lit.
     */
    private int currentPosition;

    public HomeCarouselIndicatorAdapter(Context context, PromoGroups.HomePromo homePromoDisplay) {
        this.context = context;
        this.homePromoDisplay = homePromoDisplay;
        currentPosition = 0;
    }

    @Override
    public int getItemCount() {
        // A null promo gives no indicators.
        if (homePromoDisplay == null)
            return 0;

        return homePromoDisplay.items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        LayoutInflater inflater = LayoutInflater.from(context);
        View inflatedView = inflater.inflate(R.layout.home_carousel_indicator_view_holder, parent, false);
        viewHolder = new HomeCarouselIndicatorViewHolder(inflatedView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates this holder type.
        HomeCarouselIndicatorViewHolder homeCarouselIndicatorViewHolder = (HomeCarouselIndicatorViewHolder) holder;

        if (position == currentPosition) {
            // We're on the current carousel item
            homeCarouselIndicatorViewHolder.indicatorImageView.setBackgroundResource(R.drawable.carousel_indicator_on);
        } else {
            homeCarouselIndicatorViewHolder.indicatorImageView.setBackgroundResource(R.drawable.carousel_indicator_off);
        }
    }

    public void setCurrentIndicator(int currentPosition) {
        this.currentPosition = currentPosition;

        // A full rebind is needed because both the previously lit indicator and the new one change
        // background.
        notifyDataSetChanged();
    }

    protected class HomeCarouselIndicatorViewHolder extends RecyclerView.ViewHolder {
        public ImageView indicatorImageView;

        public HomeCarouselIndicatorViewHolder(@NonNull View itemView) {
            super(itemView);

            indicatorImageView = (ImageView) itemView.findViewById(R.id.indicatorImageView);
        }
    }
}
