package com.zenmerel.blebrity.Presenters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenmerel.blebrity.Models.PromoGroups;
import com.zenmerel.blebrity.R;

public class PromoPopupFragment extends DialogFragment {
    public static final String PARAM_HOME_PROMO = "PARAM_HOME_PROMO";
    public static final String PARAM_HOME_PROMO_ITEM = "PARAM_HOME_PROMO_ITEM";

    /**
     * Image view to display the promo image.
     */
    private ImageView imageView;

    /**
     * Close image view.
     */
    private ImageView closeImageView;

    /**
     * Home promo object.
     */
    private PromoGroups.HomePromo homePromo;

    /**
     * The PromoGroups HomePromo item.
     */
    private PromoGroups.HomePromo.Items homePromoItem;

    /**
     * Shown promo popup fragment listener.
     */
    private PromoPopupFragmentListener promoPopupFragmentListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.promo_popup_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageView = view.findViewById(R.id.imageView);
        closeImageView = view.findViewById(R.id.closeImageView);

        // Retrieve the home promo object.
        this.homePromo = (PromoGroups.HomePromo) getArguments().getSerializable(PARAM_HOME_PROMO);
        // Both arguments are required, and the item's fields are read directly.
        this.homePromoItem = (PromoGroups.HomePromo.Items) getArguments().getSerializable(PARAM_HOME_PROMO_ITEM);

        final String defaultImageDisplayUrl = homePromoItem.imageDisplayUrl;
        // The promo's own image wins only when a promo is attached and its imageUrl is non-empty.
        // Otherwise the item's display image is used.
        final String imageDisplayUrl = (
                homePromoItem.promo != null && !homePromoItem.promo.imageUrl.isEmpty()
        ) ? homePromoItem.promo.imageUrl : defaultImageDisplayUrl;

        GlideApp
                .with(imageView)
                .load(imageDisplayUrl)
                .into(imageView);

        // Set the image view listener.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A popup restored with its recreated screen has no listener; it only closes.
                if (promoPopupFragmentListener != null) {
                    promoPopupFragmentListener.onImageViewClick(homePromoItem);
                }
                getDialog().dismiss();
            }
        });

        // Hide the popup.
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (promoPopupFragmentListener != null) {
                    promoPopupFragmentListener.onPromoPopupClosed(homePromo, homePromoItem);
                }
                getDialog().dismiss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog is not cancelable, so back and outside taps do nothing. Only the two image
        // views close it, and each notifies the listener first.
        getDialog().setCancelable(false);
        // Set after super.onStart(), once the dialog window exists: full width, with the height
        // wrapping the content.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // ignore
        }
    }

    /**
     * Set before the user can tap either view; both click handlers call the listener when it is
     * set.
     */
    public void setPromoPopupFragmentListener(PromoPopupFragmentListener promoPopupFragmentListener) {
        this.promoPopupFragmentListener = promoPopupFragmentListener;
    }

    /**
     * Promo popup fragment listener.
     */
    public interface PromoPopupFragmentListener {
        /**
         * When the promo popup image view is clicked.
         *
         * @param homePromoItem The PromoGroups HomePromo Items model object.
         */
        void onImageViewClick(PromoGroups.HomePromo.Items homePromoItem);

        /**
         * When the promo popup close image view is clicked.
         *
         * @param homePromo     The PromoGroups HomePromo model object.
         * @param homePromoItem The PromoGroups HomePromo Items model object.
         */
        void onPromoPopupClosed(PromoGroups.HomePromo homePromo, PromoGroups.HomePromo.Items homePromoItem);
    }
}
