/*
 * Plays a video whose path arrives in the "video_path" extra, looping with no controls, and offers
 * to save or share it. Save checks the write-storage permission first; if it is missing, the
 * request goes out and onRequestPermissionsResult calls save on grant. Save then copies the file
 * into a Blebrity folder under the public Pictures directory and asks the media scanner to index
 * it. Share wraps the file in a FileProvider URI and opens a chooser limited to a fixed set of
 * apps when any is installed. The same path string is parsed as a URI for playback and opened as a
 * File by save and share.
 */
package com.zenmerel.blebrity.Presenters;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.zenmerel.blebrity.R;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class VideoActivity extends AppCompatActivity {

    private String mVideoPath;
    private SimpleExoPlayer simpleExoPlayer;
    private PlayerView exoPlayerView;
    private Button saveButton;
    private Button shareButton;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to route
     * the answer back to save.
     */
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_activity);
        exoPlayerView = findViewById(R.id.exo_player_view);
        saveButton = findViewById(R.id.save_button);
        shareButton = findViewById(R.id.share_button);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // With no extras or no "video_path" the field stays null: no player is built, and
            // save, share and onDestroy all skip their work.
            mVideoPath = extras.getString("video_path");
            if (mVideoPath != null) {
                simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
                simpleExoPlayer.setPlayWhenReady(true);
                simpleExoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
                exoPlayerView.setPlayer(simpleExoPlayer);
                exoPlayerView.setUseController(false);

                MediaItem mediaItem = MediaItem.fromUri(Uri.parse(mVideoPath));
                simpleExoPlayer.setMediaItem(mediaItem);
                simpleExoPlayer.prepare();
                simpleExoPlayer.play();
            }
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the permission, save does not run now; it runs from
                // onRequestPermissionsResult only if the user grants it.
                if (ActivityCompat.checkSelfPermission(VideoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(VideoActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            WRITE_EXTERNAL_STORAGE_PERMISSION);
                else
                    save();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The looping player goes with the screen.
        if (simpleExoPlayer != null) {
            simpleExoPlayer.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_PERMISSION:
                // An interrupted request can return an empty grantResults, which is treated like a
                // denial, so nothing is saved.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    save();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void save() {
        if (mVideoPath != null) {
            // mkdir creates only the last level, so the folder is made once under Pictures. Its
            // result is only logged, and a failure shows up as an exception when the output stream
            // opens, which the catch handles.
            File sd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File path = new File(sd, "Blebrity");
            if (!path.exists()) {
                boolean created = path.mkdir();
                Logger.d("Directory created successfully: " + created);
            }

            Logger.d("path: " + path);
            File currentFile = new File(mVideoPath);
            if (currentFile.exists()) {
                // The copy keeps the source file name, and opening the output stream truncates any
                // file of that name already there. For example, saving the same clip twice leaves
                // one copy.
                final File destinationFile = new File(path, currentFile.getName());
                // Both streams are closed when the try ends, also when opening or copying throws.
                try (FileOutputStream fileOutputStream = new FileOutputStream(destinationFile);
                     FileInputStream fileInputStream = new FileInputStream(currentFile)) {
                    FileChannel fileOutputStreamDest = fileOutputStream.getChannel();
                    Logger.d(fileOutputStreamDest);

                    FileChannel fileInputStreamSource = fileInputStream.getChannel();
                    Logger.d(fileInputStreamSource);

                    // Copies from byte 0 for the source's full size, straight between the two
                    // channels.
                    fileInputStreamSource.transferTo(0, fileInputStreamSource.size(), fileOutputStreamDest);
                    // Closing a stream's channel also closes the stream, so the later automatic
                    // close has nothing left to do.
                    fileInputStreamSource.close();
                    fileOutputStreamDest.close();

                    // The scan broadcast carries the new file's URI so the media store indexes it
                    // and it appears in gallery apps.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(destinationFile);
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);

                    // save runs on the UI thread here, from a click or the permission result, so
                    // this posts nothing and shows the toast at once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), "Saved to gallery!", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    // Any failure to open or copy is only logged, and no toast is shown.
                    Logger.e(e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    private void share() {
        if (mVideoPath != null) {
            File currentFile = new File(mVideoPath);
            if (currentFile.exists()) {
                // Sharing needs a content URI from the FileProvider under this authority;
                // getUriForFile throws IllegalArgumentException for a file outside the provider's
                // configured paths.
                Uri uri = FileProvider.getUriForFile(this,
                        getApplicationContext().getPackageName() + ".com.zenmerel.blebrity.provider",
                        currentFile);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // The read grant lets the receiving app open the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType("video/mp4");

                List<Intent> targetedShareIntents = new ArrayList<Intent>();

                PackageManager pm = getPackageManager();

                // Lists every activity that accepts ACTION_SEND for video/mp4; if there is none,
                // no chooser is started.
                List<ResolveInfo> resInfos = pm.queryIntentActivities(shareIntent, 0);
                if (!resInfos.isEmpty()) {
                    for (ResolveInfo resInfo : resInfos) {
                        String packageName = resInfo.activityInfo.packageName;
                        String className = resInfo.activityInfo.name;
                        Boolean shouldAdd = false;
                        // Each candidate gets its own copy with the same flags, stream and type,
                        // pinned to one component by the package and class set when it qualifies.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.addFlags(shareIntent.getFlags());
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.setType(shareIntent.getType());

                        // Allowlist by package name, case-insensitive; for the Facebook package,
                        // only one handler class qualifies.
                        if (packageName.equalsIgnoreCase("com.google.android.gm") || //gmail
                                packageName.equalsIgnoreCase("com.google.android.talk") || //hangouts
                                (packageName.equalsIgnoreCase("com.facebook.katana") && className.equalsIgnoreCase("com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias")) ||
                                packageName.equalsIgnoreCase("com.twitter.android") ||
                                packageName.equalsIgnoreCase("com.google.android.youtube") ||
                                packageName.equalsIgnoreCase("com.google.android.apps.photos") ||
                                packageName.equalsIgnoreCase("com.google.android.apps.docs")) { //Google Drive
                            shouldAdd = true;
                        }

                        if (shouldAdd) {
                            intent.setPackage(packageName);
                            intent.setClassName(packageName, className);
                            targetedShareIntents.add(intent);
                        }
                    }

                    // Fall back to the generic share intent when no listed app is installed
                    Intent chooserTarget = targetedShareIntents.isEmpty() ? shareIntent : targetedShareIntents.remove(targetedShareIntents.size() - 1);
                    // The chooser takes one intent as its main target and the rest as initial
                    // intents. With three listed apps found, the last one removed becomes the
                    // target and the other two go into the initial list. With none, the generic
                    // share intent is the target, the extra list is empty, and every matching app
                    // shows.
                    Intent chooserIntent = Intent.createChooser(chooserTarget, getString(R.string.video_button_share));
                    chooserIntent.addFlags(shareIntent.getFlags());
                    // toArray fills a Parcelable array with the targeted intents left after the
                    // removal.
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
                    startActivity(chooserIntent);
                }
            }
        }
    }
}
