/*
 * Debug screen that lists the stored subscription products with their expiry times, the current
 * subscription state and the push token, plus buttons that change subscription-related settings.
 * Each toggle writes the negated static Config flag to shared preferences, reads it back into
 * Config, and then calls updateDebugButtons so the labels and visibility match the new state. The
 * index button cycles the stored A/B subscription index the same way. Tapping the token label
 * copies the token to the clipboard.
 */
package com.zenmerel.blebrity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zenmerel.blebrity.Models.Categories;
import com.zenmerel.blebrity.Models.CategoryGroups;
import com.zenmerel.blebrity.Models.Config;
import com.zenmerel.blebrity.Models.ProductSubscription;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DebugActivity extends AppCompatActivity {

    private TextView subscriptionProductsTextView;
    private TextView isCurrentlySubscribedTextView;
    private TextView fcmTokenTextView;
    private Button environmentButton;
    private Button enableUsingDebugSubscriptionButton;
    private Button manualSetSubscriptionStatusButton;
    private Button subscriptionIndexButton;

    /**
     * Stays null until the token task succeeds, so a tap on the token label before then copies
     * null.
     */
    private String fcmToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_activity);

        subscriptionProductsTextView = findViewById(R.id.subscriptionProductsTextView);
        isCurrentlySubscribedTextView = findViewById(R.id.isCurrentlySubscribedTextView);
        fcmTokenTextView = findViewById(R.id.fcmTokenTextView);
        environmentButton = findViewById(R.id.environmentButton);
        enableUsingDebugSubscriptionButton = findViewById(R.id.enableUsingDebugSubscriptionButton);
        manualSetSubscriptionStatusButton = findViewById(R.id.manualSetSubscriptionStatusButton);
        subscriptionIndexButton = findViewById(R.id.subscriptionIndexButton);

        String subProdText = "Subscription Products: ";

        // Runs one query per configured product id and gathers every stored row that matches it
        // into a single label.
        for (int i = 0; i < CategoryGroups.getSubscriptionProductIds().size(); i++) {
            List<ProductSubscription> products = ProductSubscription.find(ProductSubscription.class, "product_id=?", (String) CategoryGroups.getSubscriptionProductIds().get(i));
            if (products.size() > 0) {
                for (int j = 0; j < products.size(); j++) {
                    // expirationDts is stored in seconds since the epoch and shown in the
                    // device's default time zone.
                    Format formatter = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
                    // The stored value is in seconds, while Date takes milliseconds. The long
                    // literal keeps the multiplication in long arithmetic; for example, 1700000000
                    // s becomes 1700000000000 ms.
                    Date date = new Date(products.get(j).expirationDts * 1000L);
                    subProdText += products.get(j).productId + " " + formatter.format(date) + "\n";
                }
            }
        }
        subscriptionProductsTextView.setText(subProdText);
        isCurrentlySubscribedTextView.setText("Is Currently Subscribed: " + Categories.isUnlimitedPlaySubscribed());

        // Sets the initial button labels and visibility from the current Config values before any
        // button is pressed.
        updateDebugButtons();

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // A failed token fetch leaves the token label at its layout text and
                        // fcmToken unchanged.
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new FCM registration token
                        fcmToken = task.getResult();
                        fcmTokenTextView.setText("FCM Token: " + fcmToken);
                    }
                });

        fcmTokenTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", fcmToken);
                clipboard.setPrimaryClip(clip);
            }
        });

        environmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEnvironment();
            }
        });

        enableUsingDebugSubscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setIsUsingDebugSubscription();
            }
        });

        manualSetSubscriptionStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setManualSubscriptionStatus();
            }
        });

        subscriptionIndexButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads through the application context with the same preferences file name, so it
                // sees the same values the toggle methods write.
                SharedPreferences sharedPref = MainApplication.getContext().getSharedPreferences(MainApplication.getContext().getString(R.string.key_preferences), Context.MODE_PRIVATE);
                int subscriptionIndex = sharedPref.getInt(MainApplication.getContext().getString(R.string.key_subscription_index), -1);

                // Cycles the index through -1, 0, …, last, and then back to -1. With three product
                // ids the sequence is -1, 0, 1, 2, -1, where -1 means no fixed index. A stored
                // index larger than the last position matches neither of the first two branches
                // and is left as it is.
                if (subscriptionIndex < CategoryGroups.getSubscriptionProductIds().size() - 1) {
                    subscriptionIndex++;
                } else if (subscriptionIndex == CategoryGroups.getSubscriptionProductIds().size() - 1) {
                    subscriptionIndex = -1;
                } else {
                    if (subscriptionIndex == -1) {
                        subscriptionIndex = 0;
                    }
                }

                // Persists the new index so it survives restarts.
                MainApplication.getContext().getSharedPreferences(MainApplication.getContext().getString(R.string.key_preferences), Context.MODE_PRIVATE).edit().putInt(getString(R.string.key_subscription_index), subscriptionIndex).apply();
                // Updating the static field lets the rest of the app use the new index without
                // reading preferences again.
                Config.USER_SUBSCRIPTION_INDEX = subscriptionIndex;
                updateDebugButtons();
            }
        });
    }

    private void setEnvironment() {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.key_preferences), Context.MODE_PRIVATE);
        // Writes the opposite of the current in-memory flag, so each tap flips the environment.
        sharedPref.edit().putBoolean(getString(R.string.key_environment), !Config.IS_DEV).apply();
        // apply() updates the in-memory preferences at once, so this read returns the value just
        // written. The default of false is used only if the key is absent.
        Config.IS_DEV = MainApplication.getContext().getSharedPreferences(MainApplication.getContext().getString(R.string.key_preferences), Context.MODE_PRIVATE).getBoolean(MainApplication.getContext().getString(R.string.key_environment), false);
        updateDebugButtons();
    }

    private void setIsUsingDebugSubscription() {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.key_preferences), Context.MODE_PRIVATE);
        // Same toggle, write and read-back pattern as setEnvironment, applied to the
        // debug-subscription switch.
        sharedPref.edit().putBoolean(getString(R.string.key_is_using_debug_subscription), !Config.IS_USING_DEBUG_SUBSCRIPTION).apply();
        Config.IS_USING_DEBUG_SUBSCRIPTION = MainApplication.getContext().getSharedPreferences(MainApplication.getContext().getString(R.string.key_preferences), Context.MODE_PRIVATE).getBoolean(MainApplication.getContext().getString(R.string.key_is_using_debug_subscription), false);
        updateDebugButtons();
    }

    private void setManualSubscriptionStatus() {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.key_preferences), Context.MODE_PRIVATE);
        // Flips the stored debug subscription status in the same way. This button is only visible
        // while both the dev and debug-subscription flags are on.
        sharedPref.edit().putBoolean(getString(R.string.key_is_debug_subscription_subscribed), !Config.IS_DEBUG_SUBSCRIPTION_SUBSCRIBED).apply();
        Config.IS_DEBUG_SUBSCRIPTION_SUBSCRIBED = MainApplication.getContext().getSharedPreferences(MainApplication.getContext().getString(R.string.key_preferences), Context.MODE_PRIVATE).getBoolean(MainApplication.getContext().getString(R.string.key_is_debug_subscription_subscribed), false);
        updateDebugButtons();
    }

    private void updateDebugButtons() {

        // The debug-subscription button appears only in dev. The manual status button also
        // requires that flag, so in production both stay hidden whatever their stored values are.
        if (Config.IS_DEV) {
            enableUsingDebugSubscriptionButton.setVisibility(View.VISIBLE);

            if (Config.IS_USING_DEBUG_SUBSCRIPTION) {
                manualSetSubscriptionStatusButton.setVisibility(View.VISIBLE);
            } else {
                manualSetSubscriptionStatusButton.setVisibility(View.GONE);
            }
        } else {
            enableUsingDebugSubscriptionButton.setVisibility(View.GONE);
            manualSetSubscriptionStatusButton.setVisibility(View.GONE);
        }

        // A true IS_DEV flag is labelled QA, and false is labelled PRODUCTION.
        environmentButton.setText("ENVIRONMENT: " + (!Config.IS_DEV ? "PRODUCTION" : "QA"));
        enableUsingDebugSubscriptionButton.setText("Using Debug Subscription: " + (!Config.IS_USING_DEBUG_SUBSCRIPTION ? "NO" : "YES"));
        manualSetSubscriptionStatusButton.setText("Debug Subscription Status: " + (!Config.IS_DEBUG_SUBSCRIPTION_SUBSCRIBED ? "NOT SUBSCRIBED" : "SUBSCRIBED"));
        // An index of -1 is shown as a reset instead of a number.
        subscriptionIndexButton.setText("Subscription A/B Test Index: " + (Config.USER_SUBSCRIPTION_INDEX == -1 ? "RESET FOR RANDOM" : Config.USER_SUBSCRIPTION_INDEX));
    }
}
