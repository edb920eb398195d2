/*
 * Activity whose only work is setting the how_to_play_activity layout as its content; its onPause
 * just calls the superclass.
 */
package com.zenmerel.blebrity.Presenters;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zenmerel.blebrity.R;

public class HowToPlayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.how_to_play_activity);
    }
    public void onPause(){
        super.onPause();
    }
}
