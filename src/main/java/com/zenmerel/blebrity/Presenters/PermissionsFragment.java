package com.zenmerel.blebrity.Presenters;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.legacy.app.FragmentCompat;

import com.zenmerel.blebrity.Models.Game;
import com.zenmerel.blebrity.Models.GameSettings;
import com.zenmerel.blebrity.R;

/**
 * The PermissionsFragment handles the logic to request the camera and microphone permissions
 * and to enable and disable recording.
 */
public class PermissionsFragment extends Fragment implements FragmentCompat.OnRequestPermissionsResultCallback {
    /**
     * The permissions fragment interface is used to communicate with the hosting activity.
     */
    public static PermissionsFragmentInterface mPermissionsFragmentInterface;

    /**
     * Tag used to present dialogs.
     */
    private static final String FRAGMENT_DIALOG = "dialog";

    /**
     * The request id for permissions.
     */
    private static final int REQUEST_VIDEO_PERMISSIONS = 1;

    /**
     * The available permissions.
     */
    private static final String[] VIDEO_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * A flag indicating if the permissions fragment is shown.
     */
    public static boolean isActive = false;

    /**
     * Camera permission button.
     */
    private Button mCameraPermissionButton;

    /**
     * Close button.
     */
    private Button mCloseButton;

    /**
     * Microphone permission button.
     */
    private Button mMicrophonePermissionButton;

    /**
     * Recording permission button.
     */
    private Button mRecordingPermissionButton;

    /**
     * Empty constructor required by the fragment.
     */
    public PermissionsFragment() {
        // Required empty public constructor
    }

    /**
     * Create a new instance of the PermissionsFragment.
     *
     * @return A new instance of the permissions fragment.
     */
    public static PermissionsFragment newInstance() {
        return new PermissionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.permissions_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCameraPermissionButton = view.findViewById(R.id.camera_permission_button);
        mCloseButton = view.findViewById(R.id.close_button);
        mMicrophonePermissionButton = view.findViewById(R.id.microphone_permission_button);
        mRecordingPermissionButton = view.findViewById(R.id.recording_permission_button);

        // Camera permission click listener.
        mCameraPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVideoPermissions();
            }
        });

        // Close button click listener.
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(false);
                // Closing hides the fragment and still notifies the host, so it can re-read the
                // recording state.
                mPermissionsFragmentInterface.onToggleRecordingState();
            }
        });

        // Microphone permission click listener.
        mMicrophonePermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVideoPermissions();
            }
        });

        // Recording permission click listener.
        mRecordingPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag set in toggle() holds the state a click switches to: "1" stores
                // recording as enabled and "0" as disabled. The fragment then hides and the host
                // is told to refresh.
                setRecordingEnabled(mRecordingPermissionButton.getTag() == "1");
                toggle(false);
                mPermissionsFragmentInterface.onToggleRecordingState();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException unless the host activity implements
        // PermissionsFragmentInterface. The reference is static, so it holds the most recently
        // attached host and is shared by every instance.
        mPermissionsFragmentInterface = (PermissionsFragmentInterface) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared with its own host, so a closed screen is not kept in memory.
        if (mPermissionsFragmentInterface == getActivity()) {
            mPermissionsFragmentInterface = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_VIDEO_PERMISSIONS) {
            // If the result array differs in length from the request, for example when an
            // interrupted request returns empty arrays, the generic message is shown instead of a
            // per-permission one.
            if (grantResults.length == VIDEO_PERMISSIONS.length) {
                for (int index = 0; index < grantResults.length; index++) {
                    int grantResult = grantResults[index];
                    String permission = permissions[index];
                    // Only the first denied permission gets a dialog, and the break keeps dialogs
                    // from stacking under the same tag. Any permission other than the camera is
                    // reported as the microphone.
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        ErrorDialog.newInstance(getString(permission.equals(
                                Manifest.permission.CAMERA
                        ) ? R.string.camera_permission_request : R.string.microphone_permission_request)).show(getChildFragmentManager(), FRAGMENT_DIALOG);
                        break;
                    }
                }
            } else {
                ErrorDialog.newInstance(getString(R.string.permissions_request)).show(getChildFragmentManager(), FRAGMENT_DIALOG);
            }

            // Icons and labels are refreshed whatever the outcome, so a partial grant still shows
            // its checkmark.
            toggleCameraPermissionButton();
            toggleMicrophonePermissionButton();

            // Enable recording if all permissions are granted.
            if (hasPermissionsGranted()) {
                setRecordingEnabled(true);
                toggle(false);
                mPermissionsFragmentInterface.onToggleRecordingState();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Check if the permission rationale should be shown for any of the given permissions.
     *
     * @param permissions Array of permissions being asked.
     * @return True if the permission rationale should be shown, false otherwise.
     */
    private boolean shouldShowRequestPermissionRationale(String[] permissions) {
        for (String permission : permissions) {
            // Returns true as soon as any one permission needs a rationale. An empty array returns
            // false.
            if (FragmentCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether all permissions have been granted by the user.
     *
     * @return True all permissions are granted, false otherwise.
     */
    public boolean hasPermissionsGranted() {
        for (String permission : VIDEO_PERMISSIONS) {
            // getActivity() supplies the context, so call this only while the fragment is
            // attached. The first missing grant ends the check.
            if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests permissions necessary for recording video.
     */
    private void requestVideoPermissions() {
        final String[] permissions = VIDEO_PERMISSIONS;
        // When the system asks for a rationale, an explanation dialog is shown first, and its OK
        // button issues the same request.
        if (shouldShowRequestPermissionRationale(permissions)) {
            new ConfirmationDialog().show(getChildFragmentManager(), FRAGMENT_DIALOG);
        } else {
            FragmentCompat.requestPermissions(this, permissions, REQUEST_VIDEO_PERMISSIONS);
        }
    }

    /**
     * A flag defining if recording is enabled or disabled.
     *
     * @return A flag defining if recording is enabled. A missing value defaults to disabled.
     */
    public boolean isRecordingEnabled() {
        GameSettings gameSettings = Game.getSettings();
        if (gameSettings == null) {
            return false;
        }

        return gameSettings.isRecordingEnabled;
    }

    /**
     * Define if the recording state (enabled/disabled) of the game.
     *
     * @param isRecordingEnabled The flag indicating if the recording state is enabled or disabled.
     */
    public void setRecordingEnabled(boolean isRecordingEnabled) {
        GameSettings gameSettings = Game.getSettings();
        if (gameSettings == null) {
            // With no stored settings yet, a new object is created with the requested flag. Both
            // paths then persist through save().
            gameSettings = new GameSettings(isRecordingEnabled);
        } else {
            gameSettings.isRecordingEnabled = isRecordingEnabled;
        }

        gameSettings.save();
    }

    /**
     * Toggle the permissions fragment.
     *
     * @param isActive A flag indicating if the fragment is shown or hidden.
     */
    public void toggle(boolean isActive) {
        // Update whether the permissions fragment is shown.
        PermissionsFragment.isActive = isActive;

        // Update the camera permission status.
        toggleCameraPermissionButton();

        // Update the microphone permission status.
        toggleMicrophonePermissionButton();

        // The static isActive flag is updated before the transaction commits, so it reflects the
        // requested state even while the show or hide is still pending.
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (PermissionsFragment.isActive) {
            // The button offers "disable" only when recording is stored as enabled and both
            // permissions are still held. A revoked permission therefore shows recording as off.
            boolean isRecordingEnabled = isRecordingEnabled() && hasPermissionsGranted();
            if (hasPermissionsGranted()) {
                // The tag holds the recording state a click on the button switches to.
                mRecordingPermissionButton.setTag(isRecordingEnabled ? "0" : "1");
                mRecordingPermissionButton.setText(
                        isRecordingEnabled
                                ? R.string.button_disable_recording
                                : R.string.button_enable_recording
                );
            } else {
                // Without the permissions, the button reads as disable, and a click stores
                // recording as disabled.
                mRecordingPermissionButton.setTag("0");
                mRecordingPermissionButton.setText(R.string.button_disable_recording);
            }

            // The fade applies only when showing. Hiding uses no custom animation.
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            ft.show(this);
        } else {
            ft.hide(this);
        }
        ft.commit();
    }

    /**
     * Toggle the camera permission button.
     */
    private void toggleCameraPermissionButton() {
        // Reads the live permission state each time, so the label also follows a grant or revoke
        // made in system settings once this runs again.
        boolean hasPermissionCamera = ActivityCompat.checkSelfPermission(
                getActivity(),
                Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED;

        // Update the camera permission status.
        mCameraPermissionButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                hasPermissionCamera ? R.drawable.ic_check_circle_black_24dp : 0,
                0,
                0,
                0
        );

        mCameraPermissionButton.setText(
                hasPermissionCamera
                        ? R.string.button_camera_permission_enabled
                        : R.string.button_camera_permission_disabled
        );
    }

    /**
     * Toggle the microphone permission button.
     */
    private void toggleMicrophonePermissionButton() {
        // Same as the camera button, checking RECORD_AUDIO.
        boolean hasPermissionMicrophone = ActivityCompat.checkSelfPermission(
                getActivity(),
                Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED;

        // Update the microphone permission status.
        mMicrophonePermissionButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                hasPermissionMicrophone ? R.drawable.ic_check_circle_black_24dp : 0,
                0,
                0,
                0
        );

        mMicrophonePermissionButton.setText(
                hasPermissionMicrophone
                        ? R.string.button_microphone_permission_enabled
                        : R.string.button_microphone_permission_disabled
        );
    }

    /**
     * Permissions fragment interface used to communicate with the hosting activity.
     */
    public interface PermissionsFragmentInterface {
        /**
         * Toggle the recording state.
         */
        void onToggleRecordingState();
    }

    /**
     * Shows OK/Cancel confirmation dialog about permission.
     */
    public static class ConfirmationDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // This dialog is shown through the child fragment manager, so the parent is the
            // PermissionsFragment and the result reaches its onRequestPermissionsResult.
            final Fragment parent = getParentFragment();
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.permissions_request)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Uses the same request code, so the result takes the
                            // REQUEST_VIDEO_PERMISSIONS branch.
                            FragmentCompat.requestPermissions(parent, VIDEO_PERMISSIONS, REQUEST_VIDEO_PERMISSIONS);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing.
                                }
                            })
                    .create();
        }
    }

    /**
     * Shows an error message dialog.
     */
    public static class ErrorDialog extends DialogFragment {
        /**
         * The argument key defining the message.
         */
        private static final String ARG_MESSAGE = "message";

        /**
         * Create a new instance of the error dialog.
         *
         * @param message The dialog message.
         * @return A new instance of the error dialog.
         */
        public static ErrorDialog newInstance(String message) {
            ErrorDialog errorDialog = new ErrorDialog();

            Bundle args = new Bundle();
            // The message travels in the arguments bundle, so it survives the fragment manager
            // recreating the dialog.
            args.putString(ARG_MESSAGE, message);
            errorDialog.setArguments(args);

            return errorDialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            return new AlertDialog.Builder(activity)
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Do nothing.
                        }
                    })
                    .create();
        }
    }
}
