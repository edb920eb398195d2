/*
 * Runs the home screen: it loads category groups and promo config from the server, shows them in a
 * RecyclerView through HomePageAdapter, and drives purchases and subscription checks through the
 * IapManager singleton. Data loading (getData, retried on connectivity changes) and the billing
 * connection (setupBilling) start independently. verifySubscription proceeds only once both
 * isGetDataDone and isBillingInitialized are set, so whichever finishes second triggers it. After
 * purchase and verification outcomes, the top carousel is rebuilt with filterCarouselItems and
 * handed to the adapter. Promo popups are picked by popupDisplayLogic from server timing limits, a
 * stored last-shown time and per-group item indexes in SharedPreferences, and are shown through
 * onHomePromoClick.
 */
package com.zenmerel.blebrity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenmerel.blebrity.Models.Categories;
import com.zenmerel.blebrity.Models.Category;
import com.zenmerel.blebrity.Models.CategoryGroup;
import com.zenmerel.blebrity.Models.CategoryGroups;
import com.zenmerel.blebrity.Models.CategoryItem;
import com.zenmerel.blebrity.Models.Config;
import com.zenmerel.blebrity.Models.ProductSubscription;
import com.zenmerel.blebrity.Models.PromoGroups;
import com.zenmerel.blebrity.Models.Utils;
import com.zenmerel.blebrity.Presenters.CategoryActivity;
import com.zenmerel.blebrity.Presenters.CollectionActivity;
import com.zenmerel.blebrity.Presenters.GlideApp;
import com.zenmerel.blebrity.Presenters.HomePageAdapter;
import com.zenmerel.blebrity.Presenters.LegalActivity;
import com.zenmerel.blebrity.Presenters.PromoPopupFragment;
import com.zenmerel.blebrity.Presenters.SubscriptionPopupFragment;
import com.zenmerel.blebrity.Presenters.TutorialVideoFragment;
import com.orhanobut.logger.Logger;
import com.wang.avi.AVLoadingIndicatorView;

import hotchemi.android.rate.AppRate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the SubscriptionPopupInterface callback target, so the popup fragment reports its close
 * and subscribe taps back here.
 */
public class MainActivity extends AppCompatActivity implements SubscriptionPopupFragment.SubscriptionPopupInterface {
    /**
     * Guards getData so at most one CategoryGroups.retrieve request is in flight; each completion
     * path of categoryGroupsCompletionInterface clears it.
     */
    private Boolean mIsLoading = false;
    private SharedPreferences mSharedPreferences;
    private RecyclerView recyclerView;
    private AVLoadingIndicatorView mActivityIndicatorView;
    private ImageView mSubscriptionBannerImageView;
    private FrameLayout mSubscriptionPopupFrameLayout;
    private SubscriptionPopupFragment mSubscriptionPopupFragment;
    private HomePageAdapter homePageAdapter;
    /**
     * Filled by verifySubscription (first entry of the subscription product details) or by
     * subscribe(), then passed to Categories.verifySubscription and logPurchase; it stays null
     * until one of those has succeeded.
     */
    private SkuDetails mSubscriptionSkuDetails;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set to true when the category lookup of purchase history succeeds; together with the
     * collection flag below it decides when onRestorePurchaseHistorySuccess runs.
     */
    private boolean isCategoryRestorePurchaseSuccess;
    /**
     * This class only ever assigns true to these two flags, so once both have succeeded, each
     * later success of either lookup runs onRestorePurchaseHistorySuccess again on its own.
     */
    private boolean isCollectionRestorePurchaseSuccess;
    /**
     * Registered in setupRecyclerView to call getData on connectivity changes and unregistered in
     * onDestroy.
     */
    private NetworkStateChangeReceiver mNetworkReceiver;
    /**
     * Pending single-pack purchase: set right after a pack purchase flow is launched and read,
     * then cleared, by the purchase listener installed in onResume.
     */
    private Category purchaseCategory;
    /**
     * Pending collection purchase, handled the same way as purchaseCategory; the purchase listener
     * checks the category first, so only one of the two is consumed per purchase result.
     */
    private PromoGroups.HomePromo.Items.Collection purchaseCollection;
    /**
     * Static so other screens can ask the home screen to open the subscription popup or handle a
     * promo tap; each onCreate replaces it with a listener bound to the newest instance.
     */
    public static MainActivityListener mainActivityListener;
    /**
     * Minimum number of seconds between popup shows, read from the config key
     * promo_elapsed_time_per_show; it is 0 until the config arrives.
     */
    private int promoElapsedTimePerShow;
    /**
     * Maximum number of popups chained from one group before the group's visible count is reset,
     * from promo_max_number_of_popups.
     */
    private int promoMaxNumberOfPopups;
    /**
     * Number of returns to the home screen required before a return-to-home popup, compared
     * against Categories' return counter.
     */
    private int promoReturnToHomePerShow;
    /**
     * Turned on only after verifySubscription knows whether the user is subscribed, so popups are
     * never chosen with a stale subscriber state.
     */
    private boolean shouldDisplayPopupLogic;
    /**
     * Set when the category config has loaded; one of the two gates checked by verifySubscription.
     */
    private boolean isGetDataDone;
    /**
     * Set when the billing client connects; the other gate checked by verifySubscription.
     */
    private boolean isBillingInitialized;

    /**
     * Wires views, preferences and the popup fragment, then starts data loading and billing in
     * parallel; later steps depend on both finishing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        recyclerView = findViewById(R.id.category_groups_recycler_view);
        mActivityIndicatorView = findViewById(R.id.restore_purchases_activity_indicator_view);
        mSubscriptionBannerImageView = findViewById(R.id.subscription_banner_image_view);
        mSubscriptionPopupFrameLayout = findViewById(R.id.subscription_popup_frame_layout);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // All flags, indexes and timestamps used throughout this class live in this one private
        // preferences file.
        mSharedPreferences = getSharedPreferences(getString(R.string.key_preferences), Context.MODE_PRIVATE);

        // Reset per instance so a recreated activity waits for fresh config and a fresh billing
        // connection before showing popups or verifying.
        promoElapsedTimePerShow = 0;
        promoMaxNumberOfPopups = 0;
        promoReturnToHomePerShow = 0;
        shouldDisplayPopupLogic = false;
        isGetDataDone = false;
        isBillingInitialized = false;

        // On a first launch a new popup fragment is added; after recreation the framework has
        // already restored it, so it is looked up instead of adding a second one on top.
        if (savedInstanceState == null) {
            addSubscriptionPopupFragment();
        } else {
            // recreated: the framework has restored the popup fragment
            mSubscriptionPopupFragment = (SubscriptionPopupFragment) getFragmentManager().findFragmentById(R.id.subscription_popup_frame_layout);
        }

        // setupRecyclerView also registers the connectivity receiver and calls getData, so the
        // data request starts before the billing connection is requested.
        setupRecyclerView();
        setupBilling();

        mSubscriptionBannerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubscriptionPopup();
            }
        });

        // The tutorial keeps appearing until key_first_run_tutorial is set to true; popupDisplay
        // checks the same flag, so promo popups wait until the tutorial has been completed.
        if (!mSharedPreferences.getBoolean(getString(R.string.key_first_run_tutorial), false)) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            TutorialVideoFragment tutorialFragment = new TutorialVideoFragment();
            tutorialFragment.show(fragmentManager, "tutorial_video_fragment");
        }

        // The anonymous listener holds this activity, which is why each new instance overwrites
        // the static field in onCreate.
        mainActivityListener = new MainActivityListener() {
            @Override
            public void onSubscribeClicked() {
                showSubscriptionPopup();
            }

            @Override
            public void onPromoClicked(PromoGroups.HomePromo.Items item) {
                onHomePromoClick(null, item, false);
            }

        };
    }

    @Override
    protected void onResume() {
        // Each resume re-evaluates popups and installs a fresh purchase listener, so purchase
        // results always reach the instance on screen.
        super.onResume();

        // Does nothing until the tutorial flag and shouldDisplayPopupLogic are both set; once they
        // are, returning to this screen can show a return-to-home popup.
        popupDisplay();

        // IapManager holds a single flow listener, so this replaces whatever listener an earlier
        // instance or another screen had registered.
        IapManager.INSTANCE.setIapFlowListener(new IapManager.IapFlowListener() {
            @Override
            public void onSuccess(List<Purchase> purchases) {
                //this will run when purchase flow is completed
                for (int i = 0; i < purchases.size(); i++) {
                    // Purchases without product ids are skipped; for the rest only the first id is
                    // used to decide what was bought.
                    if (purchases.get(i).getSkus().isEmpty()) {
                        continue;
                    }
                    Purchase purchase = purchases.get(i);
                    String sku = purchase.getSkus().get(0);
                    // A purchase counts as the subscription only when its id matches the product
                    // picked by the user's A/B index; any other id is handled as a pack or
                    // collection purchase.
                    if (sku.equals(CategoryGroups.getSubscriptionProductIds().get(Config.USER_SUBSCRIPTION_INDEX))) {
                        String token = purchase.getPurchaseToken();
                        // The local subscription record is updated with the new token before
                        // server verification starts, with -1 passed as the second argument.
                        Categories.updateProductSubscription(sku, -1, token);

                        // On verification the banner and popup are hidden, the popup fragment is
                        // switched to its subscribed look, the purchase is logged and the carousel
                        // is rebuilt so subscriber items replace locked-pack promos.
                        Categories.verifySubscription(getApplicationContext(), sku, mSubscriptionSkuDetails, token, new Categories.VerifySubscriptionCompletionInterface() {
                            @Override
                            public void onSuccess() {
                                toggleActivityIndicator(false);
                                mSubscriptionBannerImageView.setVisibility(View.GONE);

                                mSubscriptionPopupFragment.toggleSubscribeButton(false);
                                mSubscriptionPopupFragment.setBackgroundImage();
                                mSubscriptionPopupFrameLayout.setVisibility(View.GONE);

                                Categories.logPurchase(getApplicationContext(), null, mSubscriptionSkuDetails);
                                if (homePageAdapter != null) {
                                    CategoryGroups.getPromoGroups().homeTopDisplay = filterCarouselItems(CategoryGroups.getPromoGroups().homeTopSubscribed, CategoryGroups.getPromoGroups().homeTop);
                                    homePageAdapter.setPromos();
                                    homePageAdapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onFailure() {
                                toggleActivityIndicator(false);
                            }
                        });
                    } else {
                        // The result is attributed to whichever pending target the last purchase
                        // tap stored; a pack takes precedence over a collection if both are set.
                        if (purchaseCategory != null) {
                            CategoryGroups.addPurchased(purchaseCategory);
                            if (homePageAdapter != null) {
                                CategoryGroups.getPromoGroups().homeTopDisplay = filterCarouselItems(CategoryGroups.getPromoGroups().homeTopSubscribed, CategoryGroups.getPromoGroups().homeTop);
                                homePageAdapter.setPromos();
                                homePageAdapter.notifyDataSetChanged();
                            }

                            // Product details are fetched only so the purchase can be logged with
                            // its price data; a failure here leaves the purchase itself recorded.
                            ArrayList<String> productIds = new ArrayList<>();
                            productIds.add(purchaseCategory.appleProductId);
                            IapManager.INSTANCE.getSkuDetails(productIds, false, new IapManager.GetProductListener() {
                                @Override
                                public void onSuccess(List<SkuDetails> skuDetailsList) {
                                    if (!skuDetailsList.isEmpty()) {
                                        SkuDetails skuDetails = skuDetailsList.get(0);
                                        Categories.logPurchase(getApplicationContext(), null, skuDetails);
                                    }
                                }

                                @Override
                                public void onFailed() {
                                }
                            });

                            // Clearing the pending pack keeps a later purchase result from being
                            // credited to it again.
                            purchaseCategory = null;
                            toggleActivityIndicator(false);
                        } else if (purchaseCollection != null) {
                            // For a collection, its contents are fetched and every pack in it is
                            // marked purchased before the carousel is refreshed.
                            CategoryGroups.retrieveCollection(purchaseCollection.collectionId, new CategoryGroups.CategoryGroupsCompletionInterface() {
                                @Override
                                public void onSuccess(int lastModDtsMax, JSONObject config) {
                                    // Expects the response under data.items, one JSON object per
                                    // pack, each turned into a Category.
                                    JSONObject data = config.optJSONObject("data");
                                    JSONArray itemsArray = data.optJSONArray("items");
                                    Category[] categories = new Category[itemsArray.length()];
                                    for (int i = 0; i < itemsArray.length(); i++) {
                                        categories[i] = new Category(itemsArray.optJSONObject(i));
                                        CategoryGroups.addPurchased(categories[i]);
                                    }

                                    if (homePageAdapter != null) {
                                        CategoryGroups.getPromoGroups().homeTopDisplay = filterCarouselItems(CategoryGroups.getPromoGroups().homeTopSubscribed, CategoryGroups.getPromoGroups().homeTop);
                                        homePageAdapter.setPromos();
                                        homePageAdapter.notifyDataSetChanged();
                                    }

                                    ArrayList<String> productIds = new ArrayList<>();
                                    productIds.add(purchaseCollection.appleProductId);
                                    IapManager.INSTANCE.getSkuDetails(productIds, false, new IapManager.GetProductListener() {
                                        @Override
                                        public void onSuccess(List<SkuDetails> skuDetailsList) {
                                            if (!skuDetailsList.isEmpty()) {
                                                SkuDetails skuDetails = skuDetailsList.get(0);
                                                Categories.logPurchase(getApplicationContext(), null, skuDetails);
                                            }
                                        }

                                        @Override
                                        public void onFailed() {
                                        }
                                    });

                                    // Cleared only on success; on failure or no results the
                                    // pending collection stays set and the next non-subscription
                                    // purchase result retries this lookup.
                                    purchaseCollection = null;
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
                    }
                }

                // Rebuilds the carousel once after the loop; the asynchronous branches above
                // rebuild it again when their own results arrive.
                if (homePageAdapter != null) {
                    CategoryGroups.getPromoGroups().homeTopDisplay = filterCarouselItems(CategoryGroups.getPromoGroups().homeTopSubscribed, CategoryGroups.getPromoGroups().homeTop);
                    homePageAdapter.setPromos();
                    homePageAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCanceled() {
                // Canceled and failed flows only hide the spinner, leaving any pending pack or
                // collection set.
                toggleActivityIndicator(false);
            }

            @Override
            public void onFailed() {
                toggleActivityIndicator(false);
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Creates a new popup fragment instance and replaces the previous one, also logging the
        // open_subscription_popup event again.
        addSubscriptionPopupFragment();
        toggleSubscriptionBannerImageView();
        if (homePageAdapter != null && CategoryGroups.getPromoGroups() != null) {
            // onRestart already runs on the main thread, so runOnUiThread executes the refresh
            // immediately rather than queuing it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CategoryGroups.getPromoGroups().homeTopDisplay = filterCarouselItems(CategoryGroups.getPromoGroups().homeTopSubscribed, CategoryGroups.getPromoGroups().homeTop);
                    homePageAdapter.setPromos();
                    homePageAdapter.notifyDataSetChanged();
                }
            });
        }

        // Picks up a deep-linked category id that was stored while this screen was stopped.
        openDeepLinkedCategory();
    }

    @Override
    public void onDestroy() {
        // Disconnects the shared billing client, so any later IapManager call needs a fresh
        // connect.
        IapManager.INSTANCE.disconnect();
        // taking the adapter off the list stops its carousel timer
        recyclerView.setAdapter(null);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, which is caught here so teardown still reaches super.onDestroy.
        if (mNetworkReceiver != null) {
            try {
                unregisterReceiver(mNetworkReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onSubscriptionPopupClose() {
        Logger.d("main subscription popup close");
        Utils.logEvent("close_subscription_popup", null);
        mSubscriptionPopupFrameLayout.setVisibility(View.GONE);
    }

    @Override
    public void onSubscriptionPopupSubscribe() {
        Utils.logEvent("tapped_subscribe_button", null);
        mSubscriptionPopupFragment.toggleSubscribeButton(true);
        mSubscriptionPopupFragment.setBackgroundImage();
        subscribe();
    }

    /**
     * Routes taps from the home list: pack taps open the pack, promo taps go through
     * onHomePromoClick as non-popup items, and the footer buttons open the tutorial, invite sheet,
     * legal screen or restore flow.
     */
    private final HomePageAdapter.OnEventListener adapterEventListener = new HomePageAdapter.OnEventListener() {
        @Override
        public void onClick(View v, Category category) {
            openCategory(category);
        }

        @Override
        public void onPromoClick(PromoGroups.HomePromo.Items item) {
            onHomePromoClick(null, item, false);
        }

        @Override
        public void onHowToPlayButtonClick() {
            FragmentManager fragmentManager = getSupportFragmentManager();
            TutorialVideoFragment tutorialFragment = new TutorialVideoFragment();
            tutorialFragment.show(fragmentManager, "tutorial_video_fragment");
        }

        @Override
        public void inviteFriendsButtonClick() {
            inviteFriends();
        }

        @Override
        public void onLegalButtonClick() {
            Intent intent = new Intent(MainActivity.this, LegalActivity.class);
            startActivity(intent);
        }

        // Shows the spinner and runs verification in restore mode, which adds "no purchases"
        // toasts; the verification callbacks are what hide the spinner again.
        @Override
        public void onRestorePurchasesButtonClick() {
            Logger.d("restoring purchases...");
            toggleActivityIndicator(true);
            verifySubscription(true);
        }
    };

    /**
     * Builds a fresh popup fragment and puts it in the container; called on first creation and on
     * every restart.
     */
    private void addSubscriptionPopupFragment() {
        Utils.logEvent("open_subscription_popup", null);
        mSubscriptionPopupFragment = SubscriptionPopupFragment.newInstance();
        getFragmentManager().beginTransaction().replace(R.id.subscription_popup_frame_layout, mSubscriptionPopupFragment).commit();
        mSubscriptionPopupFragment.setBackgroundImage();
    }

    /**
     * Re-commits the existing fragment instance into the container and makes the container
     * visible.
     */
    private void showSubscriptionPopup() {
        getFragmentManager().beginTransaction().replace(R.id.subscription_popup_frame_layout, mSubscriptionPopupFragment).commit();
        mSubscriptionPopupFrameLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Runs two independent purchase-history queries: one for subscriptions (first argument true)
     * and one for one-time purchases (false).
     */
    private void verifySubscription(final boolean isRestorePurchase) {
        // Both the config load and the billing connection call this; the guard makes the call from
        // whichever finishes first return, so the second one does the work.
        if (!isBillingInitialized || !isGetDataDone) {
            return;
        }
        Logger.d("verifying subscription...");
        IapManager.INSTANCE.getPurchaseHistory(true, new IapManager.GetPurchaseHistory() {
            @Override
            public void onSuccess(List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                // The subscription product ids from the config are resolved to store details
                // before any history record is checked against them.
                IapManager.INSTANCE.getSkuDetails(CategoryGroups.getSubscriptionProductIds(), true, new IapManager.GetProductListener() {
                    @Override
                    public void onSuccess(List<SkuDetails> skuDetailsList) {
                        // Empty history or no product details is treated as no active
                        // subscription: the banner follows local state, the carousel is refreshed
                        // and popups are allowed.
                        if (purchaseHistoryRecordList.isEmpty() || skuDetailsList.isEmpty()) {
                            toggleSubscriptionBannerImageView();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (homePageAdapter != null) {
                                        CategoryGroups.getPromoGroups().homeTopDisplay = filterCarouselItems(CategoryGroups.getPromoGroups().homeTopSubscribed, CategoryGroups.getPromoGroups().homeTop);
                                        homePageAdapter.setPromos();
                                        homePageAdapter.notifyDataSetChanged();
                                    }
                                }
                            });

                            toggleActivityIndicator(false);

                            // Popups are enabled only now that the subscription state has been
                            // decided.
                            shouldDisplayPopupLogic = true;
                            popupDisplay();

                            if (isRestorePurchase) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getBaseContext(), getString(R.string.no_purchases_to_restore), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            // The first returned product's details are used when verifying every
                            // history record, whatever product each record is for.
                            mSubscriptionSkuDetails = skuDetailsList.get(0);

                            for (PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryRecordList) {
                                // Each history record is verified separately with its first
                                // product id and token, so with several records the callbacks
                                // below can run several times.
                                Categories.verifySubscription(getApplicationContext(), purchaseHistoryRecord.getSkus().get(0), mSubscriptionSkuDetails, purchaseHistoryRecord.getPurchaseToken(), new Categories.VerifySubscriptionCompletionInterface() {
                                    @Override
                                    public void onSuccess() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getBaseContext(), getString(R.string.subscription_restored_successfully), Toast.LENGTH_SHORT).show();
                                                if (homePageAdapter != null) {
                                                    CategoryGroups.getPromoGroups().homeTopDisplay = filterCarouselItems(CategoryGroups.getPromoGroups().homeTopSubscribed, CategoryGroups.getPromoGroups().homeTop);
                                                    homePageAdapter.setPromos();
                                                    homePageAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        });

                                        toggleSubscriptionBannerImageView();
                                        // As in the empty case, popup logic is unlocked once a
                                        // verified result is known.
                                        shouldDisplayPopupLogic = true;
                                        popupDisplay();
                                    }

                                    @Override
                                    public void onFailure() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (homePageAdapter != null) {
                                                    CategoryGroups.getPromoGroups().homeTopDisplay = filterCarouselItems(CategoryGroups.getPromoGroups().homeTopSubscribed, CategoryGroups.getPromoGroups().homeTop);
                                                    homePageAdapter.setPromos();
                                                    homePageAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        });

                                        toggleSubscriptionBannerImageView();
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onFailed() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getBaseContext(), getString(R.string.subscription_restore_error), Toast.LENGTH_SHORT).show();
                                if (homePageAdapter != null) {
                                    CategoryGroups.getPromoGroups().homeTopDisplay = filterCarouselItems(CategoryGroups.getPromoGroups().homeTopSubscribed, CategoryGroups.getPromoGroups().homeTop);
                                    homePageAdapter.setPromos();
                                    homePageAdapter.notifyDataSetChanged();
                                }
                            }
                        });

                        toggleSubscriptionBannerImageView();

                        if (isRestorePurchase) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getBaseContext(), getString(R.string.no_purchases_to_restore), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onFailed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), getString(R.string.subscription_restore_error), Toast.LENGTH_SHORT).show();
                        if (homePageAdapter != null) {
                            CategoryGroups.getPromoGroups().homeTopDisplay = filterCarouselItems(CategoryGroups.getPromoGroups().homeTopSubscribed, CategoryGroups.getPromoGroups().homeTop);
                            homePageAdapter.setPromos();
                            homePageAdapter.notifyDataSetChanged();
                        }
                    }
                });

                toggleSubscriptionBannerImageView();

                if (isRestorePurchase) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), getString(R.string.no_purchases_to_restore), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        // The one-time purchase history is resolved both as packs and as collections; only when
        // both lookups succeed are the packs marked purchased.
        IapManager.INSTANCE.getPurchaseHistory(false, new IapManager.GetPurchaseHistory() {
            @Override
            public void onSuccess(List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                ArrayList<String> skus = new ArrayList<>();
                // Records without product ids are skipped; each remaining record contributes only
                // its first id.
                for (int i = 0; i < purchaseHistoryRecordList.size(); i++) {
                    if (purchaseHistoryRecordList.get(i).getSkus().isEmpty()) continue;
                    skus.add(purchaseHistoryRecordList.get(i).getSkus().get(0));
                }

                // Failure or no results here leave isCategoryRestorePurchaseSuccess unchanged, so
                // the combined success step does not run.
                Categories.retrieve(skus, new Categories.CategoriesCompletionInterface() {
                    @Override
                    public void onSuccess() {
                        isCategoryRestorePurchaseSuccess = true;
                        if (isCategoryRestorePurchaseSuccess && isCollectionRestorePurchaseSuccess) {
                            onRestorePurchaseHistorySuccess();
                        }
                    }

                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onNoResults() {
                    }
                });

                Categories.retrieveCollections(skus, new Categories.CategoriesCompletionInterface() {
                    @Override
                    public void onSuccess() {
                        isCollectionRestorePurchaseSuccess = true;
                        if (isCategoryRestorePurchaseSuccess && isCollectionRestorePurchaseSuccess) {
                            onRestorePurchaseHistorySuccess();
                        }
                    }

                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onNoResults() {
                    }
                });
            }

            @Override
            public void onFailed() {

            }
        });
    }

    private void onRestorePurchaseHistoryFailure() {
        toggleActivityIndicator(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(), getString(R.string.purchases_restore_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Marks every category that Categories now holds as purchased, refreshes the carousel, hides
     * the spinner and confirms with a toast.
     */
    private void onRestorePurchaseHistorySuccess() {
        for (Category category : Categories.getAll()) {
            CategoryGroups.addPurchased(category);
        }

        if (homePageAdapter != null) {
            CategoryGroups.getPromoGroups().homeTopDisplay = filterCarouselItems(CategoryGroups.getPromoGroups().homeTopSubscribed, CategoryGroups.getPromoGroups().homeTop);
            homePageAdapter.setPromos();
            homePageAdapter.notifyDataSetChanged();
        }

        toggleActivityIndicator(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(), getString(R.string.purchases_restored_successfully), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void onRestorePurchaseHistoryNoPurchases() {
        toggleActivityIndicator(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(), getString(R.string.no_purchases_to_restore), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches only when online, nothing is loaded yet and no request is running; once groups are
     * held, later connectivity changes do not fetch again.
     */
    private void getData() {
        if (Utils.isNetworkAvailable(this) && CategoryGroups.count() == 0 && !mIsLoading) {
            mIsLoading = true;
            int previousLastModDtsMax = mSharedPreferences.getInt(getString(R.string.key_category_last_mod_dts_max), 0);
            // The last modification value saved from a previous load (0 on the first run) is
            // passed along with the request.
            CategoryGroups.retrieve(previousLastModDtsMax, categoryGroupsCompletionInterface);
        }
    }

    /**
     * Config handler: the subscription index must be settled before filterPromoImages and the
     * carousel, since both depend on it, and before verifySubscription and subscribe use it.
     */
    private final CategoryGroups.CategoryGroupsCompletionInterface categoryGroupsCompletionInterface = new CategoryGroups.CategoryGroupsCompletionInterface() {
        @Override
        public void onSuccess(int lastModDtsMax, JSONObject config) {
            // Clearing the loading flag and setting isGetDataDone first lets the
            // verifySubscription call below pass its gate.
            mIsLoading = false;
            isGetDataDone = true;

            // Runs before anything else so a forced upgrade dialog appears even though the rest of
            // the home screen continues loading behind it.
            requestAppUpgradeIfAppropriate(config);

            SharedPreferences.Editor editor = mSharedPreferences.edit();
            // The timestamp and the rating threshold are saved only when the server reports a
            // positive modification value.
            if (lastModDtsMax > 0) {
                // optDouble returns NaN for a missing key, and a NaN threshold makes the
                // comparison in requestReviewIfAppropriate false.
                float ratingPercentage = config != null ? (float) config.optDouble("rating_percentage") : 0f;
                editor.putInt(getString(R.string.key_category_last_mod_dts_max), lastModDtsMax);
                editor.putFloat(getString(R.string.key_config_rating_percentage), ratingPercentage);
            }

            // Remembers whether an A/B draw already happened, so enable_ab_testing set to 1 causes
            // only one draw rather than one per launch.
            boolean isPreviousAbTesting = mSharedPreferences.getBoolean(getString(R.string.key_previous_ab_testing), false);
            // -1 when the key is absent, in which case only an unassigned index (-1) triggers a
            // draw below.
            int enableAbTesting = config.optInt("enable_ab_testing", -1);

            // A random index picks which subscription product the user is offered; with three
            // product ids, nextInt(3) yields 0, 1 or 2.
            if (Config.USER_SUBSCRIPTION_INDEX == -1 || (enableAbTesting == 1 && isPreviousAbTesting == false)) {
                Random rand = new Random();
                int subscriptionIndex = rand.nextInt(CategoryGroups.getSubscriptionProductIds().size());
                editor.putInt(getString(R.string.key_subscription_index), subscriptionIndex);
                Config.USER_SUBSCRIPTION_INDEX = subscriptionIndex;

                editor.putBoolean(getString(R.string.key_previous_ab_testing), true);
            }

            // enable_ab_testing 0 puts everyone on product index 0 and clears the flag, so a later
            // value of 1 draws again.
            if (enableAbTesting == 0) {  //for redo the ab-testing
                editor.putInt(getString(R.string.key_subscription_index), 0);
                Config.USER_SUBSCRIPTION_INDEX = 0;

                editor.putBoolean(getString(R.string.key_previous_ab_testing), false);
            }
            // Display URLs depend on the index just settled, so they are chosen before the
            // carousel is built from the items.
            filterPromoImages();

            CategoryGroups.getPromoGroups().homeTopDisplay = filterCarouselItems(CategoryGroups.getPromoGroups().homeTopSubscribed, CategoryGroups.getPromoGroups().homeTop);

            // Covers the case where billing connected before the config arrived.
            verifySubscription(false);

            if (mSubscriptionPopupFragment != null) {
                mSubscriptionPopupFragment.setBackgroundImage();
            }

            // Creates the adapter; it runs before the deep link is opened so the groups are
            // already on screen behind the pack screen.
            showHomeData();
            // Reads the rating threshold saved on an earlier run, because this run's editor
            // changes are applied only at the end of this method.
            requestReviewIfAppropriate();
            openDeepLinkedCategory();

            // One-time sync: when local data says the user is subscribed, the first unexpired
            // stored subscription is verified with the server, and the flag is cleared so this
            // happens once.
            Boolean syncUnlimitedPlay = mSharedPreferences.getBoolean(MainActivity.this.getString(R.string.key_sync_unlimited_play), true);
            if (Categories.isUnlimitedPlaySubscribed() && syncUnlimitedPlay) {
                Logger.d("verifying subscription...");
                editor.putBoolean(MainActivity.this.getString(R.string.key_sync_unlimited_play), false);

                // The labeled break stops after the first unexpired record found across all
                // product ids.
                syncLoop:
                for (int i = 0; i < CategoryGroups.getSubscriptionProductIds().size(); i++) {
                    final List<ProductSubscription> existingSubscriptions = ProductSubscription.find(ProductSubscription.class, "product_id=?", CategoryGroups.getSubscriptionProductIds().get(i));
                    if (existingSubscriptions.size() > 0) {
                        for (int j = 0; j < existingSubscriptions.size(); j++) {
                            // expirationDts is compared in seconds; an expiration of 1000 against
                            // a current time of 999 counts as subscribed.
                            boolean isSubscribed = existingSubscriptions.get(j).expirationDts > System.currentTimeMillis() / 1000;
                            if (isSubscribed) {
                                // Passing null means this background verification reports nothing
                                // back to the screen.
                                Categories.verifySubscription(getApplicationContext(), existingSubscriptions.get(j).productId, mSubscriptionSkuDetails, existingSubscriptions.get(j).token, null);
                                break syncLoop;
                            }
                        }
                    }
                }
            }

            // optInt yields 0 for missing keys, which leaves the elapsed-time and return-count
            // limits at 0 and the chain limit at 0.
            promoElapsedTimePerShow = config.optInt("promo_elapsed_time_per_show");
            promoMaxNumberOfPopups = config.optInt("promo_max_number_of_popups");
            promoReturnToHomePerShow = config.optInt("promo_return_to_home_per_show");

            // Runs popup selection again now that the server limits are known.
            popupDisplay();

            // All preference edits from this method are written in one batch here.
            editor.apply();

        }

        @Override
        public void onFailure() {
            mIsLoading = false;
        }

        @Override
        public void onNoResults() {
            mIsLoading = false;
        }
    };

    /**
     * Loads the banner from the first banner item, then builds a new adapter that replaces any
     * previous one in the list.
     */
    private void showHomeData() {
        if (CategoryGroups.getPromoGroups().homeBanner != null && !CategoryGroups.getPromoGroups().homeBanner.items.isEmpty()) {
            GlideApp
                    .with(mSubscriptionBannerImageView)
                    .load(CategoryGroups.getPromoGroups().homeBanner.items.get(0).imageDisplayUrl)
                    .into(mSubscriptionBannerImageView);
        }

        homePageAdapter = new HomePageAdapter(MainActivity.this, MainActivity.this, adapterEventListener);
        recyclerView.setAdapter(homePageAdapter);

        CategoryGroups.getPromoGroups().homeTopDisplay = filterCarouselItems(CategoryGroups.getPromoGroups().homeTopSubscribed, CategoryGroups.getPromoGroups().homeTop);
        homePageAdapter.setPromos();
        homePageAdapter.notifyDataSetChanged();
    }

    /**
     * CategoryActivity receives only the pack id and looks the pack up itself.
     */
    private void openCategory(Category category) {
        Intent intent = new Intent(MainActivity.this, CategoryActivity.class);
        intent.putExtra("category_id", category.id);
        startActivity(intent);
    }

    /**
     * Opens a pack whose id was stored under key_deep_linked_category; 0 means nothing is pending.
     */
    private void openDeepLinkedCategory() {
        final String key = getString(R.string.key_deep_linked_category);
        if (key == null || mSharedPreferences == null) return;
        int deepLinkedCategoryId = mSharedPreferences.getInt(key, 0);

        if (deepLinkedCategoryId > 0) {
            // The id is removed before searching, so it is consumed once whether or not a matching
            // pack is found in the loaded groups.
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.remove(key);
            editor.apply();

            // The labeled break ends both loops at the first item whose category has the stored
            // id.
            outerloop:
            for (CategoryGroup cg : CategoryGroups.getAll()) {
                for (CategoryItem ci : cg.items) {
                    if (ci.category != null && ci.category.id == deepLinkedCategoryId) {
                        openCategory(ci.category);
                        break outerloop;
                    }
                }
            }
        }
    }

    /**
     * Compares the running build with min_android_build: force_upgrade 1 shows a dialog that
     * cannot be dismissed, 0 shows a dismissible prompt, and any other value shows nothing.
     */
    private void requestAppUpgradeIfAppropriate(final JSONObject config) {

        // optInt gives 0 for a missing key, and no build number is below 0, so a missing value
        // shows no dialog.
        final int latestVersion = config.optInt("min_android_build");
        final int forceUpgrade = config.optInt("force_upgrade");
        final String message = config.optString("force_upgrade_message");

        // The forced dialog has only an Upgrade button and cannot be cancelled, so the only way
        // forward is leaving for the store.
        if (config != null && BuildConfig.VERSION_CODE < latestVersion && forceUpgrade == 1) {
            AlertDialog.Builder upgradeBuilder = new AlertDialog.Builder(this);
            upgradeBuilder.setTitle("Upgrade")
                    .setMessage(message)
                    .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // -1 matches the unassigned value that the config handler checks on
                            // Config.USER_SUBSCRIPTION_INDEX before drawing an index.
                            mSharedPreferences.edit().putInt(getString(R.string.key_subscription_index), -1).apply();
                            goToAppStore();
                        }
                    });

            upgradeBuilder.setCancelable(false);
            upgradeBuilder.show();

        } else if (config != null && BuildConfig.VERSION_CODE < latestVersion && forceUpgrade == 0) {
            // The optional prompt appears once per minimum build; with 42 saved after "Later", a
            // server value of 42 is skipped but 43 prompts again.
            int promptedVersion = mSharedPreferences.getInt(getString(R.string.key_prompt_update_version), 0);
            if (promptedVersion < latestVersion) {
            AlertDialog.Builder upgradeBuilder = new AlertDialog.Builder(this);
            upgradeBuilder.setTitle("Upgrade")
                    .setMessage(message)
                    .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Users decided to upgrade the version
                            goToAppStore();
                        }
                    })
                    .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Save the prompted version (min_android_build) so it is not asked again
                            mSharedPreferences.edit().putInt(getString(R.string.key_prompt_update_version), latestVersion).apply();
                        }
                    });

            upgradeBuilder.setCancelable(true);
            upgradeBuilder.show();
            }
        }
    }

    /**
     * Asks for a rating only after at least three games and when the last game's score ratio meets
     * the threshold; 7 correct of 20 gives 0.35, which passes the default 0.3.
     */
    private void requestReviewIfAppropriate() {
        int gamesPlayed = mSharedPreferences.getInt(getString(R.string.key_games_played), 0);
        int lastCorrectScore = mSharedPreferences.getInt(getString(R.string.key_last_correct_score), 0);
        int lastResultsTotal = mSharedPreferences.getInt(getString(R.string.key_last_results_total), 0);

        float defaultPercentage = 0.3f;
        float ratingPercentage = mSharedPreferences.getFloat(getString(R.string.key_config_rating_percentage), defaultPercentage);

        // The lastResultsTotal > 0 check comes before the division so a total of 0 never divides.
        boolean shouldRequestReview = gamesPlayed >= 3
                && lastResultsTotal > 0
                && (float) lastCorrectScore / lastResultsTotal >= ratingPercentage;

        if (shouldRequestReview) {
            // Zero install days and one launch make the library's own conditions pass right away,
            // leaving the decision to the checks above.
            AppRate
                    .with(this)
                    .setInstallDays(0) // 0 means install day.
                    .setLaunchTimes(1)
                    .setShowLaterButton(false)
                    .monitor();

            AppRate.showRateDialogIfMeetsConditions(this);
        }
    }

    /**
     * Connects billing and, on success, triggers verification; this covers the case where the
     * config loaded first.
     */
    private void setupBilling() {
        IapManager.INSTANCE.connect(new IapManager.ConnectSuccessListener() {
            @Override
            public void onSuccess() {
                // The flag is set before verifySubscription is called so that call passes its
                // gate.
                isBillingInitialized = true;
                verifySubscription(false);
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
     * Sets up the list and starts data loading: the receiver fetches on connectivity changes, and
     * getData is also called once directly.
     */
    private void setupRecyclerView() {
        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetworkReceiver = new NetworkStateChangeReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                getData();
            }
        };
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(mNetworkReceiver, filter);
        getData();
        if (CategoryGroups.count() > 0) {
            // created again (e.g. the phone turned): show the data already held
            toggleSubscriptionBannerImageView();
            showHomeData();
        }
    }

    /**
     * Offers the product at the user's A/B index, stores its details for later logging and
     * verification, then launches the purchase flow.
     */
    private void subscribe() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(CategoryGroups.getSubscriptionProductIds().get(Config.USER_SUBSCRIPTION_INDEX));
        IapManager.INSTANCE.getSkuDetails(skus, true, new IapManager.GetProductListener() {
            @Override
            public void onSuccess(List<SkuDetails> skuDetailsList) {
                // With no product details returned, no purchase flow is started.
                if (skuDetailsList.isEmpty()) {
                    return;
                }

                mSubscriptionSkuDetails = skuDetailsList.get(0);
                // The second argument true marks this as a subscription purchase, unlike the pack
                // and collection flows, which pass false.
                IapManager.INSTANCE.startIap(MainActivity.this, true, mSubscriptionSkuDetails.getSku());
            }

            @Override
            public void onFailed() {
            }
        });
    }

    /**
     * Spinner used by the restore and purchase flows; each completion path of those flows calls
     * this with false.
     */
    private void toggleActivityIndicator(boolean shouldShow) {
        if (shouldShow) {
            mActivityIndicatorView.show();
        } else {
            mActivityIndicatorView.hide();
        }
    }

    /**
     * The banner is visible only when local data says the user is not subscribed.
     */
    private void toggleSubscriptionBannerImageView() {
        mSubscriptionBannerImageView.setVisibility(Categories.isUnlimitedPlaySubscribed() ? View.GONE : View.VISIBLE);
    }

    /**
     * Opens the store app for this package and falls back to the store's web page when no app
     * handles the market URI.
     */
    private void goToAppStore() {
        //Go to appstore to upgrate your version
        final String appPackageName = getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            intent.setPackage("com.android.vending");
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
        // The home screen is closed after the store opens, whichever of the two intents was used.
        finish();
    }

    /**
     * Builds a new carousel list and never returns null: no homeTop gives an empty list;
     * subscribers see time-valid subscribed items, and others see time-valid items that are still
     * worth buying.
     */
    private PromoGroups.HomePromo filterCarouselItems(PromoGroups.HomePromo homeTopSubscribed, PromoGroups.HomePromo homeTop) {
        // Item start and end times are compared in seconds, so the clock is converted from
        // milliseconds.
        long nowSeconds = Calendar.getInstance().getTimeInMillis() / 1000;
        ArrayList<PromoGroups.HomePromo.Items> carouselItems = new ArrayList<>();

        if (homeTop == null) {
            // HomePromo is an inner class, so a PromoGroups instance is created just to construct
            // it.
            PromoGroups.HomePromo returnHomePromo = new PromoGroups().new HomePromo();
            returnHomePromo.items = carouselItems;
            return returnHomePromo;
        }

        //subscribers see the subscribed carousel items that are within their time window
        if (Categories.isUnlimitedPlaySubscribed()) {
            // A subscriber with no subscribed group gets an empty carousel rather than the
            // non-subscriber items.
            if (homeTopSubscribed == null) {
                PromoGroups.HomePromo returnHomePromo = new PromoGroups().new HomePromo();
                returnHomePromo.items = carouselItems;
                return returnHomePromo;
            }

            for (int i = 0; i < homeTopSubscribed.items.size(); i++) {
                PromoGroups.HomePromo.Items item = homeTopSubscribed.items.get(i);
                // a start or end time of 0 means the item is always shown
                if ((nowSeconds > item.startTime && nowSeconds < item.endTime) || (item.startTime == 0 || item.endTime == 0)) {
                    carouselItems.add(item);
                }
            }
        } else {
            //non-subscribers only see packs that are still locked, plus the other promo types

            for (int i = 0; i < homeTop.items.size(); i++) {
                PromoGroups.HomePromo.Items item = homeTop.items.get(i);

                if ((nowSeconds > item.startTime && nowSeconds < item.endTime) || (item.startTime == 0 || item.endTime == 0)) {
                    // A pack promo is shown only if the pack is in the loaded groups and still
                    // locked, so buying it removes it from the carousel.
                    if (item.objectType.equals("category")) {
                        if (CategoryGroups.getWithCategoryId(item.category.categoryId) != null && (CategoryGroups.getWithCategoryId(item.category.categoryId).category.isLocked())) {
                            carouselItems.add(item);
                        }
                    } else if (item.objectType.equals("collection") && !item.collection.categories.isEmpty()) {
                        // shown if one of the collection's packs is still locked
                        boolean isLockedPackCollection = false;

                        // The loop does not stop early; the flag is only ever set to true, so one
                        // locked pack among many is enough to show the collection.
                        for (int j = 0; j < item.collection.categories.size(); j++) {

                            try {
                                if (CategoryGroups.getWithCategoryId(item.collection.categories.get(j).categoryId) != null && (CategoryGroups.getWithCategoryId(item.collection.categories.get(j).categoryId).category.isLocked())) {
                                    isLockedPackCollection = true;
                                }
                            } catch (Exception e) {
                                // a pack that can't be read leaves the flag as it is
                            }
                        }

                        if (isLockedPackCollection) {
                            carouselItems.add(item);
                        }

                    } else if (item.objectType.equals("subscription")) {
                        carouselItems.add(item);
                    } else if (item.objectType.equals("promo")) {
                        carouselItems.add(item);
                    } else if (item.objectType.equals("share")) {
                        carouselItems.add(item);
                    }
                }
            }
        }

        PromoGroups.HomePromo returnHomePromo = new PromoGroups().new HomePromo();
        returnHomePromo.items = carouselItems;
        return returnHomePromo;
    }

    /**
     * Chooses the image variant for every promo group in the loaded config; each group must be
     * non-null because filterPromoGroup reads its items directly.
     */
    private void filterPromoImages() {
        filterPromoGroup(CategoryGroups.getPromoGroups().homeTop);
        filterPromoGroup(CategoryGroups.getPromoGroups().homeTopSubscribed);

        filterPromoGroup(CategoryGroups.getPromoGroups().homeMiddle);
        filterPromoGroup(CategoryGroups.getPromoGroups().homeMiddleSubscribed);

        filterPromoGroup(CategoryGroups.getPromoGroups().homeBottom);
        filterPromoGroup(CategoryGroups.getPromoGroups().homeBottomSubscribed);

        filterPromoGroup(CategoryGroups.getPromoGroups().defaultSubscriptionPopup);
        filterPromoGroup(CategoryGroups.getPromoGroups().gameEndPromoNonSubscriber);
        filterPromoGroup(CategoryGroups.getPromoGroups().gameEndPromoSubscriber);

        filterPromoGroup(CategoryGroups.getPromoGroups().homeBanner);

        filterPromoGroup(CategoryGroups.getPromoGroups().newSessionNonSubscribersPopup);
        filterPromoGroup(CategoryGroups.getPromoGroups().newSessionSubscribersPopup);
        filterPromoGroup(CategoryGroups.getPromoGroups().returnToHomeNonSubscribersPopup);
        filterPromoGroup(CategoryGroups.getPromoGroups().returnToHomeSubscribersPopup);
    }

    /**
     * Sets imageDisplayUrl from the subscription index: 1 picks imageUrl2 and 2 picks imageUrl3
     * when those are non-empty, otherwise imageUrl is kept.
     */
    private void filterPromoGroup(PromoGroups.HomePromo homePromo) {
        for (int i = 0; i < homePromo.items.size(); i++) {
            PromoGroups.HomePromo.Items item = homePromo.items.get(i);
            // The default is set first, so index 2 with an empty imageUrl3, or an index such as -1
            // or 3, ends up with imageUrl.
            item.imageDisplayUrl = item.imageUrl;

            if (Config.USER_SUBSCRIPTION_INDEX == 0) {
                item.imageDisplayUrl = item.imageUrl;
            } else if (Config.USER_SUBSCRIPTION_INDEX == 1) {
                if (!(item.imageUrl2 == null || item.imageUrl2.isEmpty())) {
                    item.imageDisplayUrl = item.imageUrl2;
                }
            } else if (Config.USER_SUBSCRIPTION_INDEX == 2) {
                if (!(item.imageUrl3 == null || item.imageUrl3.isEmpty())) {
                    item.imageDisplayUrl = item.imageUrl3;
                }
            }
        }
    }

    /**
     * Dispatches a promo by action and object type; isPopup true skips the open and purchase
     * branches and always shows the item as a popup, which popupDisplayLogicType relies on.
     */
    private void onHomePromoClick(PromoGroups.HomePromo promo, PromoGroups.HomePromo.Items item, boolean isPopup) {
        // From the carousel, "open" starts the pack or collection screen, or shows the
        // subscription popup; other object types do nothing.
        if (item.action.equals("open") && !isPopup) {
            if (item.objectType.equals("category")) {
                Intent intent = new Intent(this, CategoryActivity.class);
                intent.putExtra("category_id", item.category.categoryId);
                startActivity(intent);
            } else if (item.objectType.equals("collection")) {
                Intent intent = new Intent(this, CollectionActivity.class);
                intent.putExtra("collection", item.collection);
                startActivity(intent);
            } else if (item.objectType.equals("subscription")) {
                showSubscriptionPopup();
            }

        } else if (item.action.equals("purchase") && !isPopup) {
            if (item.objectType.equals("category")) {
                if (item.category.appleProductId == null) return;
                // The pending pack is stored right after the flow is launched, and the purchase
                // listener reads it when the result arrives.
                IapManager.INSTANCE.startIap(this, false, item.category.appleProductId);
                purchaseCategory = CategoryGroups.getWithCategoryId(item.category.categoryId).category;

            } else if (item.objectType.equals("collection")) {
                if (item.collection.appleProductId == null) return;
                IapManager.INSTANCE.startIap(this, false, item.collection.appleProductId);
                purchaseCollection = item.collection;

            } else if (item.objectType.equals("subscription")) {
                showSubscriptionPopup();
            }

        } else if (item.action.equals("popup") || isPopup) {
            // From the carousel, only promo-type items can open a popup; other types with the
            // popup action are ignored.
            if (!item.objectType.equals("promo") && !isPopup) return;

            FragmentManager fragmentManager = getSupportFragmentManager();
            PromoPopupFragment myDialogFragment = new PromoPopupFragment();
            Bundle bundle = new Bundle();
            // The group is passed along with the item so that closing the popup can chain to the
            // next item in that group.
            bundle.putSerializable(PromoPopupFragment.PARAM_HOME_PROMO, promo);
            bundle.putSerializable(PromoPopupFragment.PARAM_HOME_PROMO_ITEM, item);
            myDialogFragment.setArguments(bundle);
            myDialogFragment.show(fragmentManager, "promoPopupFragment");

            // The listener is set right after show(), whose commit is not executed immediately, so
            // it is in place before the dialog is used.
            myDialogFragment.setPromoPopupFragmentListener(new PromoPopupFragment.PromoPopupFragmentListener() {
                @Override
                public void onImageViewClick(PromoGroups.HomePromo.Items item) {
                    onPopupPromoClick(null, item);
                }

                @Override
                public void onPromoPopupClosed(PromoGroups.HomePromo promo, PromoGroups.HomePromo.Items item) {
                    // A null group means the popup came from a tap rather than from popup
                    // selection, so closing it chains nothing.
                    if (promo == null) {
                        return;
                    }


                    // Closing chains the next item until the group's visible count reaches the
                    // limit, then resets it; with a limit of 2, the second close resets the count
                    // to 0.
                    if (promo.currentPopupVisibleCount < promoMaxNumberOfPopups) {
                        popupDisplayLogicType(promo);
                    } else {
                        promo.currentPopupVisibleCount = 0;
                    }
                }
            });
        } else if (item.action.equals("invite_friends")) {
            inviteFriends();
        }
    }

    /**
     * Handles taps inside a popup image: a nested item.promo's action and object type take part
     * alongside the item's own, and either one matching selects the branch.
     */
    private void onPopupPromoClick(PromoGroups.HomePromo promo, PromoGroups.HomePromo.Items item) {
        if (((item.promo != null) && (item.promo.action.equals("open"))) || (item.action.equals("open"))) {
            if (((item.promo != null) && (item.promo.objectType.equals("category"))) || (item.objectType.equals("category"))) {
                Intent intent = new Intent(this, CategoryActivity.class);
                intent.putExtra("category_id", item.category.categoryId);
                startActivity(intent);
            } else if (((item.promo != null) && (item.promo.objectType.equals("collection"))) || (item.objectType.equals("collection"))) {
                Intent intent = new Intent(this, CollectionActivity.class);
                intent.putExtra("collection", item.collection);
                startActivity(intent);
            } else if (((item.promo != null) && (item.promo.objectType.equals("subscription"))) || (item.objectType.equals("subscription"))) {
                showSubscriptionPopup();
            }
        } else if (((item.promo != null) && (item.promo.action.equals("purchase"))) || (item.action.equals("purchase"))) {
            // A pack purchase needs item.category to carry the product id, even when the nested
            // promo is what names the pack type.
            if ((((item.promo != null) && ((item.promo.objectType.equals("category")))) || ((item.objectType.equals("category")) && (item.category != null)))) {
                if ((item.category == null) || (item.category.appleProductId == null)) {
                    return;
                }

                IapManager.INSTANCE.startIap(this, false, item.category.appleProductId);
                purchaseCategory = CategoryGroups.getWithCategoryId(item.category.categoryId).category;

            } else if ((((item.promo != null) && ((item.promo.objectType.equals("collection")))) || ((item.objectType.equals("collection"))))) {
                if (item.collection.appleProductId == null) {
                    return;
                }

                IapManager.INSTANCE.startIap(this, false, item.collection.appleProductId);
                purchaseCollection = item.collection;
            } else if (((item.promo != null) && ((item.promo.objectType.equals("subscription")))) || ((item.objectType.equals("subscription")))) {
                showSubscriptionPopup();
            }
        } else if ((item.promo != null) && (item.promo.action.equals("popup")) || (item.action.equals("popup"))) {
            if (((item.promo != null) && (item.promo.objectType.equals("promo"))) || (item.objectType.equals("promo"))) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                PromoPopupFragment myDialogFragment = new PromoPopupFragment();
                Bundle bundle = new Bundle();
                // The group passed here is null when called from a popup tap, so popups opened
                // from here never chain.
                bundle.putSerializable(PromoPopupFragment.PARAM_HOME_PROMO, promo);
                bundle.putSerializable(PromoPopupFragment.PARAM_HOME_PROMO_ITEM, item);
                myDialogFragment.setArguments(bundle);

                myDialogFragment.setPromoPopupFragmentListener(new PromoPopupFragment.PromoPopupFragmentListener() {
                    @Override
                    public void onImageViewClick(PromoGroups.HomePromo.Items item) {
                        onPopupPromoClick(null, item);
                    }

                    @Override
                    public void onPromoPopupClosed(PromoGroups.HomePromo promo, PromoGroups.HomePromo.Items item) {
                        // a popup opened from another popup's image is handed no promo
                        if (promo == null) {
                            return;
                        }

                        if (promo.currentPopupVisibleCount < promoMaxNumberOfPopups) {
                            popupDisplayLogicType(promo);
                        } else {
                            promo.currentPopupVisibleCount = 0;
                        }
                    }
                });

                myDialogFragment.show(fragmentManager, "promoPopupFragment");
            }
        } else if ((item.action.equals("invite_friends")) || ((item.promo != null) && (item.promo.action.equals("invite_friends")))) {
            inviteFriends();
        }
    }


    /**
     * Popups wait for two things: the tutorial has been completed, and the subscription state is
     * known.
     */
    private void popupDisplay() {
        if (!mSharedPreferences.getBoolean(getString(R.string.key_first_run_tutorial), false)) {
            return;
        }

        if (shouldDisplayPopupLogic) {
            popupDisplayLogic();
        }
    }

    /**
     * Chooses which popup group to show: new-session or return-to-home, each in a subscriber and a
     * non-subscriber form.
     */
    private void popupDisplayLogic() {
        long nowTime = Calendar.getInstance().getTime().getTime();

        long lastDisplayedTime = mSharedPreferences.getLong(getString(R.string.key_popup_last_displayed_time), 0);
        // nowTime is in milliseconds, so dividing by 1000 gives whole seconds to compare with
        // promoElapsedTimePerShow.
        long elapsedTime = (nowTime - lastDisplayedTime) / 1000;

        // Example: with a 600-second gap, a show 700 seconds ago passes, but a return counter of 2
        // against a required 3 still blocks unless the counter is -1.
        boolean shouldShowPopup = ((lastDisplayedTime == 0) || (elapsedTime > promoElapsedTimePerShow)) &&
                (((Categories.getPromoCurrentReturnBackToSession() >= promoReturnToHomePerShow) ||
                        (Categories.getPromoCurrentReturnBackToSession() == -1)));


        if (shouldShowPopup && (CategoryGroups.getPromoGroups() != null)) {

            if (Categories.isUnlimitedPlaySubscribed()) {

                //subscriber
                if ((Categories.getPromoCurrentReturnBackToSession() == -1)) {
                    //new session
                    popupDisplayLogicType(CategoryGroups.getPromoGroups().newSessionSubscribersPopup);
                } else {
                    //return to home
                    popupDisplayLogicType(CategoryGroups.getPromoGroups().returnToHomeSubscribersPopup);
                }

            } else {

                //non-subscriber
                if ((Categories.getPromoCurrentReturnBackToSession() == -1)) {
                    //new session
                    popupDisplayLogicType(CategoryGroups.getPromoGroups().newSessionNonSubscribersPopup);
                } else {
                    //return to home
                    popupDisplayLogicType(CategoryGroups.getPromoGroups().returnToHomeNonSubscribersPopup);
                }
            }

            // Once a show is decided, the counter drops to 0 and the time is saved, even if the
            // chosen group is null or its items show nothing.
            Categories.setPromoCurrentReturnBackToSession(0);
            mSharedPreferences.edit().putLong(getString(R.string.key_popup_last_displayed_time), nowTime).apply();
        }
    }

    /**
     * Walks a group's items in a rotating order kept in preferences, showing the item at the
     * stored index if it has not reached the group's per-item show limit.
     */
    private void popupDisplayLogicType(PromoGroups.HomePromo homePromo) {
        if (homePromo == null)
            return;

        String popupIndexKey = "";


        // Each known group type has its own index key; any other type leaves the key empty and
        // returns without showing anything.
        switch (homePromo.type) {
            case "new_session_non_subscribers_popups":
                popupIndexKey = getString(R.string.key_popup_index_session_start_non_subscriber);
                break;
            case "return_to_home_non_subscribers_popups":
                popupIndexKey = getString(R.string.key_popup_index_session_resume_non_subscriber);
                break;
            case "new_session_subscribers_popups":
                popupIndexKey = getString(R.string.key_popup_index_session_start_subscriber);
                break;
            case "return_to_home_subscribers_popups":
                popupIndexKey = getString(R.string.key_popup_index_session_resume_subscriber);
                break;
        }

        if (popupIndexKey.isEmpty()) {
            return;
        }


        int popupIndex = mSharedPreferences.getInt(popupIndexKey, 0);
        for (int i = 0; i < homePromo.items.size(); i++) {
            PromoGroups.HomePromo.Items item = homePromo.items.get(i);
            //the popup at the stored index is shown while its own showCount is below the group's showCount
            if (popupIndex == i) {
                // An item that has reached the limit is skipped and the index still advances, so
                // the next call tries the following item.
                if (item.showCount < homePromo.showCount) {
                    item.showCount++;
                    // Passing isPopup true makes onHomePromoClick show this item as a popup
                    // whatever its action is.
                    onHomePromoClick(homePromo, item, true);
                    homePromo.currentPopupVisibleCount++;

                    //increase the index value
                    mSharedPreferences.edit().putInt(popupIndexKey, popupIndex + 1).apply();
                    break;
                } else {
                    //increase the index value
                    mSharedPreferences.edit().putInt(popupIndexKey, popupIndex + 1).apply();
                }
            }
        }

        // Runs after the loop and overrides its advance: with 3 items and index 2, the index goes
        // to 3 and then back to 0; an index of 5 or an empty group also resets to 0.
        if (popupIndex >= homePromo.items.size() - 1) {
            //reset the index value
            mSharedPreferences.edit().putInt(popupIndexKey, 0).apply();
        }
    }

    /**
     * Opens the system share flow with a fixed subject and invite text.
     */
    private void inviteFriends() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Blebrity");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "You’ve been invited to play BLeBRiTY trivia game by a friend. Challenge them to a match! We have 90+ game packs full of fun and Black culture! \uD83C\uDF89 PLAY NOW: https://share.example/play");
        startActivity(sendIntent);
    }

    /**
     * Implemented anonymously in onCreate and published through the static mainActivityListener
     * for other screens to call.
     */
    public interface MainActivityListener {
        void onSubscribeClicked();

        void onPromoClicked(PromoGroups.HomePromo.Items item);
    }
}
