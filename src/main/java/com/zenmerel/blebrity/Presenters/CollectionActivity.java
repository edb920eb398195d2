/*
 * Shows one promoted collection of categories. It reads the collection from the launching intent,
 * fetches its categories, lists them in a two-column grid, and offers either a one-off purchase of
 * the collection or a subscription. getData fills categories and then calls setupCollection, which
 * binds the views, connects billing and sets the locked or unlocked UI. retrieveProductInfo then
 * stores the SkuDetails that the purchase results later log. Results of both purchase flows arrive
 * through the listener that onCreate registers on IapManager, which unlocks or verifies and then
 * redraws through toggleLockedCollection.
 */
package com.zenmerel.blebrity.Presenters;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.zenmerel.blebrity.IapManager;
import com.zenmerel.blebrity.Models.Categories;
import com.zenmerel.blebrity.Models.Category;
import com.zenmerel.blebrity.Models.CategoryGroups;
import com.zenmerel.blebrity.Models.Config;
import com.zenmerel.blebrity.Models.PromoGroups;
import com.zenmerel.blebrity.R;
import com.orhanobut.logger.Logger;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionActivity extends AppCompatActivity implements SubscriptionPopupFragment.SubscriptionPopupInterface {

    /**
     * Filled only by the success callback in getData and null until then; isCollectionLocked and
     * the purchase listener read it, so they rely on that fetch having succeeded.
     */
    private Category[] categories;
    
    /**
     * Set from the "collection" intent extra; stays null when the activity starts without extras,
     * and the setup, purchase, lock and play-click paths return early in that case.
     */
    private PromoGroups.HomePromo.Items.Collection collection;

    private CollectionAdapter collectionAdapter;
    
    private ImageView backgroundImageView;

    private RecyclerView recyclerView;

    private TextView collectionNameTextView;

    private TextView collectionDescriptionTextView;

    private LinearLayout playLayout;

    private Button playButton;

    private TextView priceTextView;
    
    private AVLoadingIndicatorView buyActivityIndicatorView;
    
    private LinearLayout subscriptionLinearLayout;

    private LinearLayout subscribeLayout;

    private Button termsButton;

    private Button privacyButton;
    
    /**
     * Held through the framework fragment manager returned by getFragmentManager, not the support
     * one.
     */
    private SubscriptionPopupFragment subscriptionPopupFragment;

    private FrameLayout subscriptionPopupFrameLayout;
    
    private TextView subscribePriceTextView;
    
    /**
     * Details of the collection's own product, set by the second lookup in retrieveProductInfo and
     * passed to logPurchase after a non-subscription purchase.
     */
    private SkuDetails mSkuDetails;

    /**
     * Details of the subscription product; subscribe returns early until this is set, and
     * verification and logging after a subscription both pass it on.
     */
    private SkuDetails mSubscriptionSkuDetails;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collection_activity);

        backgroundImageView = (ImageView) findViewById(R.id.background_image_view);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        collectionNameTextView = (TextView) findViewById(R.id.collection_name_text_view);

        collectionDescriptionTextView = (TextView) findViewById(R.id.collection_description_text_view);

        playLayout = (LinearLayout) findViewById(R.id.play_layout);

        playButton = (Button) findViewById(R.id.play_button);
        
        priceTextView = findViewById(R.id.price_text_view);

        buyActivityIndicatorView = (AVLoadingIndicatorView) findViewById(R.id.buy_activity_indicator_view);

        subscriptionLinearLayout = findViewById(R.id.subscription_linear_layout);

        subscribeLayout = findViewById(R.id.subscribe_layout);

        termsButton = findViewById(R.id.terms_button);

        privacyButton = findViewById(R.id.privacy_button);

        subscriptionPopupFrameLayout = findViewById(R.id.subscription_popup_frame_layout);

        subscribePriceTextView = findViewById(R.id.subscribePriceTextView);
        
        // Lets a long description scroll inside its TextView rather than being cut off.
        collectionDescriptionTextView.setMovementMethod(new ScrollingMovementMethod());

        // Two columns, vertical scrolling, not reversed.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
        
        recyclerView.setLayoutManager(gridLayoutManager);

        // Adding the fragment only on a fresh start keeps a single instance in the frame across
        // recreation.
        if (savedInstanceState == null) {
            subscriptionPopupFragment = SubscriptionPopupFragment.newInstance();
            getFragmentManager().beginTransaction().replace(subscriptionPopupFrameLayout.getId(), subscriptionPopupFragment).commit();
        } else {
            // recreated: the framework has restored the popup fragment
            subscriptionPopupFragment = (SubscriptionPopupFragment) getFragmentManager().findFragmentById(subscriptionPopupFrameLayout.getId());
        }

        this.termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(getString(R.string.legal_terms_url));
            }
        });

        this.privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(getString(R.string.legal_privacy_url));
            }
        });
        
        // Without extras, collection stays null and getData is never called, so the grid and texts
        // stay empty.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            collection = (PromoGroups.HomePromo.Items.Collection) bundle.getSerializable("collection");
            getData();
        }

        // Registered on the shared IapManager singleton; the flows started by both purchase and
        // subscribe deliver their results here.
        IapManager.INSTANCE.setIapFlowListener(new IapManager.IapFlowListener() {
            @Override
            public void onSuccess(List<Purchase> purchases) {
                // Each purchase that has at least one SKU is handled by its first SKU only; a SKU
                // matching the subscription id goes to backend verification, and any other SKU is
                // treated as this collection's product.
                for (int i = 0; i < purchases.size(); i++) {
                    if (!purchases.get(i).getSkus().isEmpty()) {
                        Purchase purchase = purchases.get(i);
                        String sku = purchase.getSkus().get(0);
                        if (sku.equals(CategoryGroups.getSubscriptionProductIds().get(Config.USER_SUBSCRIPTION_INDEX))) {
                            // Send subscription purchase to backend for verification
                            
                            Categories.updateProductSubscription(sku, -1L, purchase.getPurchaseToken());
                            
                            // The screen is unlocked and closed only after the backend confirms;
                            // on failure only the spinner is hidden, so the popup stays open.
                            Categories.verifySubscription(getApplicationContext(), sku, mSubscriptionSkuDetails, purchase.getPurchaseToken(), new Categories.VerifySubscriptionCompletionInterface() {
                                @Override
                                public void onSuccess() {
                                    toggleActivityIndicator(false);
                                    toggleLockedCollection();
                                    // Turns the popup's subscribe button back off;
                                    // onSubscriptionPopupSubscribe turned it on before the flow
                                    // started.
                                    subscriptionPopupFragment.toggleSubscribeButton(false);
                                    subscriptionPopupFrameLayout.setVisibility(View.GONE);
                                    
                                    Categories.logPurchase(getApplicationContext(), null, mSubscriptionSkuDetails);
                                    
                                    play();
                                }

                                @Override
                                public void onFailure() {
                                    toggleActivityIndicator(false);
                                }
                            });
                        }
                        else {
                            // Every fetched category is passed to CategoryGroups.addPurchased
                            // before the UI is redrawn by toggleLockedCollection.
                            for (int j = 0; j < categories.length; j++) {
                                CategoryGroups.addPurchased(categories[j]);
                            }

                            Categories.logPurchase(getApplicationContext(), null, mSkuDetails);

                            toggleActivityIndicator(false);
                            toggleLockedCollection();
                        }
                    }
                }
            }

            @Override
            public void onCanceled() {
                toggleActivityIndicator(false);
            }

            @Override
            public void onFailed() {
                toggleActivityIndicator(false);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Subscriptions Popup Fragment Interface
    
    @Override
    public void onSubscriptionPopupClose() {
        Logger.d("category subscription popup close");

        // The frame is hidden rather than the fragment removed, so didClickSubscribeButton can
        // show the popup again by visibility alone.
        getFragmentManager().beginTransaction().replace(subscriptionPopupFrameLayout.getId(), subscriptionPopupFragment).commit();

        subscriptionPopupFrameLayout.setVisibility(View.GONE);
    }

    @Override
    public void onSubscriptionPopupSubscribe() {
        subscriptionPopupFragment.toggleSubscribeButton(true);

        subscribe();
    }

    /**
     * @return whether this collection is locked or not
     */
    private boolean isCollectionLocked() {
        // Any single locked category locks the whole collection, and an empty array gives false;
        // for example, three categories with only the second locked return true after two checks.
        boolean lock = false;
        
        for (int i = 0; i < categories.length; i++) {
            if (categories[i].isLocked()) {
                lock = true;
                break;
            }
        }
        
        return lock;
    }
    
    /**
     * Shows the spinner and asks CategoryGroups for this collection. On success it rebuilds
     * categories from the "data" → "items" array, in response order, and calls setupCollection.
     * Failure or no results only hide the spinner and leave categories unset.
     */
    public void getData() {
        toggleActivityIndicator(true);

        CategoryGroups.retrieveCollection(collection.collectionId, new CategoryGroups.CategoryGroupsCompletionInterface() {
            @Override
            public void onSuccess(int code, JSONObject response) {
                JSONObject dataObject = response.optJSONObject("data");
                JSONArray itemsArray = dataObject.optJSONArray("items");

                // Sized to the response, so an empty items list yields an empty grid and a
                // collection that counts as unlocked.
                CollectionActivity.this.categories = new Category[itemsArray.length()];

                for (int i = 0; i < itemsArray.length(); i++) {
                    CollectionActivity.this.categories[i] = new Category(itemsArray.optJSONObject(i));
                }

                // setupCollection needs categories already filled, because it starts billing and
                // sets the lock state, and both read them.
                setupCollection();
                toggleActivityIndicator(false);
            }

            @Override
            public void onFailure() {
                toggleActivityIndicator(false);
            }

            @Override
            public void onNoResults() {
                toggleActivityIndicator(false);
            }
        });
    }

    // MARK Private
    
    /**
     * Opens a given url in the users default browser
     * @param url the url to launch in a web browser
     */
    private void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
    
    private void play() {
        // Playing only closes this screen, returning to whichever activity started it.
        finish();
    }

    /**
     * Starts the flow for collection.appleProductId with the flag false, where subscribe passes
     * true; the result arrives in the IapFlowListener set in onCreate, which hides the spinner
     * again.
     */
    private void purchase() {
        if (collection == null) {
            return;
        }
        
        toggleActivityIndicator(true);
        
        IapManager.INSTANCE.startIap(this, false, collection.appleProductId);
    }
    
    private void retrieveProductInfo() {
        // Prices are fetched only when the collection has a product id and is still locked; in the
        // other case toggleLockedCollection keeps the price hidden anyway.
        if (collection.appleProductId == null || !isCollectionLocked()) {
            return;
        }

        // The same two-id list is sent twice, once with the flag true and once with false; the
        // first listener keeps only the entry matching the subscription id, the second only the
        // one matching collection.appleProductId.
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(CategoryGroups.getSubscriptionProductIds().get(Config.USER_SUBSCRIPTION_INDEX));
        skuList.add(collection.appleProductId);

        IapManager.INSTANCE.getSkuDetails(skuList, true, new IapManager.GetProductListener() {
            @Override
            public void onSuccess(List<SkuDetails> skuDetails) {

                for (int i = 0; i < skuDetails.size(); i++) {
                    SkuDetails skuDetail = skuDetails.get(i);

                    // View updates and field writes are posted to the UI thread because the
                    // listener gives no guarantee of which thread calls it.
                    CollectionActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (skuDetail.getSku().equals(CategoryGroups.getSubscriptionProductIds().get(Config.USER_SUBSCRIPTION_INDEX))) {
                                mSubscriptionSkuDetails = skuDetail;
                                
                                // Shows the store price with "/mo." appended, e.g. a price string
                                // "$2.99" displays as "$2.99/mo.".
                                subscribePriceTextView.setText(mSubscriptionSkuDetails.getPrice() + "/mo.");
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailed() {

            }
        });

        IapManager.INSTANCE.getSkuDetails(skuList, false, new IapManager.GetProductListener() {
            @Override
            public void onSuccess(List<SkuDetails> skuDetails) {

                for (int i = 0; i < skuDetails.size(); i++) {
                    SkuDetails skuDetail = skuDetails.get(i);

                    CollectionActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (skuDetail.getSku().equals(collection.appleProductId)) {
                                priceTextView.setText(skuDetail.getPrice());

                                mSkuDetails = skuDetail;
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailed() {

            }
        });
    }

    private void setupBilling() {
        // Product info is requested only after the connection reports success; a failed or dropped
        // connection leaves the prices blank and both SkuDetails fields null, so subscribe returns
        // early.
        IapManager.INSTANCE.connect(new IapManager.ConnectSuccessListener() {
            @Override
            public void onSuccess() {
                retrieveProductInfo();
            }

            @Override
            public void onFailed() {

            }

            @Override
            public void onDisconnect() {

            }
        });
    }
    
    /**
     * Binds the fetched categories and the collection fields to the views and wires both click
     * listeners; billing and the lock state come last because both read categories.
     */
    private void setupCollection() {
        if (collection == null) {
            return;
        }

        collectionAdapter = new CollectionAdapter(this, categories);
        recyclerView.setAdapter(collectionAdapter);
        
        // The background image is loaded at 50x50 pixels before display.
        GlideApp.with(this)
                .load(collection.imageUrl)
                .override(50, 50)
                .into(backgroundImageView);
        
        collectionNameTextView.setText(collection.name);
        
        collectionDescriptionTextView.setText(collection.description);
        
        playButton.setOnClickListener(this.didClickPlayButton);

        subscribeLayout.setOnClickListener(this.didClickSubscribeButton);

        setupBilling();
        
        toggleLockedCollection();
    }

    private void subscribe() {
        // Tapping subscribe has no effect until retrieveProductInfo has stored the subscription
        // details.
        if (mSubscriptionSkuDetails == null) {
            return;
        }

        toggleActivityIndicator(true);

        IapManager.INSTANCE.startIap(this, true, CategoryGroups.getSubscriptionProductIds().get(Config.USER_SUBSCRIPTION_INDEX));
    }
    
    private void toggleActivityIndicator(boolean on) {
        if (on) {
            buyActivityIndicatorView.show();
        }
        else {
            buyActivityIndicatorView.hide();
        }
    }

    /**
     * Locked shows the subscription row and the price and labels the button as buy; unlocked hides
     * both and labels it as play, matching what didClickPlayButton does on the next tap.
     */
    private void toggleLockedCollection() {
        if (collection == null) {
            return;
        }

        // isCollectionLocked is evaluated afresh for each of these checks, so all three read the
        // categories' current state.
        subscriptionLinearLayout.setVisibility(isCollectionLocked() ? View.VISIBLE : View.GONE);
        priceTextView.setVisibility(!isCollectionLocked() ? View.GONE : View.VISIBLE);
        
        if (isCollectionLocked()) {
            playButton.setText(R.string.category_buy);

            playButton.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            playButton.setText(R.string.category_play);

            playButton.setGravity(Gravity.CENTER);
        }
    }

    // Listeners
    
    private final View.OnClickListener didClickPlayButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (collection == null) {
                return;
            }
            
            if (isCollectionLocked()) {
                purchase();
            }
            else {
                play();
            }
        }
    };
    
    /**
     * Only reveals the popup frame; the subscription itself starts from the fragment through
     * onSubscriptionPopupSubscribe.
     */
    private final View.OnClickListener didClickSubscribeButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            subscriptionPopupFrameLayout.setVisibility(View.VISIBLE);
        }
    };
}
