/*
 * Supplies the carousel pages, one per promo item. instantiateItem inflates a page, loads the
 * item's image URL into it and adds it to the container, and destroyItem removes it again. The
 * inflated view is itself the key object for its page, which isViewFromObject matches by identity.
 * A tap on a page's image reports that item through the listener set with
 * setHomeCarouselPagerInterface.
 */
package com.zenmerel.blebrity.Presenters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.zenmerel.blebrity.Models.PromoGroups;
import com.zenmerel.blebrity.R;

public class HomeCarouselPagerAdapter  extends PagerAdapter {
    private Context context;
    private PromoGroups.HomePromo homePromoDisplay;
    private LayoutInflater inflater;

    public interface HomeCarouselPagerInterface {
        public void itemOnClick(PromoGroups.HomePromo.Items promoItem);
    }

    private HomeCarouselPagerInterface homeCarouselPagerInterface;

    public HomeCarouselPagerAdapter(Context context, PromoGroups.HomePromo homePromoDisplay) {
        this.context = context;
        this.homePromoDisplay = homePromoDisplay;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = inflater.inflate(R.layout.home_carousel_item_view_holder, container, false);
        CarouselItemViewHolder holder = new CarouselItemViewHolder(view);

        String imageDisplayUrl = homePromoDisplay.items.get(position).imageDisplayUrl;
        GlideApp.with(holder.imageView).load(imageDisplayUrl).into(holder.imageView);

        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setHomeCarouselPagerInterface must be called before any tap, since the listener
                // is called here without a null check.
                homeCarouselPagerInterface.itemOnClick(homePromoDisplay.items.get(position));
            }
        });

        // The page is added to the container before being returned as its key, which the pager
        // expects.
        container.addView(view);

        return view;
    }

    @Override
    public int getCount() {
        if (homePromoDisplay == null)
            return 0;

        // A null promo gives no pages.
        return homePromoDisplay.items.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem returned as the key.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void setHomeCarouselPagerInterface(HomeCarouselPagerInterface homeCarouselPagerInterface) {
        this.homeCarouselPagerInterface = homeCarouselPagerInterface;
    }

    public class CarouselItemViewHolder {
        private ImageView imageView;

        public CarouselItemViewHolder(View view) {
            imageView = (ImageView) view.findViewById(R.id.imageView);
        }
    }
}
