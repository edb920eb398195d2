/*
 * Shows the end-of-round results screen: the correct-answer count, a list of results, a promo
 * chosen for the player's subscription state, a subscribe banner, background music and an optional
 * replay of the recorded round. onCreate runs the setup methods in order and then picks the middle
 * promo. setupScores reads the round from Game and stores, logs and counts it only on a first
 * launch. The path read by setupVideo stays in mVideoPath so onDestroy can delete the file, and
 * mMediaPlayer is shared by the audio methods, which release the old player before making a new
 * one. Every exit to the home screen calls Game.destroy before starting MainActivity.
 */
package com.zenmerel.blebrity.Presenters;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenmerel.blebrity.MainActivity;
import com.zenmerel.blebrity.Models.Categories;
import com.zenmerel.blebrity.Models.Category;
import com.zenmerel.blebrity.Models.CategoryGroups;
import com.zenmerel.blebrity.Models.CategoryResult;
import com.zenmerel.blebrity.Models.Game;
import com.zenmerel.blebrity.Models.GameResult;
import com.zenmerel.blebrity.Models.PromoGroups;
import com.zenmerel.blebrity.Models.Utils;
import com.zenmerel.blebrity.R;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class ResultsActivity extends AppCompatActivity
{
    /**
     * Path of the recording from the "video_path" extra. It is null when absent; setupVideo sets
     * it and destroyVideo deletes the file it names.
     */
    private String          mVideoPath;
    /**
     * Player for the results track: created in setupAudio, paused in onPause and released in
     * destroyAudio, which leaves the field pointing at the released player.
     */
    private MediaPlayer     mMediaPlayer;
    private SharedPreferences   mSharedPreferences;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Index of the chosen middle promo within the list that matches the subscription state seen in
     * onCreate; the promo click reads the item back from that same list.
     */
    private int                 middlePromoDisplayIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.results_activity);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // A null savedInstanceState marks a first launch, so the round is saved and counted once
        // rather than again after rotation.
        setupScores(savedInstanceState == null);
        setupButtons();
        setupRecyclerView();
        // setupAudio starts the track here, and onResume calls it again right after, releasing
        // this player and creating a new one.
        setupAudio();
        setupVideo();

        ImageView middlePromoImageView = findViewById(R.id.promo_image_view);

        // Default is the last non-subscriber promo. The loop below never tests that item, so it is
        // the fallback when nothing earlier matches. With 4 items the default is 3 and items 0..2
        // are checked. Without that group the promo is hidden below.
        middlePromoDisplayIndex = (null == CategoryGroups.getPromoGroups().gameEndPromoNonSubscriber ? 0 : CategoryGroups.getPromoGroups().gameEndPromoNonSubscriber.items.size() - 1);
        // The list the promo is picked from here is the list its tap reads.
        final boolean isSubscribed = Categories.isUnlimitedPlaySubscribed();

        // Subscribers always get the first subscriber promo; no lock checks apply to them.
        if (isSubscribed)
        {
            if (null == CategoryGroups.getPromoGroups().gameEndPromoSubscriber || CategoryGroups.getPromoGroups().gameEndPromoSubscriber.items.isEmpty())
            {
                middlePromoImageView.setVisibility(View.GONE);
            }
            else
            {
                middlePromoDisplayIndex = 0;
                GlideApp.with(middlePromoImageView).load(CategoryGroups.getPromoGroups().gameEndPromoSubscriber.items.get(middlePromoDisplayIndex).imageDisplayUrl).into(middlePromoImageView);
            }

        }
        else
            {
                // A missing or empty list hides the promo. For an empty list the default index is
                // -1, but the view is hidden before any image is loaded with it.
                if (null == CategoryGroups.getPromoGroups().gameEndPromoNonSubscriber || CategoryGroups.getPromoGroups().gameEndPromoNonSubscriber.items.isEmpty()){
                    middlePromoImageView.setVisibility(View.GONE);
                }
                else
                    {
                        // Pick the first promo that is still relevant to a non-subscriber; the last one is the fallback
                        for (int i = 0; i < CategoryGroups.getPromoGroups().gameEndPromoNonSubscriber.items.size() - 1; i++)
                        {
                            // Example: items [category already unlocked, collection with one
                            // locked category, promo, subscription] give index 1, since the first
                            // is skipped and the second matches. Items whose type is none of the
                            // four named are skipped.
                            PromoGroups.HomePromo.Items item = CategoryGroups.getPromoGroups().gameEndPromoNonSubscriber.items.get(i);

                            // A category promo counts only when that category is known and still
                            // locked; an unknown or unlocked category falls through to the next
                            // item.
                            if (item.objectType.equals("category"))
                            {
                                if (null != CategoryGroups.getWithCategoryId(item.category.categoryId))
                                {
                                    if (CategoryGroups.getWithCategoryId(item.category.categoryId).category.isLocked())
                                    {
                                        middlePromoDisplayIndex = i;
                                        break;
                                    }
                                }
                            }
                            else if (item.objectType.equals("collection")){

                                // Any locked category marks the collection, and the inner loop
                                // runs to the end even after a match. A lookup that throws, for
                                // example on a null entry, sets the flag back to false and
                                // overrides an earlier match.
                                boolean isCollectionLocked = false;

                                for (int j = 0; j < item.collection.categories.size(); j++){
                                    try{
                                        if (null != CategoryGroups.getWithCategoryId(item.collection.categories.get(j).categoryId))
                                        {
                                            if (CategoryGroups.getWithCategoryId(item.collection.categories.get(j).categoryId).category.isLocked())
                                            {
                                                isCollectionLocked = true;
                                            }
                                        }
                                    } catch (Exception e){
                                        isCollectionLocked = false;
                                    }
                                }

                                if (isCollectionLocked){
                                    middlePromoDisplayIndex = i;
                                    break;
                                }
                            }
                            else if (item.objectType.equals("subscription"))
                            {
                                // Subscription and plain promo items need no lock check, so the
                                // first such item reached wins.
                                middlePromoDisplayIndex = i;
                                break;
                            }
                            else if (item.objectType.equals("promo"))
                            {
                                middlePromoDisplayIndex = i;
                                break;
                            }

                        }


                        // If no earlier item matched, this loads the last item, the default index.
                        GlideApp.with(middlePromoImageView).load(CategoryGroups.getPromoGroups().gameEndPromoNonSubscriber.items.get(middlePromoDisplayIndex).imageDisplayUrl).into(middlePromoImageView);

                    }


            }


        // The click reuses the index chosen above, in the list it was chosen from.
        middlePromoImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Game state is cleared, the home screen is requested, then the chosen item goes
                // to MainActivity.mainActivityListener. startActivity only queues the launch, so
                // that static listener must already be set.
                Game.destroy();
                startActivity(new Intent(ResultsActivity.this, MainActivity.class));
                if (isSubscribed)
                {
                    MainActivity.mainActivityListener.onPromoClicked(CategoryGroups.getPromoGroups().gameEndPromoSubscriber.items.get(middlePromoDisplayIndex));
                }
                else
                {
                    MainActivity.mainActivityListener.onPromoClicked(CategoryGroups.getPromoGroups().gameEndPromoNonSubscriber.items.get(middlePromoDisplayIndex));
                }
            }
        });



        ImageView subscribeBannerImageView = findViewById(R.id.subscribe_banner_image_view);
        // The banner loads the first home banner item only when that group has items. Visibility
        // below depends only on the subscription, so a non-subscriber sees the view even when no
        // image was loaded.
        if (CategoryGroups.getPromoGroups().homeBanner != null && !CategoryGroups.getPromoGroups().homeBanner.items.isEmpty())
        {
            GlideApp.with(subscribeBannerImageView).load(CategoryGroups.getPromoGroups().homeBanner.items.get(0).imageDisplayUrl).into(subscribeBannerImageView);
        }
        subscribeBannerImageView.setVisibility(Categories.isUnlimitedPlaySubscribed() ? View.GONE : View.VISIBLE);

        subscribeBannerImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Game.destroy();
                startActivity(new Intent(ResultsActivity.this, MainActivity.class));
                // Same exit path as the promo, but it reports a subscribe tap to MainActivity's
                // listener instead of a promo.
                MainActivity.mainActivityListener.onSubscribeClicked();

            }
        });

    }

    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            if (mMediaPlayer != null)
            {
                // The player is only paused here. onResume replaces it with a fresh one, so the
                // track restarts from the beginning.
                if (mMediaPlayer.isPlaying())
                {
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
        // Recreates the player on every resume, including the first one right after onCreate.
        setupAudio();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The recording is deleted only when this screen is destroyed for good, not when it is
        // recreated. It must outlive VideoActivity, which is opened with the same path.
        destroyAudio();
        if (!isChangingConfigurations())
        {
            destroyVideo();
        }
    }

    /**
     * Errors are printed and ignored so onDestroy still goes on to the video cleanup.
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
        // A null or empty path and a file that is already gone are skipped. The boolean from
        // delete is not checked, and the log line is written either way.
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
     * Stops and releases any current player, then creates and starts one for R.raw.results. If
     * create returns null, start throws, the catch prints it, and mMediaPlayer stays null.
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



    /**
     * Main menu leaves the round for the home screen. Replay stores true under key_replay_category
     * and finishes without clearing Game, which shows the screen below.
     */
    private void setupButtons()
    {
        Button mainMenuButton = findViewById(R.id.main_menu_button);
        Button replayButton = findViewById(R.id.replay_button);


        mainMenuButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clears game state and brings the running home screen back to the front
                // (singleTask), closing the screens above it.
                Game.destroy();
                startActivity(new Intent(ResultsActivity.this, MainActivity.class));
            }
        });


        replayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.key_preferences), MODE_PRIVATE).edit();
                // apply saves asynchronously, and finish does not wait for the write.
                editor.putBoolean(getString(R.string.key_replay_category), true);
                editor.apply();
                finish();
            }
        });
    }



    /**
     * The adapter is built without arguments, so the rows it shows come from the adapter itself.
     * Calling notifyDataSetChanged right after setAdapter only asks for the same data to be
     * redrawn.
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
     * Counts the correct answers in Game.getResults and shows the count. On a first launch with a
     * category, it also stores the count per category, logs two analytics events and updates the
     * preference counters.
     */
    private void setupScores(boolean isNewScreen)
    {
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

        // Each result becomes "id:correct:duration": id 5, correct, duration 1200 gives
        // "5:1:1200". With three results of which two are correct, the screen shows "2".
        scoreTextView.setText(String.valueOf(correctCount));
        Category category = Game.getCategory();

        // Without a category, or on a recreated screen (the round is already stored), only the
        // score text is set. Nothing is stored, no event is sent and the games-played counter is
        // not incremented.
        if (category == null || !isNewScreen)
        {
            return;
        }
        // Save last score and best score
        List<CategoryResult> categoryResults = CategoryResult.find(CategoryResult.class, "category_id=?", String.valueOf(category.id));

        // Only the first stored row for the category is used. Example: stored high score 7 and a
        // round of 5 save score 5 and keep 7; a round of 9 sets both to 9.
        if (categoryResults.size() > 0)
        {
            CategoryResult categoryResult = categoryResults.get(0);
            categoryResult.score = correctCount;
            if (categoryResult.highScore < correctCount)
            {
                categoryResult.highScore = correctCount;
            }
            categoryResult.save();
        }
        else
        {
            // On the first round for this category, the count is passed as both constructor
            // values.
            new CategoryResult(category.id, correctCount, correctCount).save();
        }

        // The custom event gets the per-result data array. The Firebase event below carries the
        // same id, score and total but not the array.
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

        // Alongside the incremented counter, stores the last correct count and the number of
        // results under their keys.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(getString(R.string.key_games_played), gamesPlayed + 1);
        editor.putInt(getString(R.string.key_last_correct_score), correctCount);
        editor.putInt(getString(R.string.key_last_results_total), Game.getResults().size());
        editor.apply();

    }


    /**
     * With extras, mVideoPath is read from "video_path", and the button opens VideoActivity with
     * that path. Extras without that key leave the button visible but with no click handler; no
     * extras at all hide it.
     */
    private void setupVideo()
    {
        Button watchReplayButton = findViewById(R.id.watch_replay_button);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            mVideoPath = bundle.getString("video_path");
            if (mVideoPath != null)
            {
                watchReplayButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent videoActivity = new Intent(ResultsActivity.this, VideoActivity.class);
                        videoActivity.putExtra("video_path", mVideoPath);
                        startActivity(videoActivity);
                    }
                });
            }
        }
        else
        {
            watchReplayButton.setVisibility(View.GONE);
        }
    }


}
