/*
 * Shows one category's detail screen, picked by the "category_id" intent extra, and lets the user
 * play it, buy it or subscribe. If no category groups are in memory yet, getData fetches them
 * first and setupCategory runs from its success callback; setupCategory fills the views, connects
 * billing and then fetches prices. The play button either starts a one-time purchase or launches
 * GameActivity with request code 1, and onActivityResult can relaunch it. One billing listener
 * registered in onCreate handles both kinds of purchase: the subscription product is verified
 * before anything unlocks, while any other product marks this category purchased. mCategory stays
 * null until setupCategory finds it, and most handlers return early while it is null.
 */
package com.zenmerel.blebrity.Presenters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.zenmerel.blebrity.IapManager;
import com.zenmerel.blebrity.Models.Categories;
import com.zenmerel.blebrity.Models.Category;
import com.zenmerel.blebrity.Models.CategoryGroups;
import com.zenmerel.blebrity.Models.CategoryResult;
import com.zenmerel.blebrity.Models.Config;
import com.zenmerel.blebrity.R;
import com.orhanobut.logger.Logger;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CategoryActivity extends AppCompatActivity implements SubscriptionPopupFragment.SubscriptionPopupInterface, SubscriptionFreeTrialPopupFragment.SubscriptionPopupInterface {
    /**
     * Read from the intent extras; getInt yields 0 when the key is absent, and setupCategory looks
     * the category up by this id.
     */
    private int mCategoryId;
    private Category mCategory;
    private Spinner mDurationSpinner;
    private AVLoadingIndicatorView mActivityIndicatorView;
    private LinearLayout mPlayLayout;
    private LinearLayout mSubscriptionLinearLayout;
    private LinearLayout mSubscribeLayout;
    private Button mPlayButton;
    private FrameLayout mSubscriptionPopupFrameLayout;
    private TextView mPriceTextView;
    private TextView mDescriptionTextView;
    private SubscriptionPopupFragment mSubscriptionPopupFragment;

    /**
     * Details of this category's one-time product, set by the second price lookup in
     * retrieveProductInfo and passed to logPurchase after a purchase.
     */
    private SkuDetails mSkuDetails;
    /**
     * Details of the subscription product; subscribe() does nothing until the first price lookup
     * has set this.
     */
    private SkuDetails mSubscriptionSkuDetails;

    private TextView subscribePriceTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_activity);

        mDurationSpinner = findViewById(R.id.duration_spinner);
        mActivityIndicatorView = findViewById(R.id.buy_activity_indicator_view);
        mPlayLayout = findViewById(R.id.play_layout);
        mSubscriptionLinearLayout = findViewById(R.id.subscription_linear_layout);
        mSubscribeLayout = findViewById(R.id.subscribe_layout);
        mPlayButton = findViewById(R.id.play_button);
        mSubscriptionPopupFrameLayout = findViewById(R.id.subscription_popup_frame_layout);
        mPriceTextView = findViewById(R.id.price_text_view);
        mDescriptionTextView = findViewById(R.id.description_text_view);
        subscribePriceTextView = findViewById(R.id.subscribePriceTextView);


        Button termsButton = findViewById(R.id.terms_button);
        Button privacyButton = findViewById(R.id.privacy_button);

        mDescriptionTextView.setMovementMethod(new ScrollingMovementMethod());

        // The popup fragment is created only on first creation; the else branch reuses the
        // restored one so two popups are not stacked and mSubscriptionPopupFragment refers to the
        // one actually shown.
        if (savedInstanceState == null) {
            mSubscriptionPopupFragment = SubscriptionPopupFragment.newInstance();
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.subscription_popup_frame_layout, mSubscriptionPopupFragment)
                    .commit();
        } else {
            // recreated: the framework has restored the popup fragment
            mSubscriptionPopupFragment = (SubscriptionPopupFragment) getFragmentManager().findFragmentById(R.id.subscription_popup_frame_layout);
        }

        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl(getString(R.string.legal_terms_url));
            }
        });

        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl(getString(R.string.legal_privacy_url));
            }
        });

        Bundle bundle = getIntent().getExtras();
        // With no extras nothing is loaded, mCategory stays null and the buttons that check it do
        // nothing.
        if (bundle != null) {
            mCategoryId = bundle.getInt("category_id");

            // If groups are already cached the screen is built at once; otherwise getData fetches
            // them and builds it when the fetch succeeds.
            if (CategoryGroups.count() > 0) {
                setupCategory();
            } else {
                getData();
            }
        }

        // Duration
        mDurationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Maps the spinner label to seconds on the category, e.g. "2 min" gives 120; any
                // label other than "1 min" or "2 min" falls to 180.
                if (mCategory == null) return;
                String selectedValue = adapterView.getItemAtPosition(i).toString();
                int duration;
                switch (selectedValue) {
                    case "1 min":
                        duration = 60;
                        break;
                    case "2 min":
                        duration = 120;
                        break;
                    default:
                        duration = 180;
                        break;
                }
                mCategory.setGameDuration(duration);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Billing
        IapManager.INSTANCE.setIapFlowListener(new IapManager.IapFlowListener() {
            @Override
            public void onSuccess(List<Purchase> purchases) {
                // Each purchase with at least one SKU is handled by its first SKU. The
                // subscription SKU at Config.USER_SUBSCRIPTION_INDEX is recorded and then
                // verified, and only a successful verification unlocks the screen and starts a
                // game; any other SKU is taken as the purchase of this category.
                for (int i = 0; i < purchases.size(); i++) {
                    if (!purchases.get(i).getSkus().isEmpty()) {
                        Purchase purchase = purchases.get(i);

                        String productId = purchase.getSkus().get(0);
                        if (productId.equals(CategoryGroups.getSubscriptionProductIds().get(Config.USER_SUBSCRIPTION_INDEX))) {
                            Categories.updateProductSubscription(productId, -1L, purchase.getPurchaseToken());
                            Categories.verifySubscription(getApplicationContext(), productId, mSubscriptionSkuDetails, purchase.getPurchaseToken(), new Categories.VerifySubscriptionCompletionInterface() {
                                @Override
                                public void onSuccess() {
                                    toggleActivityIndicator(false);
                                    toggleLockedCategory();
                                    // Undoes the toggleSubscribeButton(true) done in
                                    // onSubscriptionPopupSubscribe and closes the popup before the
                                    // game starts.
                                    mSubscriptionPopupFragment.toggleSubscribeButton(false);
                                    mSubscriptionPopupFrameLayout.setVisibility(View.GONE);
                                    Categories.logPurchase(getApplicationContext(), null, mSubscriptionSkuDetails);

                                    play();
                                }

                                @Override
                                public void onFailure() {
                                    toggleActivityIndicator(false);
                                }
                            });
                        } else {
                            // Marks this category purchased before toggleLockedCategory, so the
                            // button switches to its play label.
                            CategoryGroups.addPurchased(mCategory);

                            Categories.logPurchase(getApplicationContext(), null, mSkuDetails);
                            toggleActivityIndicator(false);
                            toggleLockedCategory();

                            play();
                        }
                    }
                }

            }

            @Override
            public void onCanceled() {
                // A cancelled or failed flow only hides the indicator; the locked state and button
                // labels stay as they were.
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

    // "Replay" on the results screen flags the category to be played again when this screen returns.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches play(). The replay flag is cleared before relaunching so a single
        // "Replay" starts exactly one new game.
        super.onActivityResult(requestCode, resultCode, data);
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.key_preferences), Context.MODE_PRIVATE);
        if (requestCode == 1 && sharedPreferences.getBoolean(getString(R.string.key_replay_category), false)) {
            sharedPreferences.edit().putBoolean(getString(R.string.key_replay_category), false).apply();
            play();
        }
    }

    // Interface - SubscriptionPopupInterface
    @Override
    public void onSubscriptionPopupClose() {
        Logger.d("category subscription popup close");
        mSubscriptionPopupFrameLayout.setVisibility(View.GONE);
    }

    @Override
    public void onSubscriptionPopupSubscribe() {
        // The button is toggled before subscribe() and reset only in the verification success
        // callback.
        mSubscriptionPopupFragment.toggleSubscribeButton(true);
        subscribe();
    }

    /**
     * Fetches category groups newer than the stored last-modified marker (0 if never saved). A
     * positive marker in the result is stored together with the rating percentage from config,
     * which is 0 when config is null; org.json's optDouble gives NaN for a missing key.
     */
    public void getData() {
        toggleActivityIndicator(true);

        String lastModKey = getString(R.string.key_category_last_mod_dts_max);
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.key_preferences), Context.MODE_PRIVATE);
        int categoryLastModDtsMax = sharedPreferences.getInt(lastModKey, 0);

        CategoryGroups.retrieve(categoryLastModDtsMax, new CategoryGroups.CategoryGroupsCompletionInterface() {
            @Override
            public void onSuccess(int categoryLastModDts, JSONObject config) {
                if (categoryLastModDts > 0) {
                    float ratingPercentage = 0;
                    if (config != null) {
                        ratingPercentage = (float) config.optDouble("rating_percentage");
                    }

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt(getString(R.string.key_category_last_mod_dts_max), categoryLastModDts);
                    editor.putFloat(getString(R.string.key_config_rating_percentage), ratingPercentage);
                    editor.apply();
                }

                // Runs on every success, even when the marker is 0, so cached groups still
                // populate the screen.
                setupCategory();
                toggleActivityIndicator(false);
            }

            @Override
            public void onFailure() {
                // On failure or no results only the indicator is hidden and the screen stays
                // unfilled.
                toggleActivityIndicator(false);
            }

            @Override
            public void onNoResults() {
                toggleActivityIndicator(false);
            }
        });
    }

    // Private functions
    private void openUrl(String urlString) {
        Uri uri = Uri.parse(urlString);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Request code 1 is what onActivityResult checks for replay; mCategory must already be set,
     * since its id is read here.
     */
    private void play() {
        Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra("category_id", mCategory.id);
        startActivityForResult(intent, 1);
    }

    private void purchase() {
        if (mCategory == null) return;
        toggleActivityIndicator(true);

        // The result arrives in the IapFlowListener set in onCreate, which hides the indicator
        // again.
        IapManager.INSTANCE.startIap(this, false, mCategory.appleProductId);
    }

    /**
     * Only a locked category with a product id gets prices. Both SKUs are requested twice, once
     * with the flag true and once false; the first pass keeps only the subscription match and the
     * second only this category's product. Each view update is posted with runOnUiThread.
     */
    private void retrieveProductInfo() {
        if (mCategory == null) return;
        if (mCategory.appleProductId == null) return;

        if (mCategory.isLocked()) {
            ArrayList<String> skus = new ArrayList<>();
            skus.add(CategoryGroups.getSubscriptionProductIds().get(Config.USER_SUBSCRIPTION_INDEX));
            skus.add(mCategory.appleProductId);

            IapManager.INSTANCE.getSkuDetails(skus, true, new IapManager.GetProductListener() {
                @Override
                public void onSuccess(final List<SkuDetails> skuDetailsList) {
                    for (int i = 0; i < skuDetailsList.size(); i++) {
                        final SkuDetails skuDetails = skuDetailsList.get(i);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (skuDetails.getSku().equals(CategoryGroups.getSubscriptionProductIds().get(Config.USER_SUBSCRIPTION_INDEX))) {
                                    mSubscriptionSkuDetails = skuDetails;
                                    // E.g. a price string of "$2.99" is shown as "$2.99/mo.".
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

            IapManager.INSTANCE.getSkuDetails(skus, false, new IapManager.GetProductListener() {
                @Override
                public void onSuccess(List<SkuDetails> skuDetailsList) {
                    for (int i = 0; i < skuDetailsList.size(); i++) {
                        final SkuDetails skuDetails = skuDetailsList.get(i);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (skuDetails.getSku().equals(mCategory.appleProductId)) {
                                    mPriceTextView.setText(skuDetails.getPrice());

                                    mSkuDetails = skuDetails;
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
    }

    /**
     * Product info is requested only after the billing connection succeeds; on disconnect or
     * failure nothing happens, so prices stay unset and subscribe() stays a no-op.
     */
    private void setupBilling() {
        IapManager.INSTANCE.connect(new IapManager.ConnectSuccessListener() {
            @Override
            public void onSuccess() {
                retrieveProductInfo();
            }

            @Override
            public void onDisconnect() {
            }

            @Override
            public void onFailed() {
            }
        });
    }

    private void setupCategory() {
        // A null category leaves the views empty and skips billing setup.
        mCategory = CategoryGroups.getWithCategoryId(mCategoryId).category;
        if (mCategory == null) return;

        ImageView backgroundImageView = findViewById(R.id.background_image_view);
        ImageView categoryImageView = findViewById(R.id.category_image_view);
        TextView categoryTypeTextView = findViewById(R.id.category_type_text_view);
        TextView titleTextView = findViewById(R.id.title_text_view);
        TextView highScoreTextView = findViewById(R.id.high_score_text_view);

        TextView descriptionTextView = findViewById(R.id.description_text_view);

        String imageUrlString = mCategory.getImageUrlString("image_320x320");
        GlideApp.with(this).load(imageUrlString).into(categoryImageView);
        GlideApp.with(this).load(imageUrlString).override(50, 50).into(backgroundImageView);

        try {
            // A name such as "Quiz:Movies" shows "Quiz" as the type and "Movies" as the title. A
            // name without a colon throws on index 1 and falls back to the whole name as title;
            // with "A:B:C" only "B" becomes the title.
            String[] nameComponents = mCategory.name.split(":");

            categoryTypeTextView.setText(nameComponents[0]);
            titleTextView.setText(nameComponents[1]);
        } catch (Exception ignored) {
            categoryTypeTextView.setText("");
            titleTextView.setText(mCategory.name);
        }

        // The high score comes from the first stored CategoryResult row for this id, or 0 when
        // there is none.
        List<CategoryResult> results = CategoryResult.find(CategoryResult.class, "category_id=?", String.valueOf(mCategory.id));
        int highScore = (results.size() > 0 ? results.get(0).highScore : 0);
        highScoreTextView.setText(getString(R.string.category_high_score, highScore));

        descriptionTextView.setText(mCategory.description);

        mPlayButton.setOnClickListener(didClickPlayButton);
        mSubscribeLayout.setOnClickListener(didClickSubscribeButton);

        // Duration
        int selection;
        // The reverse of the spinner mapping: 60 selects index 0, 120 index 1, anything else index
        // 2. The count check avoids selecting an index the adapter does not have.
        switch (mCategory.gameDuration) {
            case 60:
                selection = 0;
                break;
            case 120:
                selection = 1;
                break;
            default:
                selection = 2;
                break;
        }
        if (mDurationSpinner.getAdapter().getCount() > selection) {
            mDurationSpinner.setSelection(selection);
        }

        // Billing
        setupBilling();
        toggleLockedCategory();
    }

    private void subscribe() {
        // Returns silently until the subscription price lookup has stored its details.
        if (mSubscriptionSkuDetails == null) return;

        toggleActivityIndicator(true);
        IapManager.INSTANCE.startIap(this, true, CategoryGroups.getSubscriptionProductIds().get(Config.USER_SUBSCRIPTION_INDEX));
    }

    private void toggleActivityIndicator(boolean isVisible) {
        if (isVisible) {
            mActivityIndicatorView.show();
        } else {
            mActivityIndicatorView.hide();
        }
    }

    /**
     * Called after setup and after each purchase. A locked category shows the subscription block,
     * the price and the buy label; an unlocked one hides both and shows the play label.
     */
    private void toggleLockedCategory() {
        if (mCategory == null) return;

        mSubscriptionLinearLayout.setVisibility(mCategory.isLocked() ? View.VISIBLE : View.GONE);
        mPriceTextView.setVisibility(mCategory.isLocked() ? View.VISIBLE : View.GONE);
        if (mCategory.isLocked()) {
            mPlayButton.setText(R.string.category_buy);
            mPlayButton.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            mPlayButton.setText(R.string.category_play);
            mPlayButton.setGravity(Gravity.CENTER);
        }
    }

    private final View.OnClickListener didClickPlayButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mCategory == null) return;

            // The same button buys while locked and plays once unlocked.
            if (mCategory.isLocked()) {
                purchase();
            } else {
                play();
            }
        }
    };

    private final View.OnClickListener didClickSubscribeButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only reveals the popup; subscribing starts from onSubscriptionPopupSubscribe.
            mSubscriptionPopupFrameLayout.setVisibility(View.VISIBLE);
        }
    };
}
