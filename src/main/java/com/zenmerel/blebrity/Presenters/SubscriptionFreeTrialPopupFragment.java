/*
 * Shows a free-trial subscription popup inflated from its layout and reports taps to the host
 * activity through SubscriptionPopupInterface. onAttach stores the host, cast to that interface,
 * in a static field, so the host must implement it.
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
import android.widget.LinearLayout;

import com.zenmerel.blebrity.R;

public class SubscriptionFreeTrialPopupFragment extends Fragment
{
    /**
     * Static, so it holds the last attached host for all instances and is still set after this
     * fragment goes away.
     */
    public static SubscriptionPopupInterface mSubscriptionPopupInterface;

    public interface SubscriptionPopupInterface
    {
        void onSubscriptionPopupSubscribe();
        void onSubscriptionPopupClose();
    }

    public SubscriptionFreeTrialPopupFragment()
    {
        // Required empty public constructor
    }

    public static SubscriptionFreeTrialPopupFragment newInstance()
    {
        SubscriptionFreeTrialPopupFragment fragment = new SubscriptionFreeTrialPopupFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.subscription_free_trial_popup_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Find views
        LinearLayout subscriptionPopupLinearLayout = view.findViewById(R.id.subscription_popup_linear_layout);

        // Taps on the whole popup and on its inner panel both report a close; no path here calls
        // onSubscriptionPopupSubscribe.
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mSubscriptionPopupInterface.onSubscriptionPopupClose();
            }
        });

        subscriptionPopupLinearLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mSubscriptionPopupInterface.onSubscriptionPopupClose();
            }
        });

    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The cast throws ClassCastException when the host activity does not implement
        // SubscriptionPopupInterface.
        mSubscriptionPopupInterface = (SubscriptionPopupInterface) context;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }


    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }
}
