/*
 * Runs one round of a tilt-to-answer guessing game. It loads the terms for a category named in the
 * launching intent and waits until the phone is held upright, judged by the accelerometer's z
 * axis. A one-second "get ready" delay and a countdown then call Game.start. During play, a large
 * change in z from the calibrated value marks the term on screen correct (z drops) or wrong (z
 * rises), logs it, plays a sound and scrolls to the next term. Game callbacks drive the UI and
 * hand any recorded video to the results screen, while the flags mIsGameReady, mIsGameStarted,
 * mIsSettingResult and mIsGameClosing gate sensor handling and let the closing logic run at most
 * once.
 */
package com.zenmerel.blebrity.Presenters;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenmerel.blebrity.Models.Categories;
import com.zenmerel.blebrity.Models.Category;
import com.zenmerel.blebrity.Models.CategoryGroups;
import com.zenmerel.blebrity.Models.CategoryTerm;
import com.zenmerel.blebrity.Models.CategoryTerms;
import com.zenmerel.blebrity.Models.Game;
import com.zenmerel.blebrity.Models.GameResult;
import com.zenmerel.blebrity.Models.GameSettings;
import com.zenmerel.blebrity.Models.Utils;
import com.zenmerel.blebrity.NetworkStateChangeReceiver;
import com.zenmerel.blebrity.R;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class GameActivity extends AppCompatActivity implements SensorEventListener, PermissionsFragment.PermissionsFragmentInterface{

    private FirebaseAnalytics mFirebaseAnalytics;
    private MediaPlayer mMediaPlayer;
    private Category mCategory;
    private Sensor mSensor;
    private SensorManager mSensorManager;
    /**
     * Copy of the accelerometer reading taken when the device was first held upright; while it is
     * null, onSensorChanged calibrates instead of checking for answers.
     */
    private float[] mInitialPositions;
    /**
     * Absolute z value at calibration, the baseline that checkPosition compares each new |z|
     * against.
     */
    private float mInitialMagnitude = 0.f;
    /**
     * mLastResultTime is the game time at the previous answer, used to work out how long each term
     * took; mLastTermId keeps a second result for the same term from being added to the game
     * twice.
     */
    private int mLastResultTime, mLastTermId;
    /**
     * mIsSettingResult latches after a tilt is scored until the phone comes back near its start
     * angle; mIsGameClosing is never cleared, so closeGame acts once per activity instance.
     */
    private boolean mIsSettingResult = false, mIsLastResultCorrect, mIsGameClosing = false, mIsGameReady = false, mIsGameStarted = false;

    private Camera2VideoFragment mVideoFragment;
    private CategoryTermsAdapter mAdapter;
    private CountDownTimer mCountDownTimer, mDelayTimer;
    private LinearLayoutManager mLayoutManager;
    private NetworkStateChangeReceiver mNetworkReceiver;
    private PermissionsFragment mPermissionsFragment;
    private RecyclerView mRecyclerView;
    private SharedPreferences mSharedPreferences;
    private TextView mCountdownTextView;
    private TextView mInfoTextView;
    private Button mSettingsButton;
    private TextView mTimerTextView;
    private ImageView gameBackgroundImageView;

    /**
     * Returning true from onInterceptTouchEvent sends every touch to onTouchEvent, which ignores
     * it, so the player cannot swipe terms; they move only through the scroll started in
     * setResult.
     */
    private final RecyclerView.OnItemTouchListener categoryTermsRecyclerViewOnItemTouchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent evt) {

            //disable swipe
            return true;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent evt) {
        }


        @Override
        public void onRequestDisallowInterceptTouchEvent(final boolean disallowIntercept) {
        }
    };

    /**
     * Asks for more terms once the last loaded item is on screen, so the list keeps growing while
     * a round is played.
     */
    private final RecyclerView.OnScrollListener categoryTermsRecyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Only forward (downward) scrolling can trigger a load.
            if(dy > 0) {

                // Example: 1 child visible at first position 9 of 10 items gives 1 + 9 >= 10, so
                // loadMore runs and the adapter is refreshed on success.
                int visibleItemCount = mLayoutManager.getChildCount();
                int totalItemCount = mLayoutManager.getItemCount();
                int pastVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                //Check for load more
                if (visibleItemCount + pastVisibleItem >= totalItemCount) {

                    CategoryTerms.loadMore(new CategoryTerms.CategoryTermsCompletionInterface() {
                        @Override
                        public void onSuccess() {
                            mAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFailure() {

                        }

                        @Override
                        public void onNoResults() {
                        }
                    });
                }
            }
        }
    };

    /**
     * Completion for the first retrieval in getData: the list is refreshed and only then is the
     * category passed to Game.setup, so game callbacks start only after terms have arrived.
     */
    private final CategoryTerms.CategoryTermsCompletionInterface categoryTermsCompletionInterface = new CategoryTerms.CategoryTermsCompletionInterface() {
        @Override
        public void onSuccess() {
            mAdapter.notifyDataSetChanged();

            Game.setup(mCategory, gameInterface);
        }

        @Override
        public void onFailure() {
        }

        @Override
        public void onNoResults() {
        }
    };

    /**
     * Callbacks from Game that switch the screen between the countdown, the running round and the
     * end-of-round message.
     */
    private final Game.GameInterface gameInterface = new Game.GameInterface() {
        @Override
        public void onStart() {
            Logger.d("Starting game...");

            mIsGameStarted = true;
            // Seeding with the full duration makes the first answer's duration gameDuration minus
            // the current time, e.g. 60 - 52 = 8 if Game.getTime returns 52.
            mLastResultTime = mCategory.gameDuration;
            Utils.fadeOut(mCountdownTextView, 200);
            Utils.fadeIn(mTimerTextView, 500);
            Utils.fadeIn(mRecyclerView, 500);

            // The video fragment exists only if setInitialPosition created it, which it does only
            // when recording is enabled and both permissions are granted.
            if(isRecordingEnabledAndGranted() && mVideoFragment != null) {
                mVideoFragment.startRecordingVideo();
            }

            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("category_id", String.valueOf(mCategory.id));
            Utils.logEvent("new_game", parameters);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(mCategory.id));
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, mCategory.name);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "category");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }

        @Override
        public void onUpdate(int time) {
            mTimerTextView.setText(Utils.timeString(time));
        }

        @Override
        public void onEnd() {
            Logger.d("Ending game...");

            // Clearing mIsGameReady stops onSensorChanged from scoring and keeps onPause from
            // discarding the round during the delay below.
            mIsGameStarted = false;
            mIsGameReady = false;
            mRecyclerView.setVisibility(View.INVISIBLE);
            mTimerTextView.setVisibility(View.INVISIBLE);
            mInfoTextView.setText(R.string.game_times_up);
            mInfoTextView.setVisibility(View.VISIBLE);

            if(isRecordingEnabledAndGranted() && mVideoFragment != null && mVideoFragment.isRecordingVideo()) {
                mVideoFragment.stopRecordingVideo();
            }

            // The one-second delay leaves the "time's up" text on screen before ResultsActivity
            // opens; the video path goes along as an extra when recording applied.
            Utils.delay(new Utils.UtilsDelayInterface() {
                @Override
                public void run() {
                    Intent intent = new Intent(GameActivity.this, ResultsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    if(isRecordingEnabledAndGranted() && mVideoFragment != null) {
                        intent.putExtra("video_path", mVideoFragment.getVideoFilePath(GameActivity.this));
                    }

                    startActivity(intent);
                    finish();
                }
            }, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.game_activity);

        // On recreation the framework restores the fragment itself, so it is added only on a fresh
        // start and looked up otherwise.
        if (savedInstanceState == null) {
            mPermissionsFragment = PermissionsFragment.newInstance();
            getFragmentManager().beginTransaction()
                    .replace(R.id.permissions_frame_layout, mPermissionsFragment)
                    .commit();
        } else {
            mPermissionsFragment = (PermissionsFragment) getFragmentManager().findFragmentById(R.id.permissions_frame_layout);
        }

        mSharedPreferences = getSharedPreferences(getString(R.string.key_preferences), Context.MODE_PRIVATE);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Play needs no touches, so the screen is kept on for the length of the round.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

        mRecyclerView = findViewById(R.id.category_terms_recycler_view);
        mAdapter = new CategoryTermsAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Blocks manual swiping; see the listener field for how.
        mRecyclerView.addOnItemTouchListener(categoryTermsRecyclerViewOnItemTouchListener);
        mRecyclerView.addOnScrollListener(categoryTermsRecyclerViewOnScrollListener);

        // Snapping one term per page keeps exactly one item fully visible, which setResult relies
        // on through findFirstCompletelyVisibleItemPosition.
        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(mRecyclerView);

        mCountdownTextView = findViewById(R.id.countdown_text_view);
        mInfoTextView = findViewById(R.id.info_text_view);
        mSettingsButton = findViewById(R.id.settings_button);
        mTimerTextView = findViewById(R.id.timer_text_view);

        Button closeButton = findViewById(R.id.close_button);
        gameBackgroundImageView = findViewById(R.id.gameBackgroundImageView);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeGame(false);
            }
        });

        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePermissionsFragment(true);
            }
        });

        // On an emulator, tap buttons stand in for tilting; they call setResult directly, without
        // the mIsGameStarted check that checkPosition applies.
        if(Utils.isEmulator()) {
            Button correctButton = findViewById(R.id.correct_button);
            Button incorrectButton = findViewById(R.id.incorrect_button);

            correctButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(true);
                }
            });

            incorrectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(false);
                }
            });
        }

        // With no accelerometer, mSensor stays null, no listener is registered and setupGame never
        // runs, so no terms are loaded.
        List<Sensor> deviceSensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (deviceSensors.size() > 0) {
            mSensor = deviceSensors.get(0);
            setupGame();
        }

        // Adds one to the Categories session counter each time this activity is created.
        Categories.setPromoCurrentReturnBackToSession(Categories.getPromoCurrentReturnBackToSession() + 1);

    }

    /**
     * Re-applies immersive full screen whenever focus returns, since the system may show its bars
     * again after focus is lost.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                      View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * On the first launch ever, the preference is saved and togglePermissionsFragment decides
     * whether to show the permissions panel; on later launches the panel is hidden and play is
     * enabled at once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if(mSharedPreferences.getBoolean(getString(R.string.key_has_checked_permissions), false) == false) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean(getString(R.string.key_has_checked_permissions), true);
            editor.apply();

            togglePermissionsFragment(false);
        }
        else {
            if(mPermissionsFragment != null) {
                mPermissionsFragment.toggle(false);
            }

            mIsGameReady = true;
        }
    }


    /**
     * The listener lives only between onResume and onPause, so readings arrive only while the
     * activity is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(mSensor!= null) {
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Leaving the screen while ready closes the game as discarded: a running round is dropped and
     * its video deleted, and one not yet started is destroyed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if(mSensor != null) {
            mSensorManager.unregisterListener(this);
        }

        if(mIsGameReady) {
            closeGame(true);
        }
    }

    /**
     * The receiver is registered only in setupGame; the catch covers the case where it is no
     * longer registered.
     */
    @Override
    public void onDestroy() {
        if(mNetworkReceiver != null) {
            try {
                unregisterReceiver(mNetworkReceiver);
            } catch (IllegalArgumentException exception) {
                exception.printStackTrace();
            }
        }

        super.onDestroy();
    }

    /**
     * Readings are ignored until the game is ready; the first upright reading calibrates, and
     * later ones are checked for answers.
     */
    @Override
    public void onSensorChanged(SensorEvent evt) {

        if(!mIsGameReady) {
            return;
        }

        if(mInitialPositions != null) {
            checkPosition(evt);
        }
        else {
            setInitialPosition(evt);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Called by PermissionsFragment; marks the game ready, so the next upright reading starts the
     * countdown.
     */
    @Override
    public void onToggleRecordingState() {
        mIsGameReady = true;
    }

    /**
     * Back does not discard: during a round it goes through Game.end, so results are still shown.
     */
    @Override
    public void onBackPressed() {
        closeGame(false);
    }

    /**
     * Example with z0 = 0.5: |z| must exceed 5.5 to score. At z = -6, delta 5.5 > 5 and z < z0
     * marks it correct, and the latch clears once z rises above -1.5. At z = 7, it is wrong, and
     * the latch clears once z drops below 2.5.
     */
    private void checkPosition(SensorEvent evt) {
        if (mInitialPositions != null && mIsGameStarted) {
            float z0 = mInitialPositions[2];
            float z = evt.values[2];
            float deltaMagnitude = Math.abs(getMagnitude(evt) - mInitialMagnitude);

            // The latch keeps one tilt from scoring several terms while the phone stays tipped.
            if(!mIsSettingResult && deltaMagnitude > 5.f) {
                mIsLastResultCorrect = (z < z0 ? true : false);
                mIsSettingResult = true;

                setResult(mIsLastResultCorrect);
            }

            if(mIsSettingResult) {
                if(mIsLastResultCorrect && z > z0-2.f) {
                    mIsSettingResult = false;
                }
                else if(!mIsLastResultCorrect && z < z0+2.f) {
                    mIsSettingResult = false;
                }
            }
        }
    }

    /**
     * discard is true only from onPause. Sound and timers are stopped in all cases. If the round
     * is running, discard deletes the video and finishes, while a normal close calls Game.end so
     * onEnd opens the results. If the round has not started, the game is destroyed and the
     * activity finishes.
     */
    private void closeGame(Boolean discard) {
        if(mIsGameClosing) {
            return;
        }

        // Set before any work, so a second call, such as back followed by onPause, returns at
        // once.
        mIsGameClosing = true;

        try {
            if(mMediaPlayer != null) {
                if(mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
            }
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }

        if(mDelayTimer != null) {
            mDelayTimer.cancel();
        }

        if(mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        if (mIsGameStarted) {
            if(discard) {
                if(isRecordingEnabledAndGranted() && mVideoFragment != null && mVideoFragment.isRecordingVideo()) {
                    mVideoFragment.stopRecordingVideo();

                    // The recording is stopped before its file is deleted.
                    String path = mVideoFragment.getVideoFilePath(this);
                    File file = new File(path);
                    if(file.exists()) {
                        file.delete();

                        Logger.d("Video deleted: " + path);
                    }
                }

                Game.destroy();
                finish();
            }
            else {
                Game.end();
            }
        } else {
            Game.destroy();
            finish();
        }
    }

    /**
     * Fetches only when a network is available; the cached terms are cleared first. If offline,
     * the receiver set up in setupGame retries when connectivity changes and no terms are loaded.
     */
    private void getData() {

        if(Utils.isNetworkAvailable(this)) {
            CategoryTerms.removeAll();

            CategoryTerms.retrieve(mCategory, categoryTermsCompletionInterface);
        }
    }


    /**
     * The square root of z squared is |z|; only the z axis counts, e.g. z = -6.2 gives 6.2.
     */
    private float getMagnitude(SensorEvent event) {
        return (float)Math.sqrt(Math.pow(event.values[2], 2));
    }

    /**
     * Upright means z between -3 and 3; a phone lying flat reads about 9.8 on z and does not
     * qualify.
     */
    private Boolean isDeviceVerticallyPositioned(SensorEvent event) {
        float z = event.values[2];

        return (z >= -3 && z <= 3);
    }

    /**
     * Both camera and microphone must be granted; the loop stops at the first one that is missing.
     */
    private boolean hasPermissionsGranted() {
        boolean granted = true;
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

        int result;
        for (int p = 0; p < permissions.length; p++) {
            result = ActivityCompat.checkSelfPermission(this, permissions[p]);
            if (result != PackageManager.PERMISSION_GRANTED) {

                // permission not yet granted
                granted = false;
                break;
            }
        }

        return granted;
    }

    private boolean isRecordingEnabled() {
        GameSettings gameSettings = Game.getSettings();
        // Without settings, recording counts as disabled.
        return gameSettings != null && gameSettings.isRecordingEnabled == true;
    }

    private boolean isRecordingEnabledAndGranted() {
        return (isRecordingEnabled() && hasPermissionsGranted());
    }

    /**
     * The previous player is released, stopped first if its clip still plays, and a new player is
     * created for each sound.
     */
    private void playSound(int id) {
        try {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
            }

            // MediaPlayer.create returns null if creation fails; the resulting exception on start
            // is caught below, so no sound plays.
            mMediaPlayer = MediaPlayer.create(this, id);
            mMediaPlayer.start();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Acts only on an upright reading: it stores a copy of the values as the baseline, hides
     * settings, starts the countdown and, if recording applies, adds the camera preview fragment
     * that onStart later records with.
     */
    private void setInitialPosition(SensorEvent evt) {

        if (isDeviceVerticallyPositioned(evt)) {

            mSettingsButton.setVisibility(View.GONE);

            mInitialPositions = Arrays.copyOf(evt.values, evt.values.length);
            mInitialMagnitude = getMagnitude(evt);

            startCountdown();

            mRecyclerView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

            if(isRecordingEnabledAndGranted()) {
                mVideoFragment = Camera2VideoFragment.newInstance();

                getFragmentManager().beginTransaction()
                        .replace(R.id.preview_frame_layout, mVideoFragment)
                        .commit();
            }
        }
    }

    /**
     * Scores the fully visible term. Duration is the previous result time minus the current time,
     * e.g. 52 - 47 = 5. The result is logged, shown on the item, added to Game once per term id
     * and followed by a sound, a scroll to the next term after 500 ms, or Game.end when none
     * remain.
     */
    private void setResult(boolean correct) {

        int time = Game.getTime();
        int duration = (mLastResultTime - time);
        mLastResultTime = time;

        int visibleItemPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
        // If no term is found at that position, the whole method does nothing, not even updating
        // the display.
        final CategoryTerm term = CategoryTerms.get(visibleItemPosition);

        if(term != null) {

            HashMap<String, String> parameters = new HashMap<>();

            try {
                parameters.put("term_id", String.valueOf(term.id));
            }catch (Exception e){}

            try {
                parameters.put("term", String.valueOf(term.term));
            }catch (Exception e){}

            parameters.put("term_result", correct ? "correct" : "wrong");

            Utils.logEvent("answer_result", parameters);

            CategoryTermsAdapter.ViewHolder viewHolder = (CategoryTermsAdapter.ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(visibleItemPosition);
            viewHolder.textView.setText(correct ? R.string.game_result_correct : R.string.game_result_incorrect);
            viewHolder.textView.setBackgroundColor(ContextCompat.getColor(this, (correct ? R.color.colorGameResultCorrect : R.color.colorGameResultIncorrect)));

            // A repeat result on the same term, e.g. a tap before the scroll finishes, still
            // updates the view and sound but is not recorded again.
            if(term.id != mLastTermId) {
                Logger.d(String.format("%s: %s", term.term, (correct ? "CORRECT" : "INCORRECT")));

                Game.add(new GameResult(term.id, term.term, correct, duration));
                mLastTermId = term.id;
            }

            playSound(correct ? R.raw.ding : R.raw.buzz);

            final int nextPosition = visibleItemPosition + 1;
            // Example: at position 9 with 10 terms, nextPosition is 10, which is not less than 10,
            // so the round ends.
            if( nextPosition < CategoryTerms.count()) {
                Utils.delay(new Utils.UtilsDelayInterface() {
                    @Override
                    public void run() {
                        mRecyclerView.smoothScrollToPosition(nextPosition);
                    }
                }, 500);
            }
            else {
                Logger.e("no more terms.");

                Game.end();
            }
        }
    }

    /**
     * Reads category_id from the extras, looks up its category and loads a 50x50 version of its
     * image as the background. Without extras or a category, it returns before registering the
     * receiver or loading terms.
     */
    private void setupGame() {

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            int categoryId = extras.getInt("category_id");

            mCategory =  CategoryGroups.getWithCategoryId(categoryId).category;

            GlideApp.with(gameBackgroundImageView)
                    .load(mCategory.getImageUrlString("image_320x320"))
                    .override(50, 50)
                    .into(gameBackgroundImageView)
            ;


        }

        if(mCategory == null) {
            return;
        }

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // On connectivity changes, fetches again only if nothing has loaded yet, so existing terms
        // are not replaced mid-round.
        mNetworkReceiver = new NetworkStateChangeReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);

                if(CategoryTerms.count() == 0) {
                    getData();
                }
            }
        };

        registerReceiver(mNetworkReceiver, filter);

        getData();
    }

    /**
     * Shows "get ready" for one second, then a 4000 ms countdown ticking each second, then
     * Game.start, which leads to gameInterface.onStart.
     */
    private void startCountdown() {

        Logger.d("Starting countdown...");

        mInfoTextView.setText(R.string.game_get_ready);

        mDelayTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onFinish() {

                mInfoTextView.setVisibility(View.INVISIBLE);
                mCountdownTextView.setText("3");
                mCountdownTextView.setVisibility(View.VISIBLE);

                playSound(R.raw.countdown);

                mCountDownTimer = new CountDownTimer(4000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // The cast applies before the division, and integer division rounds down,
                        // e.g. 2950 ms shows 2.
                        int seconds = (int)millisUntilFinished / 1000;
                        mCountdownTextView.setText(String.valueOf(seconds));
                    }

                    @Override
                    public void onFinish() {
                        Game.start();
                    }
                };

                mCountDownTimer.start();
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    /**
     * When called from onStart (animated false), the panel is hidden and play enabled if recording
     * is on or both permissions are granted, otherwise the panel is shown. From the settings
     * button (animated true), it is always shown.
     */
    private void togglePermissionsFragment(boolean animated) {
        if(!animated && isRecordingEnabled()) {
            mPermissionsFragment.toggle(false);
            mIsGameReady = true;
        }
        else if(!animated && hasPermissionsGranted()) {
            mPermissionsFragment.toggle(false);
            mIsGameReady = true;
        }
        else {
            mPermissionsFragment.toggle(true);
        }
    }
}
