package com.zenmerel.blebrity.Presenters;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenmerel.blebrity.CustomerServiceActivity;
import com.zenmerel.blebrity.DebugActivity;
import com.zenmerel.blebrity.Models.Utils;
import com.zenmerel.blebrity.R;

/**
 * Legal Activity shows a link to the terms of service, privacy policy and two debugging views.
 * Clicking the logo image view 5 times, opens the customer service view.
 * Clicking the version text view 5 times, opens the debug view.
 */
public class LegalActivity extends AppCompatActivity {
    /**
     * The number of times the version text view is clicked.
     */
    private int debugViewClickCount;

    /**
     * The number of times the logo image view is clicked.
     */
    private int customerServiceClickCount;

    /**
     * Both link URLs come from string resources, so they can vary by locale or build variant
     * without changing this code.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.legal_activity);

        ImageView logoImageView = findViewById(R.id.logo_image_view);
        TextView termsUrlTextView = findViewById(R.id.terms_url_text_view);
        TextView privacyUrlTextView = findViewById(R.id.privacy_url_text_view);
        TextView versionTextView = findViewById(R.id.version_text_view);

        // Reset the various click counters.
        debugViewClickCount = 0;
        // The counters live only in memory, so recreating the activity, for example on rotation,
        // restarts both counts from zero.
        customerServiceClickCount = 0;

        // Display app version.
        versionTextView.setText(Utils.getVersion());

        // Hidden menu to open the customer service view.
        logoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customerServiceClickCount += 1;
                // There is no time window, so any five taps while the screen stays open trigger
                // this. Resetting after the launch makes every fifth tap open it again.
                if (customerServiceClickCount == 5) {
                    Intent intent = new Intent();
                    intent.setClass(LegalActivity.this, CustomerServiceActivity.class);
                    startActivity(intent);
                    customerServiceClickCount = 0;
                }
            }
        });

        // Open terms of service link.
        termsUrlTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl(getString(R.string.legal_terms_url));
            }
        });

        // Open privacy policy link.
        privacyUrlTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl(getString(R.string.legal_privacy_url));
            }
        });

        // Hidden menu to open the debug view.
        versionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                debugViewClickCount += 1;
                // Same rule as the logo counter: every fifth tap opens the view, then the count
                // starts over.
                if (debugViewClickCount == 5) {
                    Intent intent = new Intent();
                    intent.setClass(LegalActivity.this, DebugActivity.class);
                    startActivity(intent);
                    debugViewClickCount = 0;
                }
            }
        });
    }

    /**
     * Open a URL in an external web browser.
     *
     * @param url The URL being opened.
     */
    private void openUrl(String url) {
        // ACTION_VIEW lets the system pick the app that handles the URL's scheme, usually a web
        // browser.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }
}
