/*
 * Shows the end-of-round results with the current, previous and best scores, a results list,
 * background music and a thumbnail of the recorded round, without the promo or banner that
 * ResultsActivity has. onCreate runs the setup methods once. setupScores reads the round from Game
 * and, on a first launch, stores it per category, fills the previous and best views, logs events
 * and updates preference counters. mVideoPath, set by setupVideo, names the file onDestroy
 * deletes, and mMediaPlayer is shared by the audio methods.
 */
package com.zenmerel.blebrity.Presenters;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenmerel.blebrity.MainActivity;
import com.zenmerel.blebrity.Models.Category;
import com.zenmerel.blebrity.Models.CategoryResult;
import com.zenmerel.blebrity.Models.Game;
import com.zenmerel.blebrity.Models.GameResult;
import com.zenmerel.blebrity.Models.Utils;
import com.zenmerel.blebrity.R;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class ResultsActivity2 extends AppCompatActivity
{
    /**
     * Recording path from the "video_path" extra. It is null when absent, in which case
     * destroyVideo does nothing.
     */
    private String          mVideoPath;
    /**
     * Results-track player: replaced on each resume and released on destroy, with the field still
     * holding the released player afterwards.
     */
    private MediaPlayer     mMediaPlayer;
    private SharedPreferences   mSharedPreferences;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.results_activity_2);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Only a first launch (no saved state) records the round, so rotation does not save or
        // count it twice.
        setupScores(savedInstanceState == null);
        setupButtons();
        setupRecyclerView();
        setupAudio();
        setupVideo();



    }

    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            if (mMediaPlayer != null)
            {
                if (mMediaPlayer.isPlaying())
                {
                    // The player is only paused; onResume then releases it and starts a new one
                    // from the beginning.
                    mMediaPlayer.pause();
                }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // This also runs right after onCreate, replacing the player created there.
        setupAudio();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Deleting the recording here ties its lifetime to this screen, recreations aside.
        // VideoActivity opens the same path while this screen still exists.
        destroyAudio();
        if (!isChangingConfigurations())
        {
            destroyVideo();
        }
    }

    /**
     * Errors are printed and swallowed so onDestroy continues to the file deletion.
     */
    private void destroyAudio()
    {
        try
        {
            if (mMediaPlayer != null)
            {
                if (mMediaPlayer.isPlaying())
                {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void destroyVideo()
    {
        // A null or empty path and a file that no longer exists are skipped. The result of delete
        // is not checked before logging.
        if (mVideoPath != null && !mVideoPath.isEmpty())
        {
            File videoFile = new File(mVideoPath);

            if (videoFile.exists())
            {
                videoFile.delete();
                Logger.d("Video deleted: " + mVideoPath);
            }

        }
    }

    /**
     * Stops and releases any current player, then creates and starts one for R.raw.results. A null
     * from create makes start throw, and the catch prints it.
     */
    private void setupAudio()
    {
        try
        {
            if (mMediaPlayer != null)
            {
                if (mMediaPlayer.isPlaying())
                {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();

            }

            // Set Audios
            mMediaPlayer = MediaPlayer.create(this, R.raw.results);
            mMediaPlayer.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }



    }



    private void setupButtons()
    {
        Button mainMenuButton = findViewById(R.id.main_menu_button);
        Button replayButton = findViewById(R.id.replay_button);


        mainMenuButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Game.destroy();
                startActivity(new Intent(ResultsActivity2.this, MainActivity.class));
            }
        });


        // Sets key_replay_category to true and finishes without clearing Game, so the screen below
        // is shown again.
        replayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.key_preferences), MODE_PRIVATE).edit();
                editor.putBoolean(getString(R.string.key_replay_category), true);
                editor.apply();
                finish();
            }
        });
    }



    /**
     * The adapter is built without arguments, so its rows come from the adapter itself.
     */
    private void setupRecyclerView()
    {
        RecyclerView gameResultsRecyclerView = findViewById(R.id.game_results_recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        gameResultsRecyclerView.setLayoutManager(layoutManager);
        GameResultsAdapter gameResultsAdapter = new GameResultsAdapter();
        gameResultsRecyclerView.setAdapter(gameResultsAdapter);
        gameResultsAdapter.notifyDataSetChanged();

    }



    /**
     * Like the ResultsActivity version, but it also reads the previously stored score before
     * overwriting it.
     */
    private void setupScores(boolean isNewScreen)
    {
        TextView highScoreTextView = findViewById(R.id.high_score_text_view);
        TextView previousScoreTextView = findViewById(R.id.previous_score_text_view);
        TextView scoreTextView = findViewById(R.id.score_text_view);
        List<String> data = new ArrayList<>();
        int correctCount = 0;

        for (int i = 0; i < Game.getResults().size(); i++)
        {

            GameResult gameResult = Game.getResult(i);

            if (gameResult.isCorrect)
            {
                correctCount++;
            }

            // Used to send
            data.add(
                    String.format
                            (
                                    Locale.US,
                                    "%d:%d:%d", // id, isCorrect, duration
                                    gameResult.id,
                                    gameResult.isCorrect ? 1 : 0,
                                    gameResult.duration
                            )
            );

        }

        // Example: three results with two correct show "2" here, and each data entry reads
        // "id:correct:duration", such as "5:1:1200".
        scoreTextView.setText(String.valueOf(correctCount));
        Category category = Game.getCategory();

        // With no category, no scores are stored, no event is logged and the counter is unchanged.
        // The previous and best score views keep their layout values, or on a recreated screen
        // (the round is already stored) the values they showed before.
        if (category == null || !isNewScreen)
        {
            return;
        }
        // Save last score and best score
        List<CategoryResult> categoryResults = CategoryResult.find(CategoryResult.class, "category_id=?", String.valueOf(category.id));

        // Stays 0 when the category has no stored row, so a first round shows previous 0 and a
        // best equal to the round.
        int previousScore = 0;
        int highScore;
        // Example: a stored score of 4 and best of 6 with a round of 8 show previous 4 and best 8,
        // and save 8 for both. A round of 3 shows previous 4 and best 6, and saves score 3.
        if (categoryResults.size() > 0)
        {
            CategoryResult categoryResult = categoryResults.get(0);
            previousScore = categoryResult.score;
            categoryResult.score = correctCount;
            if (categoryResult.highScore < correctCount)
            {
                categoryResult.highScore = correctCount;
                highScore = correctCount;
            }
            else
            {
                highScore = categoryResult.highScore;
            }
            categoryResult.save();
        }
        else
        {
            new CategoryResult(category.id, correctCount, correctCount).save();
            highScore = correctCount;
        }

        highScoreTextView.setText(String.valueOf(highScore));
        previousScoreTextView.setText(String.valueOf(previousScore));


        // The custom event carries the per-result array; the Firebase event below has only the id,
        // score and total.
        JSONArray dataJSONArray = new JSONArray(data);

        // region Log Event
        HashMap<String, String> params = new HashMap<>();
        params.put("category_id", String.valueOf(category.id)); // Category ID
        params.put("score", String.valueOf(correctCount)); // Correct answers
        params.put("total", String.valueOf(Game.getResults().size())); // Number of results
        params.put("data", dataJSONArray.toString()); // Array of string
        Utils.logEvent("game_results", params);


        Bundle bundle = new Bundle();

        bundle.putString("category_id", String.valueOf(category.id));
        bundle.putString("score", String.valueOf(correctCount));
        bundle.putString("total", String.valueOf(Game.getResults().size())); // Number of results

        mFirebaseAnalytics.logEvent("game_results", bundle);


        // endregion
        mSharedPreferences = getSharedPreferences(getString(R.string.key_preferences), MODE_PRIVATE);
        // Incremented once per round: a recreated screen returns before this point.
        int gamesPlayed = mSharedPreferences.getInt(getString(R.string.key_games_played), 0);

        // Stores the last correct count and the results total along with the incremented games
        // counter.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(getString(R.string.key_games_played), gamesPlayed + 1);
        editor.putInt(getString(R.string.key_last_correct_score), correctCount);
        editor.putInt(getString(R.string.key_last_results_total), Game.getResults().size());
        editor.apply();

    }







    /**
     * The video section is made visible only when the extra names an existing file; its thumbnail
     * is made from that file, and a tap opens VideoActivity with the same path. Otherwise the
     * layout's own visibility stays.
     */
    private void setupVideo()
    {
        LinearLayout videoLinearLayout = findViewById(R.id.video_linear_layout);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            mVideoPath = bundle.getString("video_path");
            if (mVideoPath != null)
            {
                File videoFile = new File(mVideoPath);

                if (videoFile.exists())
                {
                    Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(mVideoPath, MediaStore.Images.Thumbnails.MINI_KIND);
                    ImageView videoImageView = findViewById(R.id.video_image_view);
                    videoImageView.setImageBitmap(videoThumbnail);
                    videoLinearLayout.setVisibility(View.VISIBLE);

                    videoImageView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Intent videoActivity = new Intent(ResultsActivity2.this, VideoActivity.class);
                            videoActivity.putExtra("video_path", mVideoPath);
                            startActivity(videoActivity);
                        }
                    });
                }
            }
        }

    }


}
