/*
 * Feeds the home screen list a fixed run of sections chosen purely by position, in the order
 * listed on the class, so getItemViewType and onBindViewHolder must keep the same position groups.
 * onCreateViewHolder inflates the layout for each view type, and binding fills it from
 * CategoryGroups and the promo groups. The constructor starts a one-second timer that flips the
 * top carousel page, then calls setPromos once. setPromos picks the middle and bottom promo
 * indexes and advances the stored ones in shared preferences, so a later adapter moves on through
 * the list. The timer and the carousel's page listener share currentTopSecond and the bound
 * carousel holder; carousel, promo and footer clicks go out through OnEventListener, which is also
 * passed to each grid's adapter.
 */
package com.zenmerel.blebrity.Presenters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenmerel.blebrity.Models.Categories;
import com.zenmerel.blebrity.Models.Category;
import com.zenmerel.blebrity.Models.CategoryGroups;
import com.zenmerel.blebrity.Models.PromoGroups;
import com.zenmerel.blebrity.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Adapter ensures that the sections of the homepage are aligned correctly. The positions of the homepage as follows:
 * 0 - Carousel Top
 * 1 - "UNLOCKED" header
 * 2 - "UNLOCKED" grid
 * 3 - "FREE GAMES" header
 * 4 - "FREE GAMES" grid
 * 5 - Ad
 * 6 - "PREMIUM GAMES" header
 * 7 - "PREMIUM GAMES" grid
 * 8 - Ad
 * 9 - footer view
 */

public class HomePageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to inflate every row and to open the shared preferences that hold the promo indexes.
     */
    private Context context;
    /**
     * Only used to post the carousel timer's work onto the UI thread.
     */
    private Activity activity;
    /**
     * Set by the latest bind of position 0 and read by the timer; null until then, which the timer
     * checks.
     */
    private HomeCarouselViewHolder homeCarouselTopViewHolder;
    /**
     * Recreated on each bind of position 0 and moved by the pager's page-selected callback.
     */
    private HomeCarouselIndicatorAdapter homeCarouselTopIndicatorAdapter;
    /**
     * Started in the constructor and cancelled when the adapter is detached from its list.
     */
    private Timer timerTop;
    /**
     * Ticks counted since the carousel last moved; the timer raises it and any pager scroll puts
     * it back to 0.
     */
    private int currentTopSecond;
    /**
     * Highest count before a flip; the flip happens on the tick after this is reached, so on the
     * tenth tick after a reset.
     */
    private final static int SECONDS_TO_SCROLL = 9;
    /**
     * Callbacks for what the home screen hands back to its host; onClick is not called in this
     * class but the listener goes to each grid's adapter, which may use it.
     */
    public interface OnEventListener {
        void onPromoClick(PromoGroups.HomePromo.Items item);
        void onHowToPlayButtonClick();
        void inviteFriendsButtonClick();
        void onLegalButtonClick();
        void onRestorePurchasesButtonClick();
        void onClick(View v, Category category);
    }
    /**
     * Must be non-null, since every click handler here calls it without a check.
     */
    private OnEventListener mListener;

    /**
     * The timer starts before any holder is bound, which is why its tick tolerates a null carousel
     * holder; setPromos runs once here, so each new adapter picks its promos once.
     */
    public HomePageAdapter(Activity activity, Context context, OnEventListener onEventListener) {
        this.activity = activity;
        this.context = context;
        this.mListener = onEventListener;
        this.currentTopSecond = 0;
        startCarouselTimer();
        setPromos();
    }

    /**
     * With CategoryGroups.count() of 3 this gives 2 + 6 + 1 + 1 = 10, exactly positions 0 to 9;
     * getItemViewType keeps its fixed map whatever the count, typing every position past 8 as
     * footer.
     */
    @Override
    public int getItemCount() {
        // # of views = 1 (top carousel) + #headers + 1 (footer view) + number of categories
        return 2 + CategoryGroups.count() * 2 + 1+ 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each view type from getItemViewType maps to one layout; an unknown type falls back to
        // the carousel layout.
        switch (viewType) {
            case HomeCarouselViewHolder.VIEW_TYPE:
                return new HomeCarouselViewHolder(LayoutInflater.from(context).inflate(R.layout.home_carousel_view_holder, parent, false));
            case HomeCategoryHeaderViewHolder.VIEW_TYPE:
                return new HomeCategoryHeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.home_category_header_view_holder, parent, false));
            case HomeCategoryViewHolder.VIEW_TYPE:
                return new HomeCategoryViewHolder(LayoutInflater.from(context).inflate(R.layout.home_category_view_holder, parent, false));
            case HomePromoViewHolder.VIEW_TYPE:
                return new HomePromoViewHolder(LayoutInflater.from(context).inflate(R.layout.home_promo_view_holder, parent, false));
            case HomeFooterViewHolder.VIEW_TYPE:
                return new HomeFooterViewHolder(LayoutInflater.from(context).inflate(R.layout.home_footer_view_holder, parent, false));

            default:
                return new HomeCarouselViewHolder(LayoutInflater.from(context).inflate(R.layout.home_carousel_view_holder, parent, false));
        }
    }

    /**
     * Rebuilds a row from current data on every bind, creating new adapters, listeners and touch
     * helpers each time rather than reusing earlier ones.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Positions are matched in the same groups as getItemViewType, so each cast below gets the
        // holder type created for that position.
        if (position == 0) {
            //add top promo carousel
            homeCarouselTopViewHolder = (HomeCarouselViewHolder) holder;
            // A fresh pager adapter is built on every bind, over the same top promo group the
            // indicator dots use.
            HomeCarouselPagerAdapter homeCarouselPagerAdapter = new HomeCarouselPagerAdapter(context, CategoryGroups.getPromoGroups().homeTopDisplay);
            homeCarouselTopViewHolder.viewPager.setAdapter(homeCarouselPagerAdapter);
            homeCarouselPagerAdapter.setHomeCarouselPagerInterface(new HomeCarouselPagerAdapter.HomeCarouselPagerInterface() {
                @Override
                public void itemOnClick(PromoGroups.HomePromo.Items promoItem) {
                    mListener.onPromoClick(promoItem);
                }
            });
            // A rebind replaces the listener of the earlier bind instead of adding another.
            homeCarouselTopViewHolder.viewPager.clearOnPageChangeListeners();
            homeCarouselTopViewHolder.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Any scroll, whether a swipe or the timer's own animated move, restarts the
                    // count so the new page stays for a full interval.
                    currentTopSecond = 0;
                }

                @Override
                public void onPageSelected(int position) {
                    // Uses the indicator adapter assigned a few lines below, keeping the dots in
                    // step with the page shown.
                    homeCarouselTopIndicatorAdapter.setCurrentIndicator(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // The dots are a horizontal list rebuilt per bind and started on whatever page the
            // pager currently reports.
            LinearLayoutManager dotsLinearLayoutManager = new LinearLayoutManager(context);
            dotsLinearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
            homeCarouselTopViewHolder.dotsRecyclerView.setLayoutManager(dotsLinearLayoutManager);
            homeCarouselTopIndicatorAdapter = new HomeCarouselIndicatorAdapter(context, CategoryGroups.getPromoGroups().homeTopDisplay);
            homeCarouselTopViewHolder.dotsRecyclerView.setAdapter(homeCarouselTopIndicatorAdapter);
            homeCarouselTopIndicatorAdapter.setCurrentIndicator(homeCarouselTopViewHolder.viewPager.getCurrentItem());

            //remove top promo carousel if no promos to display
            if (CategoryGroups.getPromoGroups().homeTopDisplay != null && CategoryGroups.getPromoGroups().homeTopDisplay.items.size() == 0) {
                // With an empty top group all three views are gone; a null group falls to the
                // visible branch.
                homeCarouselTopViewHolder.rootLayout.setVisibility(View.GONE);
                homeCarouselTopViewHolder.viewPager.setVisibility(View.GONE);
                homeCarouselTopViewHolder.dotsRecyclerView.setVisibility(View.GONE);
            } else {
                homeCarouselTopViewHolder.rootLayout.setVisibility(View.VISIBLE);
                homeCarouselTopViewHolder.viewPager.setVisibility(View.VISIBLE);
                homeCarouselTopViewHolder.dotsRecyclerView.setVisibility(View.VISIBLE);
            }

            // remove circle component of promo if only one promo to display
            if (CategoryGroups.getPromoGroups().homeTopDisplay != null && CategoryGroups.getPromoGroups().homeTopDisplay.items.size() == 1) {
                // Runs after the block above and overrides its dots setting: one promo hides the
                // dots, any other size shows them, though with an empty group the root is already
                // gone.
                homeCarouselTopViewHolder.dotsRecyclerView.setVisibility(View.GONE);
            } else {
                homeCarouselTopViewHolder.dotsRecyclerView.setVisibility(View.VISIBLE);
            }
        } else if (position == 1 || position == 3 || position == 6) { // headers
            HomeCategoryHeaderViewHolder homeCategoryHeaderViewHolder = (HomeCategoryHeaderViewHolder) holder;
            // Reset first because a recycled header may have been hidden while it served as the
            // unlocked header.
            homeCategoryHeaderViewHolder.headerTextView.setVisibility(View.VISIBLE);
            // this sets up the headers for each grid
            if (position == 1) {
                homeCategoryHeaderViewHolder.headerTextView.setText("LIMITED TIME UNLOCKED");
                // Group 2 feeds the unlocked grid at position 2, so this header goes when that
                // grid would be empty.
                if (CategoryGroups.get(2).items.isEmpty()) {
                    homeCategoryHeaderViewHolder.headerTextView.setVisibility(View.GONE);
                }
            } else if (position == 3) {
                homeCategoryHeaderViewHolder.headerTextView.setText("FREE GAMES");
            } else {
                homeCategoryHeaderViewHolder.headerTextView.setText("PREMIUM GAMES");
            }
        }
        else if (position == 4 || position == 2 || position == 7) { // set up grid views based on viewholder type.
            // Each bind gives the inner list a new two-column vertical grid and adapter;
            // visibility is reset since a recycled grid may have been hidden at position 2.
            final HomeCategoryViewHolder homeCategoryViewHolder = (HomeCategoryViewHolder) holder;
            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2, RecyclerView.VERTICAL, false);
            homeCategoryViewHolder.recyclerView.setLayoutManager(gridLayoutManager);
            homeCategoryViewHolder.recyclerView.setVisibility(View.VISIBLE);
            //set up on drag listener
            OnStartDragListener onStartDragListener = new OnStartDragListener() {
                @Override
                public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                    // Reads the holder's helper only when a drag starts, so it uses the helper
                    // attached below.
                    homeCategoryViewHolder.itemTouchHelper.startDrag(viewHolder);
                }
            };
            HomeCategoryGroupAdapter adapter;
            // Position 2 shows group 2, position 4 group 0 and position 7 group 1, matching the
            // header texts set above.
            if (position == 2) {
                adapter = new HomeCategoryGroupAdapter(context, 2, mListener, onStartDragListener);
                if (CategoryGroups.get(2).items.isEmpty()) {
                    homeCategoryViewHolder.recyclerView.setVisibility(View.GONE);
                }
            } else if (position == 4) {
                adapter = new HomeCategoryGroupAdapter(context, 0, mListener, onStartDragListener);
            } else {
                adapter = new HomeCategoryGroupAdapter(context, 1, mListener, onStartDragListener);
            }
            homeCategoryViewHolder.recyclerView.setAdapter(adapter);
            // The callback is built around this grid's adapter, so drags on the inner list act on
            // it.
            ItemTouchHelper.Callback callback = new ItemTouchHelperCallback(adapter);
            // A new helper per bind, attached to this grid's inner list so its items can be
            // dragged; the one of an earlier bind of this holder is detached first.
            if (homeCategoryViewHolder.itemTouchHelper != null) {
                homeCategoryViewHolder.itemTouchHelper.attachToRecyclerView(null);
            }
            homeCategoryViewHolder.itemTouchHelper = new ItemTouchHelper(callback);
            homeCategoryViewHolder.itemTouchHelper.attachToRecyclerView(homeCategoryViewHolder.recyclerView);
        } else if (position == 5) {
            // Both promo slots follow one flow: choose the subscribed or plain group by the
            // current subscription state, and show the image only when that group has items and
            // setPromos found an index.
            HomePromoViewHolder promoViewHolder = (HomePromoViewHolder) holder;
            // the image view stays hidden unless there is a promo to show
            promoViewHolder.imageView.setVisibility(View.GONE);
            try {
                if (Categories.isUnlimitedPlaySubscribed()){
                    if (CategoryGroups.getPromoGroups().homeMiddleSubscribed != null &&
                            !CategoryGroups.getPromoGroups().homeMiddleSubscribed.items.isEmpty() &&
                            middlePromoDisplayIndex != -1){
                        promoViewHolder.imageView.setVisibility(View.VISIBLE);
                        // Loads the image of the item at the index setPromos chose into the slot.
                        GlideApp.with(promoViewHolder.imageView).load(CategoryGroups.getPromoGroups().homeMiddleSubscribed.items.get(middlePromoDisplayIndex).imageDisplayUrl).into(promoViewHolder.imageView);

                    }
                }
                else{
                    if (CategoryGroups.getPromoGroups().homeMiddle != null &&
                            !CategoryGroups.getPromoGroups().homeMiddle.items.isEmpty() &&
                            middlePromoDisplayIndex != -1){
                        promoViewHolder.imageView.setVisibility(View.VISIBLE);

                        GlideApp.with(promoViewHolder.imageView).load(CategoryGroups.getPromoGroups().homeMiddle.items.get(middlePromoDisplayIndex).imageDisplayUrl).into(promoViewHolder.imageView);
                    }
                }
            } catch (Exception e){
                // promo data may be missing; leave the slot hidden
            }
            // Set whether or not an image shows; group, item and index are looked up at click time
            // and the item is passed on.
            promoViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Categories.isUnlimitedPlaySubscribed()) {
                        mListener.onPromoClick(CategoryGroups.getPromoGroups().homeMiddleSubscribed.items.get(middlePromoDisplayIndex));
                    }
                    else{
                        mListener.onPromoClick(CategoryGroups.getPromoGroups().homeMiddle.items.get(middlePromoDisplayIndex));
                    }
                }
            });
                } else if (position == 8) {
            // Same flow as position 5, using the bottom groups and bottomPromoDisplayIndex.
            HomePromoViewHolder promoViewHolder = (HomePromoViewHolder) holder;
            // the image view stays hidden unless there is a promo to show
            promoViewHolder.imageView.setVisibility(View.GONE);
            try {
                if (Categories.isUnlimitedPlaySubscribed()){
                    if (CategoryGroups.getPromoGroups().homeBottomSubscribed != null &&
                            !CategoryGroups.getPromoGroups().homeBottomSubscribed.items.isEmpty() &&
                            bottomPromoDisplayIndex != -1){
                        promoViewHolder.imageView.setVisibility(View.VISIBLE);
                        GlideApp.with(promoViewHolder.imageView).load(CategoryGroups.getPromoGroups().homeBottomSubscribed.items.get(bottomPromoDisplayIndex).imageDisplayUrl).into(promoViewHolder.imageView);

                    }
                }
                else{
                    if ((CategoryGroups.getPromoGroups().homeBottom != null &&
                            !CategoryGroups.getPromoGroups().homeBottom.items.isEmpty()) &&
                            bottomPromoDisplayIndex != -1){
                        promoViewHolder.imageView.setVisibility(View.VISIBLE);

                        GlideApp.with(promoViewHolder.imageView).load(CategoryGroups.getPromoGroups().homeBottom.items.get(bottomPromoDisplayIndex).imageDisplayUrl).into(promoViewHolder.imageView);
                    }
                }
            } catch (Exception e){
                // promo data may be missing; leave the slot hidden
            }
            promoViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Categories.isUnlimitedPlaySubscribed()) {
                        mListener.onPromoClick(CategoryGroups.getPromoGroups().homeBottomSubscribed.items.get(bottomPromoDisplayIndex));
                    }
                    else{
                        mListener.onPromoClick(CategoryGroups.getPromoGroups().homeBottom.items.get(bottomPromoDisplayIndex));
                    }
                }
            });
        } else {
            // Any position not matched above lands here, the footer at 9 and anything past it;
            // each button only forwards to its listener method.
            HomeFooterViewHolder footerViewHolder = (HomeFooterViewHolder) holder;

            // setting up on click listeners for the footer buttons
            footerViewHolder.howToPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onHowToPlayButtonClick();
                }
            });

            footerViewHolder.inviteFriendsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.inviteFriendsButtonClick();
                }
            });

            footerViewHolder.legalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onLegalButtonClick();
                }
            });

            footerViewHolder.restorePurchasesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onRestorePurchasesButtonClick();
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the holders' VIEW_TYPE constants; the position groups must stay identical to
        // those in onBindViewHolder or its casts fail.
        if (position == 0) {
            return HomeCarouselViewHolder.VIEW_TYPE;
        }
        if (position == 1 || position == 3 || position == 6) {
            return HomeCategoryHeaderViewHolder.VIEW_TYPE;
        }
        if (position == 2 || position == 4 || position == 7) {
            return HomeCategoryViewHolder.VIEW_TYPE;
        }
        if (position == 5 || position == 8) {
            return HomePromoViewHolder.VIEW_TYPE;
        }
        // Position 9 and any higher position.
        return HomeFooterViewHolder.VIEW_TYPE;
    }

    /**
     * The carousel's timer stops with the list: when this adapter is replaced or the screen
     * closes (MainActivity then takes the adapter off its list).
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Only the constructor starts the timer, so once it is cancelled the carousel stops
        // advancing for the rest of this adapter's life.
        timerTop.cancel();
    }

    private void startCarouselTimer() {
        // A new Timer thread ticks at once and then every 1000 ms; each tick hops to the UI
        // thread, where the page listener also touches currentTopSecond, so the two never run at
        // the same time.
        timerTop = new Timer();
        timerTop.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing to move until position 0 has been bound.
                        if (homeCarouselTopViewHolder == null) {
                            return;
                        }
                        // After a reset to 0, nine ticks raise the count to 9 and the tenth finds
                        // 9 not below SECONDS_TO_SCROLL, resets it and flips the page.
                        if (currentTopSecond < SECONDS_TO_SCROLL) {
                            currentTopSecond = currentTopSecond + 1;
                        } else {
                            currentTopSecond = 0;
                            // Moves one page right with animation and wraps from the last promo to
                            // the first; with 3 promos the pages go 0, 1, 2, 0.
                            if (homeCarouselTopViewHolder.viewPager.getCurrentItem() < CategoryGroups.getPromoGroups().homeTopDisplay.items.size() - 1) {
                                homeCarouselTopViewHolder.viewPager.setCurrentItem(homeCarouselTopViewHolder.viewPager.getCurrentItem() + 1, true);
                            } else {
                                homeCarouselTopViewHolder.viewPager.setCurrentItem(0, true);
                            }
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Index into the middle promo group chosen at construction, or -1 when none applies.
     */
    private int middlePromoDisplayIndex;
    /**
     * Same for the bottom promo group.
     */
    private int bottomPromoDisplayIndex;
    /**
     * Picks one promo index per slot and stores where the next pick should start, so successive
     * adapters rotate through the promos. Subscribed users take the stored index as is; others go
     * through pickDisplayIndex. Calling it again re-picks and advances the stored indexes, and
     * holders only see the new indexes on their next bind.
     */
    public void setPromos(){
        SharedPreferences  prefs = context.getSharedPreferences(context.getString(R.string.key_preferences), Context.MODE_PRIVATE);

        // Stays -1 when the group for the user's state is null or empty, which keeps the slot
        // hidden.
        middlePromoDisplayIndex = -1;
        if (Categories.isUnlimitedPlaySubscribed()){ // center ad
            if (CategoryGroups.getPromoGroups().homeMiddleSubscribed != null && !CategoryGroups.getPromoGroups().homeMiddleSubscribed.items.isEmpty()) {
                middlePromoDisplayIndex = prefs.getInt(context.getString(R.string.key_index_promo_middle), 0);
                boolean changeIndex = false;
                // For a group of 3: stored 1 shows 1 and stores 2; stored 2 shows 2 and stores 0;
                // a leftover stored 5 shows 0 and stores 0, since 5 is not below 2.
                if (middlePromoDisplayIndex < CategoryGroups.getPromoGroups().homeMiddleSubscribed.items.size()-1){
                    changeIndex = true;
                }
                // Clamps an index left from a longer list; it runs after changeIndex is decided,
                // so this case stores 0.
                if (middlePromoDisplayIndex > CategoryGroups.getPromoGroups().homeMiddleSubscribed.items.size()-1){
                    middlePromoDisplayIndex = 0;
                }

                // apply writes the preference in the background; the index used for display is
                // already fixed.
                prefs.edit().putInt(context.getString(R.string.key_index_promo_middle),changeIndex? middlePromoDisplayIndex+1 : 0).apply();

            }
        }
        else{
            if (CategoryGroups.getPromoGroups().homeMiddle != null && !CategoryGroups.getPromoGroups().homeMiddle.items.isEmpty()){ // generic logic
                middlePromoDisplayIndex = prefs.getInt(context.getString(R.string.key_index_promo_middle), 0);
                // The shown index is the first promo pickDisplayIndex finds displayable from the
                // stored value; it also stores the index after it for the next adapter.
                middlePromoDisplayIndex = pickDisplayIndex(CategoryGroups.getPromoGroups().homeMiddle, middlePromoDisplayIndex, context.getString(R.string.key_index_promo_middle),0);
            }

        }
        // The bottom slot repeats the middle logic under its own preference key, so the two rotate
        // independently.
        bottomPromoDisplayIndex = -1;
        if (Categories.isUnlimitedPlaySubscribed()) { // bottom ad
            if (CategoryGroups.getPromoGroups().homeBottomSubscribed != null && !CategoryGroups.getPromoGroups().homeBottomSubscribed.items.isEmpty()){
                bottomPromoDisplayIndex = prefs.getInt(context.getString(R.string.key_index_promo_bottom), 0);
                boolean changeIndex = false;
                if (bottomPromoDisplayIndex <CategoryGroups.getPromoGroups().homeBottomSubscribed.items.size()-1){
                    changeIndex = true;
                }
                if (bottomPromoDisplayIndex >CategoryGroups.getPromoGroups().homeBottomSubscribed.items.size()-1){
                    bottomPromoDisplayIndex = 0;
                }

                prefs.edit().putInt(context.getString(R.string.key_index_promo_bottom),changeIndex? bottomPromoDisplayIndex+1 : 0).apply();

            }
        }
        else {
            if (CategoryGroups.getPromoGroups().homeBottom != null && !CategoryGroups.getPromoGroups().homeBottom.items.isEmpty()){ // generic logic
                bottomPromoDisplayIndex = prefs.getInt(context.getString(R.string.key_index_promo_bottom), 0);
                bottomPromoDisplayIndex = pickDisplayIndex(CategoryGroups.getPromoGroups().homeBottom, bottomPromoDisplayIndex, context.getString(R.string.key_index_promo_bottom),0);
            }

        }
    }

    // Stores the next promo index; moves on while the current promo points only at unlocked content.
    // Returns the index of the promo to show.
    private int pickDisplayIndex(PromoGroups.HomePromo promo, int currentIndex, String storeLocation, int depthCall) {
        // The preferences are reopened on each call, recursive ones included.
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.key_preferences), Context.MODE_PRIVATE);
        if (promo != null && !promo.items.isEmpty()) {
            boolean isDisplayable = false;
            // An out-of-range stored index restarts at 0 before the item is read.
            if (currentIndex > promo.items.size() - 1) {
                currentIndex = 0;
            }
            PromoGroups.HomePromo.Items item = promo.items.get(currentIndex);
            // A category promo is shown only when its category is found and still locked.
            if (item.objectType.equals("category")) {
                if (CategoryGroups.getWithCategoryId(item.category.categoryId) != null &&
                        CategoryGroups.getWithCategoryId(item.category.categoryId).category.isLocked()) {
                    isDisplayable = true;
                }
            } else if (item.objectType.equals("collection")) {
                // A collection is shown when at least one of its found categories is locked; a
                // lookup that throws is skipped.
                boolean containLockedCategory = false;
                for (int j=0; j<item.collection.categories.size(); j++){
                    try {
                        if (CategoryGroups.getWithCategoryId(item.collection.categories.get(j).categoryId) != null && CategoryGroups.getWithCategoryId(item.collection.categories.get(j).categoryId).category.isLocked()){
                            containLockedCategory = true;
                        }
                    } catch(Exception e){
                        // a category that can't be read leaves the flag as it is
                    }
                }
                if (containLockedCategory){
                    isDisplayable = true;
                }
            } else if (item.objectType.equals("subscription") || item.objectType.equals("promo")){
                    // Subscription and promo items are always shown; an item of any other type is
                    // not.
                    isDisplayable = true;
            }
            // The next index wraps: with 3 items, 0 goes to 1, 1 to 2 and 2 to 0. It is stored
            // before the check below, so a skipped promo still moves the stored index on.
            int newIndex = currentIndex < promo.items.size() - 1 ? currentIndex + 1 : 0;

            prefs.edit().putInt(storeLocation, newIndex).apply();

            // depthCall limits the search to one try per item. With 3 items from 0: an unlocked
            // category at 0 stores 1 and recurses, a promo at 1 stores 2 and returns 1. If none
            // qualify, tries at depths 0, 1 and 2 end on index 2, which is returned with 0 stored.
            if (!isDisplayable && depthCall < promo.items.size() - 1) {
                return pickDisplayIndex(promo, newIndex, storeLocation, ++depthCall);
            }
        }
        // Returns the last index tried even when it is not displayable; for a null or empty group
        // the input index comes back unchanged and nothing is stored.
        return currentIndex;
    }

    /**
     * Holds the carousel pager, its dot row and their root layout, all found by id in the carousel
     * layout.
     */
    protected class HomeCarouselViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout rootLayout;
        public ViewPager viewPager;
        public RecyclerView dotsRecyclerView;

        /**
         * The VIEW_TYPE values 0 to 4 must stay distinct, since getItemViewType and
         * onCreateViewHolder both switch on them.
         */
        public static final int VIEW_TYPE = 0;

        public HomeCarouselViewHolder(@NonNull View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.rootLayout);
            viewPager = itemView.findViewById(R.id.viewPager);
            dotsRecyclerView = itemView.findViewById(R.id.dotsRecyclerView);
        }
    }

    /**
     * A single text row whose text and visibility are set on every bind.
     */
    protected class HomeCategoryHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView headerTextView;

        public static final int VIEW_TYPE = 1;

        public HomeCategoryHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            headerTextView = itemView.findViewById(R.id.headerTextView);
        }
    }

    /**
     * Wraps the nested list that shows one category group as a grid; its itemTouchHelper is null
     * until the first bind and replaced on each bind.
     */
    protected class HomeCategoryViewHolder extends RecyclerView.ViewHolder {
        public RecyclerView recyclerView;
        //ItemTouchHelper enables touch behavior (like swipe and move) on each ViewHolder
        public ItemTouchHelper itemTouchHelper;

        public static final int VIEW_TYPE = 2;

        public HomeCategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            recyclerView = itemView.findViewById(R.id.recyclerView);
        }
    }

    /**
     * One image slot, used for both the middle and the bottom promo.
     */
    protected class HomePromoViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public static final int VIEW_TYPE = 3;

        public HomePromoViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
        }
    }

    /**
     * Four buttons found by id; their click handlers are set on every bind.
     */
    protected class HomeFooterViewHolder extends RecyclerView.ViewHolder {
        public Button howToPlayButton;
        public Button inviteFriendsButton;
        public Button legalButton;
        public Button restorePurchasesButton;

        public static final int VIEW_TYPE = 4;

        public HomeFooterViewHolder(@NonNull View itemView) {
            super(itemView);
            howToPlayButton = itemView.findViewById(R.id.how_to_play_button);
            inviteFriendsButton = itemView.findViewById(R.id.invite_friends_button);
            restorePurchasesButton = itemView.findViewById(R.id.restore_purchases_button);
            legalButton = itemView.findViewById(R.id.legal_button);

        }
    }
}
