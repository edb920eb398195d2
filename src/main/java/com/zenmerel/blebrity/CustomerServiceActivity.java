/*
 * Shows a support screen that displays the user's UUID, read from the app's private shared
 * preferences.
 */
package com.zenmerel.blebrity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class CustomerServiceActivity extends AppCompatActivity {

    private TextView uuidTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_service_activity);

        uuidTextView = findViewById(R.id.uuidTextView);

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.key_preferences), Context.MODE_PRIVATE);
        // A missing UUID key reads as an empty string, so the label shows only the prefix.
        uuidTextView.setText("UUID: " + sharedPref.getString(getString(R.string.key_user_uuid), ""));
    }
}
