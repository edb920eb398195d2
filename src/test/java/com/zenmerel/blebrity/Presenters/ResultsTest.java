package com.zenmerel.blebrity.Presenters;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.zenmerel.blebrity.AppTestCase;
import com.zenmerel.blebrity.MainActivity;
import com.zenmerel.blebrity.Models.CategoryGroups;
import com.zenmerel.blebrity.Models.CategoryResult;
import com.zenmerel.blebrity.Models.CategoryTransaction;
import com.zenmerel.blebrity.Models.Game;
import com.zenmerel.blebrity.Models.GameResult;
import com.zenmerel.blebrity.Models.ProductSubscription;
import com.zenmerel.blebrity.Models.PromoGroups;
import com.zenmerel.blebrity.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens after a round: the round's answers are in Game as GameActivity leaves them, with the
 * home screen (the launcher, under the results) loaded.
 */
public class ResultsTest extends AppTestCase {
    /**
     * Terms given to the answers in order, so endRound takes at most three answers; a fourth would
     * index past the array.
     */
    private static final String[] TERMS = {"Lion", "Elephant", "Giraffe"};

    /**
     * Every media player shadow in creation order, filled by the create listener, so the last
     * element is the most recently created player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private MainActivity home;

    @Before
    public void homeIsLoaded() {
        // Gives every source media info (100 ms long, no preparation delay) so the sounds the
        // screens load can be set and started under the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Registered before home is built so that players created by home and by every later
        // screen are all captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // endRound reads category 1 and would fail on null, so the main looper runs until home's
        // load has produced it.
        runUntil(() -> CategoryGroups.getWithCategoryId(1) != null);
    }

    /** Job 22: Results. Score, answers, CategoryResult, counters and sound; ResultsActivity2 then shows the next round against the previous and best, with the video's thumbnail. */
    @Test
    public void resultsShowAndStoreTheScore() throws IOException {
        // Two correct and one pass: the score shown is 2 and three rows are listed.
        endRound(true, false, true);
        ResultsActivity results = open(ResultsActivity.class, null).get();
        assertEquals("2", text(results, R.id.score_text_view));
        assertEquals("Lion:Correct Elephant:Pass Giraffe:Correct ", answers(results));
        // First round: score 2, best 2, one game played, three answers in total.
        assertStored(2, 2, 1, 3);
        // The latest player is the one the results screen created for its sound, and it must
        // already be playing.
        assertEquals(R.raw.results, players.get(players.size() - 1).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());

        String video = recording();
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // The frame is registered at 500,000 µs, the midpoint of the 1,000 ms duration; the
        // thumbnail check below expects exactly this bitmap.
        ShadowMediaMetadataRetriever.addFrame(video, 500_000, frame);
        endRound(false);
        ResultsActivity2 results2 = open(ResultsActivity2.class, video).get();
        // One pass gives 0, and the previous and best scores both stay at the first round's 2.
        assertEquals("0 2 2", text(results2, R.id.score_text_view) + " " + text(results2, R.id.previous_score_text_view) + " " + text(results2, R.id.high_score_text_view));
        assertEquals("Lion:Pass ", answers(results2));
        // Still one CategoryResult row for category 1, now scored 0 with best 2; games played
        // rises to 2 and the total is the single answer.
        assertStored(0, 2, 2, 1);

        assertEquals(View.VISIBLE, results2.findViewById(R.id.video_linear_layout).getVisibility());
        ImageView thumbnail = results2.findViewById(R.id.video_image_view);
        assertTrue(frame.sameAs(((BitmapDrawable) thumbnail.getDrawable()).getBitmap()));
        thumbnail.performClick();
        assertReplayOpened(results2, video);
    }

    /** Main menu, promo and subscribe banner each end the round and return home, which acts: the promo is the first one still locked (category 4, then collection 1 once 4 is bought), the one shown even if a subscription starts meanwhile. */
    @Test
    public void resultsLeadHomeWhichActsOnPromoAndBanner() {
        endRound(true);
        ResultsActivity results = open(ResultsActivity.class, null).get();
        results.findViewById(R.id.promo_image_view).performClick();
        // Read before assertHomeStarted: home's start of CategoryActivity is the latest recorded
        // intent, and the results' return home comes after it.
        assertEquals(4, startedFromHome(CategoryActivity.class).getIntExtra("category_id", 0));
        assertHomeStarted(results);

        // Each return home clears Game, so the round is refilled before the same results screen is
        // tapped again.
        endRound(true);
        results.findViewById(R.id.subscribe_banner_image_view).performClick();
        // Home handles the return through posted work, so the main looper is idled before the
        // popup's visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.subscription_popup_frame_layout).getVisibility());
        assertHomeStarted(results);

        endRound(true);
        results.findViewById(R.id.main_menu_button).performClick();
        assertHomeStarted(results);

        // Buying category 4 unlocks it, so the first promo still locked becomes collection 1; a
        // new results screen is opened because the promo is fixed when a screen opens.
        new CategoryTransaction(4, "{}").save();
        endRound(true);
        ResultsActivity shown = open(ResultsActivity.class, null).get();
        shown.findViewById(R.id.promo_image_view).performClick();
        Intent collection = startedFromHome(CollectionActivity.class);
        assertEquals(1, ((PromoGroups.HomePromo.Items.Collection) collection.getSerializableExtra("collection")).collectionId);

        // subscribed while these results show: the promo tapped is still the one shown
        new ProductSubscription("blebrity_sub_monthly_basic", System.currentTimeMillis() / 1000 + 3600, "token").save();
        // The subscription is saved after this screen opened, and the tap must still start the
        // collection it shows.
        shown.findViewById(R.id.promo_image_view).performClick();
        startedFromHome(CollectionActivity.class);
    }

    /** ResultsActivity2 recreated (a rotation) keeps the recording. */
    @Test
    public void recreatedResultsKeepTheRecording() throws IOException {
        String path = recording();
        endRound(true);
        // recreate() destroys the screen, and destroying results deletes the recording (see the
        // last test), so a rotation must not take that path.
        open(ResultsActivity2.class, path).recreate();
        assertTrue(new File(path).exists());
    }

    /** The results open without a non-subscriber promo group (the promo is hidden) and without a banner image. */
    @Test
    public void resultsOpenWithoutPromoOrBannerData() {
        // Changes the shared promo groups in place: the group is null and the banner has no items.
        CategoryGroups.getPromoGroups().gameEndPromoNonSubscriber = null;
        CategoryGroups.getPromoGroups().homeBanner.items.clear();
        endRound(true);
        ResultsActivity results = open(ResultsActivity.class, null).get();
        // One correct answer shows 1, proving the screen still finished opening.
        assertEquals("1", text(results, R.id.score_text_view));
        assertEquals(View.GONE, results.findViewById(R.id.promo_image_view).getVisibility());
    }

    /** Job 23: Video replay. "Watch replay" loops the recording, Save copies it to Pictures, Share offers it through the FileProvider; closing the replay releases its player, closing the results deletes the recording. */
    @Test
    public void replayLoopsSavesAndSharesTheRecording() throws IOException {
        String path = recording();
        endRound(true);
        ActivityController<ResultsActivity> results = open(ResultsActivity.class, path);
        results.get().findViewById(R.id.watch_replay_button).performClick();
        // The replay screen is built from the very intent the results started, so its extras are
        // the ones under test.
        ActivityController<VideoActivity> replay = Robolectric.buildActivity(VideoActivity.class, assertReplayOpened(results.get(), path)).setup();
        VideoActivity video = replay.get();
        Player player = ((PlayerView) video.findViewById(R.id.exo_player_view)).getPlayer();
        assertEquals(Player.REPEAT_MODE_ALL, player.getRepeatMode());
        assertTrue(player.getPlayWhenReady());
        assertEquals(Uri.parse(path), player.getCurrentMediaItem().playbackProperties.uri);

        video.findViewById(R.id.save_button).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(video).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ask.requestedPermissions);
        // Robolectric does not answer the permission request on its own, so the test grants it and
        // calls the result callback itself.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        video.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Blebrity/game_video.mp4");
        assertArrayEquals(Files.readAllBytes(Paths.get(path)), Files.readAllBytes(saved.toPath()));
        assertEquals("Saved to gallery!", ShadowToast.getTextOfLatestToast());

        // Registers one app that handles video/mp4 sends; the offer inside the chooser is expected
        // to name this app's package.
        ResolveInfo gmail = new ResolveInfo();
        gmail.activityInfo = new ActivityInfo();
        gmail.activityInfo.packageName = "com.google.android.gm";
        gmail.activityInfo.name = "com.google.android.gm.ComposeActivityGmail";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("video/mp4"), gmail);
        video.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent offer = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.google.android.gm", offer.getPackage());
        // The receiving app needs read access to the content URI.
        assertTrue((offer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = offer.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.zenmerel.blebrity.com.zenmerel.blebrity.provider/external_files/game_video.mp4", stream.toString());
        // Querying the provider proves the URI resolves: the size it reports equals the
        // recording's length in bytes.
        try (Cursor shared = app.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            assertEquals(new File(path).length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }

        replay.pause().stop().destroy();
        // Player has no public released flag, so the player's private field is read.
        assertTrue(ReflectionHelpers.<Boolean>getField(player, "playerReleased"));
        results.pause().stop().destroy();
        // Destroying the results screen is what deletes the recording, unlike the recreation in
        // recreatedResultsKeepTheRecording.
        assertFalse(new File(path).exists());
    }

    /** Game as a finished round leaves it: category 1's terms answered as given. */
    private static void endRound(boolean... correct) {
        Game.setup(CategoryGroups.getWithCategoryId(1).category, null);
        Game.start();
        for (int i = 0; i < correct.length; i++) {
            // Results are numbered 101, 102 and 103 in answer order, each with the term at the
            // same index.
            Game.add(new GameResult(101 + i, TERMS[i], correct[i], 3));
        }
    }

    /** The round's recording: the host's MediaRecorder writes no file, so the tutorial video stands in. */
    private String recording() throws IOException {
        // The path where the app expects the round's video; REPLACE_EXISTING lets a test call this
        // twice, and the source path is relative to the working directory.
        String path = new Camera2VideoFragment().getVideoFilePath(app);
        Files.copy(Paths.get("src/main/res/raw/tutorial_video.mp4"), Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
        return path;
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen, String videoPath) {
        Intent intent = new Intent(app, screen);
        // With null no extra is sent, which is how a results screen opens with no recording.
        if (videoPath != null) {
            intent.putExtra("video_path", videoPath);
        }
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The answers list as shown: each row's term and its correct/pass mark. */
    private static String answers(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.game_results_recycler_view);
        StringBuilder rows = new StringBuilder();
        // Only rows attached to the list are read; with at most three answers the assertions take
        // them to be every row.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(((TextView) row.findViewById(R.id.term_text_view)).getText()).append(':')
                    .append(row.findViewById(R.id.result_image_view).getContentDescription()).append(' ');
        }
        return rows.toString();
    }

    private void assertStored(int score, int highScore, int gamesPlayed, int total) {
        List<CategoryResult> stored = CategoryResult.find(CategoryResult.class, "category_id=?", "1");
        // Exactly one row proves a later round updates category 1's result instead of adding
        // another.
        assertEquals(1, stored.size());
        assertEquals(score + "/" + highScore, stored.get(0).score + "/" + stored.get(0).highScore);
        assertEquals(gamesPlayed, prefs.getInt(app.getString(R.string.key_games_played), 0));
        // Defaults of -1 keep a missing key from passing as a stored 0, which the second round's
        // score is.
        assertEquals(score, prefs.getInt(app.getString(R.string.key_last_correct_score), -1));
        assertEquals(total, prefs.getInt(app.getString(R.string.key_last_results_total), -1));
    }

    private static Intent assertReplayOpened(Activity screen, String videoPath) {
        // Each call consumes one started intent, so a second check must match the next one.
        Intent replay = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), replay.getComponent().getClassName());
        assertEquals(videoPath, replay.getStringExtra("video_path"));
        return replay;
    }

    /** Started activities are recorded app-wide, latest first: what home opened comes before the results' return home. */
    private Intent startedFromHome(Class<? extends Activity> screen) {
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void assertHomeStarted(Activity results) {
        Intent started = shadowOf(results).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The running home screen comes back to the front, not a second one without its list.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, results.getPackageManager().resolveActivity(started, 0).activityInfo.launchMode);
        // Leaving the results must also clear the round's category and answers.
        assertNull(Game.getCategory());
        assertTrue(Game.getResults().isEmpty());
    }
}
