package com.zenmerel.blebrity.Presenters;

import android.app.Fragment;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.orhanobut.logger.Logger;
import com.zenmerel.blebrity.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the front camera (or the first camera) in a preview and records it with the microphone
 * to one video file while recording is on. The host must hold the camera and microphone
 * permissions. All camera callbacks run on the main thread.
 */
public class Camera2VideoFragment extends Fragment {
    private static final String VIDEO_FILE_NAME = "game_video.mp4";

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private TextureView mTextureView;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    /**
     * The callback of the session being built; a session built for an older request is closed.
     */
    private CameraCaptureSession.StateCallback mSessionCallback;
    private MediaRecorder mMediaRecorder;
    private Size mVideoSize;
    private int mSensorOrientation;

    /**
     * Recording was asked for and not yet stopped; the recorder starts once a session is ready.
     */
    private boolean mIsRecordingVideo = false;
    private boolean mIsRecorderStarted = false;

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // The fragment may have been paused while the camera was opening.
            if (!isResumed()) {
                camera.close();
                return;
            }

            mCameraDevice = camera;
            createSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Logger.e("Camera error: " + error);
            camera.close();
            mCameraDevice = null;
        }
    };

    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            createSession();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    public static Camera2VideoFragment newInstance() {
        return new Camera2VideoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.camera2_video_fragment, container, false);

        mTextureView = view.findViewById(R.id.texture_view);
        mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        openCamera();
    }

    @Override
    public void onPause() {
        closeCamera();

        super.onPause();
    }

    public boolean isRecordingVideo() {
        return mIsRecordingVideo;
    }

    /**
     * Rebuilds the session with the recorder's surface. If the camera is not open yet, this
     * happens when it opens.
     */
    public void startRecordingVideo() {
        if (mIsRecordingVideo) {
            return;
        }

        mIsRecordingVideo = true;
        createSession();
    }

    /**
     * Finishes the file and goes back to the preview.
     */
    public void stopRecordingVideo() {
        mIsRecordingVideo = false;
        stopMediaRecorder();
        createSession();
    }

    /**
     * The one file every recording is written to, in the app's external files folder or, without
     * one, its internal files folder.
     */
    public String getVideoFilePath(Context context) {
        File dir = context.getExternalFilesDir(null);

        return new File(dir != null ? dir : context.getFilesDir(), VIDEO_FILE_NAME).getAbsolutePath();
    }

    private void openCamera() {
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);

        try {
            String cameraId = null;
            CameraCharacteristics characteristics = null;

            // The front camera films the players; any camera does without one.
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics idCharacteristics = manager.getCameraCharacteristics(id);
                Integer facing = idCharacteristics.get(CameraCharacteristics.LENS_FACING);
                boolean isFront = (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT);

                if (cameraId == null || isFront) {
                    cameraId = id;
                    characteristics = idCharacteristics;
                }

                if (isFront) {
                    break;
                }
            }

            if (cameraId == null) {
                Logger.e("No camera.");
                return;
            }

            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            mSensorOrientation = (orientation != null ? orientation : 0);
            mVideoSize = chooseVideoSize(characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP));

            manager.openCamera(cameraId, mStateCallback, mHandler);
        } catch (CameraAccessException | SecurityException exception) {
            Logger.e("Cannot open the camera: " + exception.getMessage());
        }
    }

    private void closeCamera() {
        closeSession();
        stopMediaRecorder();

        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }

    /**
     * The largest recorder size up to 1280×720, or 640×480 when the camera lists none.
     */
    private static Size chooseVideoSize(StreamConfigurationMap map) {
        Size best = null;
        Size[] sizes = (map != null ? map.getOutputSizes(MediaRecorder.class) : null);

        if (sizes != null) {
            for (Size size : sizes) {
                if (size.getWidth() <= 1280 && size.getHeight() <= 720
                        && (best == null || size.getWidth() * size.getHeight() > best.getWidth() * best.getHeight())) {
                    best = size;
                }
            }
        }

        return (best != null ? best : new Size(640, 480));
    }

    /**
     * A session with the preview (once the texture is available) and, while recording is asked
     * for, the recorder. A recording that has started is never interrupted.
     */
    private void createSession() {
        if (mCameraDevice == null || mIsRecorderStarted) {
            return;
        }

        closeSession();
        stopMediaRecorder();

        try {
            List<Surface> surfaces = new ArrayList<>();

            if (mTextureView != null && mTextureView.isAvailable()) {
                SurfaceTexture texture = mTextureView.getSurfaceTexture();
                texture.setDefaultBufferSize(mVideoSize.getWidth(), mVideoSize.getHeight());
                surfaces.add(new Surface(texture));
            }

            if (mIsRecordingVideo) {
                setUpMediaRecorder();
                surfaces.add(mMediaRecorder.getSurface());
            }

            if (surfaces.isEmpty()) {
                return;
            }

            final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(mIsRecordingVideo ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
            for (Surface surface : surfaces) {
                builder.addTarget(surface);
            }

            mSessionCallback = new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    if (mSessionCallback != this || mCameraDevice == null) {
                        session.close();
                        return;
                    }

                    mCaptureSession = session;

                    try {
                        session.setRepeatingRequest(builder.build(), null, mHandler);

                        if (mIsRecordingVideo && mMediaRecorder != null) {
                            mMediaRecorder.start();
                            mIsRecorderStarted = true;
                        }
                    } catch (CameraAccessException | IllegalStateException exception) {
                        Logger.e("Cannot start the capture: " + exception.getMessage());
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Logger.e("Capture session configuration failed.");
                }
            };

            mCameraDevice.createCaptureSession(surfaces, mSessionCallback, mHandler);
        } catch (CameraAccessException | IOException | IllegalStateException exception) {
            Logger.e("Cannot create the capture session: " + exception.getMessage());
        }
    }

    private void closeSession() {
        mSessionCallback = null;

        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
    }

    /**
     * Camera frames and microphone to an MPEG-4 file (H.264, AAC), turned upright for the
     * portrait screen.
     */
    private void setUpMediaRecorder() throws IOException {
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setOutputFile(getVideoFilePath(getActivity()));
        mMediaRecorder.setVideoEncodingBitRate(4000000);
        mMediaRecorder.setVideoFrameRate(30);
        mMediaRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setOrientationHint(mSensorOrientation);
        mMediaRecorder.prepare();
    }

    /**
     * Stops the frames first, then finishes the file. A recorder that never started is just
     * released.
     */
    private void stopMediaRecorder() {
        if (mMediaRecorder == null) {
            return;
        }

        if (mIsRecorderStarted) {
            closeSession();

            try {
                mMediaRecorder.stop();
            } catch (RuntimeException exception) {
                // stop() throws when no frame was recorded.
                Logger.e("Cannot stop the recorder: " + exception.getMessage());
            }

            mIsRecorderStarted = false;
        }

        mMediaRecorder.release();
        mMediaRecorder = null;
    }
}
