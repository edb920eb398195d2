/*
 * Shows a subscription popup and hands every user choice to its host activity through a static
 * callback that onAttach fills by casting the host. The terms and privacy buttons open their URL
 * strings in whatever app handles ACTION_VIEW, the subscribe button calls
 * onSubscriptionPopupSubscribe, and taps on the root view or the inner linear layout call
 * onSubscriptionPopupClose. The host drives the busy state through toggleSubscribeButton, and each
 * onResume loads the first promo item's image into the background view.
 */
package com.zenmerel.blebrity.Presenters;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenmerel.blebrity.Models.CategoryGroups;
import com.zenmerel.blebrity.R;
import com.wang.avi.AVLoadingIndicatorView;

public class SubscriptionPopupFragment extends Fragment {

    /**
     * This field is static, so it holds the most recently attached host and every instance of this
     * fragment shares it; it is cleared when that host closes.
     */
    public static SubscriptionPopupInterface mSubscriptionPopupInterface;

    private Button mSubscribeButton;
    private AVLoadingIndicatorView mActivityIndicatorView;
    private ImageView subscriptionBackgroundImageView;

    /**
     * The host activity must implement this: onAttach casts its context to it, so a host that does
     * not throws ClassCastException on attach.
     */
    public interface SubscriptionPopupInterface {
        void onSubscriptionPopupClose();
        void onSubscriptionPopupSubscribe();
    }

    public static SubscriptionPopupFragment newInstance() {
        return new SubscriptionPopupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.subscription_popup_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These view fields stay null until this runs, so a call to toggleSubscribeButton before
        // then would throw and setBackgroundImage would skip loading.
        mSubscribeButton = view.findViewById(R.id.subscribe_button);
        mActivityIndicatorView = view.findViewById(R.id.activity_indicator_view);
        subscriptionBackgroundImageView = view.findViewById(R.id.subscriptionBackgroundImageView);
        LinearLayout subscriptionPopupLinearLayout = view.findViewById(R.id.subscription_popup_linear_layout);

        Button termsButton = view.findViewById(R.id.terms_button);
        Button privacyButton = view.findViewById(R.id.privacy_button);
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(getString(R.string.legal_terms_url));
            }
        });
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(getString(R.string.legal_privacy_url));
            }
        });

        mSubscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the static callback at click time, so the call reaches whichever host
                // attached last.
                mSubscriptionPopupInterface.onSubscriptionPopupSubscribe();
            }
        });

        // A tap on the root view that no child consumes closes the popup.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSubscriptionPopupInterface.onSubscriptionPopupClose();
            }
        });

        // Taps on the inner layout's own area also close the popup.
        subscriptionPopupLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSubscriptionPopupInterface.onSubscriptionPopupClose();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mSubscriptionPopupInterface = (SubscriptionPopupInterface) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared when its own host closes, so a closed screen is not kept in memory. A fragment
        // that a live host replaces (MainActivity on its return) leaves it to the new one.
        if (!isRemoving() && mSubscriptionPopupInterface == getActivity()) {
            mSubscriptionPopupInterface = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the background follows whatever promo data CategoryGroups holds
        // at that moment.
        setBackgroundImage();
    }

    private void openUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    /**
     * show true means busy: the button is disabled and the spinner is shown, and false reverses
     * both. The Boolean is unboxed, so null throws NullPointerException.
     */
    public void toggleSubscribeButton(Boolean show) {
        if (show) {
            mSubscribeButton.setEnabled(false);
            mActivityIndicatorView.show();
        } else {
            mSubscribeButton.setEnabled(true);
            mActivityIndicatorView.hide();
        }
    }

    public void setBackgroundImage() {
        // Every link from the promo groups down to a non-empty item list is checked, plus the
        // bound image view; if any is missing, nothing is loaded. Only item 0's imageDisplayUrl is
        // used.
        if (CategoryGroups.getPromoGroups() != null && CategoryGroups.getPromoGroups().defaultSubscriptionPopup != null && CategoryGroups.getPromoGroups().defaultSubscriptionPopup.items != null && !CategoryGroups.getPromoGroups().defaultSubscriptionPopup.items.isEmpty() && subscriptionBackgroundImageView != null) {
            GlideApp.with(subscriptionBackgroundImageView).load(CategoryGroups.getPromoGroups().defaultSubscriptionPopup.items.get(0).imageDisplayUrl).into(subscriptionBackgroundImageView);
        }
    }
}
