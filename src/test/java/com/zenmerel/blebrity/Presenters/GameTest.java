package com.zenmerel.blebrity.Presenters;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.zenmerel.blebrity.AppTestCase;
import com.zenmerel.blebrity.Models.CategoryTerms;
import com.zenmerel.blebrity.Models.Game;
import com.zenmerel.blebrity.Models.GameResult;
import com.zenmerel.blebrity.Models.GameSettings;
import com.zenmerel.blebrity.Models.Utils;
import com.zenmerel.blebrity.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GameActivity on a phone with an accelerometer: readings are sent through the sensor manager and
 * the clock (CountDownTimers, delays) is moved on with the main looper.
 */
public class GameTest extends AppTestCase {
    private static final String[] CAMERA_AND_MICROPHONE = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /** z readings: upright, tilted down (face to the floor) and tilted up. */
    private static final float UPRIGHT = 0f, DOWN = -8f, UP = 8f;

    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Sensor accelerometer;
    private ActivityController<GameActivity> controller;
    private GameActivity game;
    /** Where this test's requests start: the server serves the whole run. */
    private int firstRequest;

    @Before
    public void phoneWithAccelerometerAndHomeData() {
        firstRequest = server.getRequests().size();
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        loadHome();
    }

    /** Job 20: Play a round. Panel first, upright starts "get ready" and 3-2-1, the category's 90 s run while tilts score the served terms, time's up opens the results. */
    @Test
    public void roundIsPlayedByTiltingUntilTimeIsUp() {
        open(2);
        assertFalse(panel().isHidden());
        tilt(UPRIGHT);
        assertEquals(app.getString(R.string.game_hold_upright), text(R.id.info_text_view));

        panel().getView().findViewById(R.id.close_button).performClick();
        runUntil(() -> CategoryTerms.count() > 0);
        assertTrue(requested("category_id=2&", "&page=1&", "request=get_category_term"));
        tilt(UPRIGHT);
        assertEquals(app.getString(R.string.game_get_ready), text(R.id.info_text_view));
        assertEquals(View.INVISIBLE, game.findViewById(R.id.category_terms_recycler_view).getVisibility());
        // The first second after "get ready" reads 4 here: the host's clock is exact, a phone's has moved on a millisecond.
        assertEquals(Arrays.asList("3", "2", "1"), countdown().subList(1, 4));
        assertTrue(Game.getTime() > 85 && Game.getTime() <= 90);
        assertEquals(Utils.timeString(Game.getTime()), text(R.id.timer_text_view));
        assertEquals(View.VISIBLE, game.findViewById(R.id.category_terms_recycler_view).getVisibility());

        String first = CategoryTerms.get(0).term, second = CategoryTerms.get(1).term;
        score(DOWN);
        score(UP);
        assertEquals(first + ":true " + second + ":false ", answers());
        assertEquals(Arrays.asList(R.raw.countdown, R.raw.ding, R.raw.buzz), sounds());
        // each sound's player is released when the next one plays
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());

        advance(84_000);
        assertNull(shadowOf(game).peekNextStartedActivity());
        advance(6_000);
        assertEquals(app.getString(R.string.game_times_up), text(R.id.info_text_view));
        assertResultsOpened(null);
        assertEquals(first + ":true " + second + ":false ", answers());
    }

    /** Job 21: Recording. The panel asks for camera and microphone; granted, recording is stored on and the round goes to getVideoFilePath, handed to the results. */
    @Test
    public void grantedRoundIsRecordedAndItsFileGoesToTheResults() {
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        open(1);
        panel().getView().findViewById(R.id.camera_permission_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        assertArrayEquals(CAMERA_AND_MICROPHONE, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));

        shadowOf(app).grantPermissions(CAMERA_AND_MICROPHONE);
        shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, CAMERA_AND_MICROPHONE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Game.getSettings().isRecordingEnabled);
        assertTrue(panel().isHidden());

        startRound();
        Camera2VideoFragment camera = camera();
        String path = camera.getVideoFilePath(game);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(camera, "mMediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(path, recorder.getOutputPath());

        advance(62_000);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertResultsOpened(path);
    }

    /** Scoring every term loads the second page when the last loaded term comes up, and the round ends when none is left. */
    @Test
    public void scoringEveryTermPagesInTheRestAndEndsTheRound() {
        prefs.edit().putBoolean(app.getString(R.string.key_has_checked_permissions), true).commit();
        open(3);
        startRound();
        for (int i = 0; i < 12; i++) {
            score(i % 2 == 0 ? DOWN : UP);
            if (i == 8) {
                // The move to the last loaded term (the tenth) asks for the next page.
                runUntil(() -> CategoryTerms.count() == 12);
            }
        }
        assertTrue(requested("category_id=3&", "&page=2&"));
        assertEquals(12, Game.getResults().size());
        for (int i = 0; i < 12; i++) {
            assertEquals(CategoryTerms.get(i).id, Game.getResult(i).id);
        }
        advance(1000);
        assertResultsOpened(null);
    }

    /** Later starts skip the panel; leaving a started round (recorded here) discards it and deletes its video; back before the start just closes. */
    @Test
    public void leavingTheScreenDiscardsTheRound() throws IOException {
        prefs.edit().putBoolean(app.getString(R.string.key_has_checked_permissions), true).commit();
        shadowOf(app).grantPermissions(CAMERA_AND_MICROPHONE);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        new GameSettings(true).save();

        open(1);
        assertTrue(panel().isHidden());
        startRound();
        score(DOWN);
        File video = new File(camera().getVideoFilePath(game));
        assertTrue(video.createNewFile());

        controller.pause();
        assertTrue(game.isFinishing());
        assertFalse(video.exists());
        assertTrue(Game.getResults().isEmpty());
        assertNull(Game.getCategory());
        assertNull(shadowOf(game).peekNextStartedActivity());

        open(1);
        runUntil(() -> CategoryTerms.count() > 0);
        tilt(UPRIGHT);
        game.onBackPressed();
        advance(6_000);
        assertTrue(game.isFinishing());
        assertNull(shadowOf(game).peekNextStartedActivity());
    }

    /** The settings button's panel turns recording off in GameSettings; the round then goes unrecorded, and closing it opens the results. */
    @Test
    public void recordingTurnedOffLeavesTheRoundUnrecorded() {
        prefs.edit().putBoolean(app.getString(R.string.key_has_checked_permissions), true).commit();
        shadowOf(app).grantPermissions(CAMERA_AND_MICROPHONE);
        new GameSettings(true).save();

        open(1);
        game.findViewById(R.id.settings_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(panel().isHidden());
        Button recording = panel().getView().findViewById(R.id.recording_permission_button);
        assertEquals(app.getString(R.string.button_disable_recording), recording.getText().toString());
        recording.performClick();
        assertFalse(Game.getSettings().isRecordingEnabled);

        startRound();
        assertNull(camera());
        score(DOWN);
        game.findViewById(R.id.close_button).performClick();
        advance(1000);
        assertResultsOpened(null);
        assertEquals(1, Game.getResults().size());
    }

    /** The panel still opens from the settings button once the screen is recreated (a configuration change) behind it. */
    @Test
    public void recreatedScreenStillOpensThePanel() {
        open(1);
        assertFalse(panel().isHidden());
        game = controller.recreate().get();
        game.findViewById(R.id.settings_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(panel().isHidden());
    }

    /** A terms request that fails (server unreachable) is made again on the next connectivity change. */
    @Test
    public void failedTermsRequestIsMadeAgainOnReconnect() throws IOException {
        prefs.edit().putBoolean(app.getString(R.string.key_has_checked_permissions), true).commit();
        whileServerAnswers(null, () -> {
            open(1);
            runFor(300);
        });
        assertEquals(0, CategoryTerms.count());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runUntil(() -> CategoryTerms.count() > 0);
    }

    private void open(int categoryId) {
        controller = Robolectric.buildActivity(GameActivity.class, new Intent(app, GameActivity.class).putExtra("category_id", categoryId)).setup();
        game = controller.get();
    }

    private Fragment panel() {
        return game.getFragmentManager().findFragmentById(R.id.permissions_frame_layout);
    }

    private Camera2VideoFragment camera() {
        return (Camera2VideoFragment) game.getFragmentManager().findFragmentById(R.id.preview_frame_layout);
    }

    /** Once the terms are in, holds the phone upright and runs "get ready" and the countdown. */
    private void startRound() {
        runUntil(() -> CategoryTerms.count() > 0);
        tilt(UPRIGHT);
        countdown();
    }

    /** Runs five seconds, "get ready" and the countdown, returning the countdown shown each second. */
    private List<String> countdown() {
        List<String> countdown = new ArrayList<>();
        for (int second = 0; second < 5; second++) {
            advance(1000);
            countdown.add(text(R.id.countdown_text_view));
        }
        return countdown;
    }

    /** One tilt and back upright, then the pager's move to the next term. */
    private void score(float z) {
        tilt(z);
        tilt(UPRIGHT);
        advance(600);
    }

    private void tilt(float z) {
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0f, 9.8f, z}).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return text(game, id);
    }

    private boolean requested(String... parts) {
        List<String> requests = server.getRequests();
        return requests.subList(firstRequest, requests.size()).stream().anyMatch(request -> Arrays.stream(parts).allMatch(request::contains));
    }

    private List<Integer> sounds() {
        List<Integer> sounds = new ArrayList<>();
        players.forEach(player -> sounds.add(player.getSourceResId()));
        return sounds;
    }

    private static String answers() {
        StringBuilder answers = new StringBuilder();
        for (GameResult result : Game.getResults()) {
            answers.append(result.term).append(':').append(result.isCorrect).append(' ');
        }
        return answers.toString();
    }

    private void assertResultsOpened(String videoPath) {
        Intent results = shadowOf(game).getNextStartedActivity();
        assertEquals(ResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(videoPath, results.getStringExtra("video_path"));
        assertTrue(game.isFinishing());
    }
}
