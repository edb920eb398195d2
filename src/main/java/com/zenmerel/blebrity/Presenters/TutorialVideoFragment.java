/*
 * Plays a video bundled in the app's resources on a silent loop inside a dialog that cannot be
 * cancelled. Once the user taps the close image, it records in shared preferences that the
 * tutorial was seen. The player is built and started in onViewCreated and released in onDestroy.
 */
package com.zenmerel.blebrity.Presenters;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.zenmerel.blebrity.R;

public class TutorialVideoFragment extends DialogFragment {

    private SimpleExoPlayer simpleExoPlayer;
    private PlayerView exoPlayerView;
    private ImageView closeImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tutorial_video_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        closeImageView = view.findViewById(R.id.closeImageView);
        exoPlayerView = view.findViewById(R.id.exoPlayerView);

        // Video
        simpleExoPlayer = new SimpleExoPlayer.Builder(getContext()).build();
        simpleExoPlayer.setPlayWhenReady(true);
        // Loops until the dialog goes away, and the player view's controls are hidden.
        simpleExoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
        exoPlayerView.setPlayer(simpleExoPlayer);
        exoPlayerView.setUseController(false);

        // The android.resource URI addresses media packaged inside this app, identified by package
        // name and numeric resource id.
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse("android.resource://" + getContext().getPackageName() + "/2131820547"));
        simpleExoPlayer.setMediaItem(mediaItem);
        simpleExoPlayer.prepare();
        simpleExoPlayer.play();

        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sharedPref = getContext().getSharedPreferences(getString(R.string.key_preferences), Context.MODE_PRIVATE);
                // The first-run flag is written only on this tap, and apply stores it
                // asynchronously.
                sharedPref.edit().putBoolean(getContext().getString(R.string.key_first_run_tutorial), true).apply();
                getDialog().dismiss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog exists by onStart. Making it non-cancelable stops back presses and outside
        // taps from dismissing it, which leaves the close image as the only exit in this class.
        getDialog().setCancelable(false);
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player's decoders and other resources once the fragment is destroyed.
        simpleExoPlayer.release();
    }
}
