/*
 * Gates two MainActivity actions behind runtime permissions: write access to external storage
 * before startCacheServer, and audio recording before startMirrorWithPermission. Each request
 * method runs its action at once if the permission is already held. Otherwise it asks the system
 * using its own request code. The activity must pass the resulting callback to
 * handleRequestResult, which maps the code back to its action and runs it only if every result was
 * granted. For audio, a rationale step comes first when the platform asks for one.
 */
package com.zalletia.belnenex;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class PermissionHelper {
    private static final int AUDIO_REQUEST_CODE = 1;
    private static final String[] AUDIO_PERMISSIONS = {"android.permission.RECORD_AUDIO"};
    private static final int STORAGE_REQUEST_CODE = 0;
    private static final String[] STORAGE_PERMISSIONS = {"android.permission.WRITE_EXTERNAL_STORAGE"};

    private PermissionHelper() {
    }

    static void requestStoragePermission(@NonNull MainActivity mainActivity) {
        if (PermissionUtils.hasSelfPermissions(mainActivity, STORAGE_PERMISSIONS)) {
            mainActivity.startCacheServer();
        } else {
            ActivityCompat.requestPermissions(mainActivity, STORAGE_PERMISSIONS, STORAGE_REQUEST_CODE);
        }
    }

    static void handleRequestResult(@NonNull MainActivity mainActivity, int requestCode, int[] grantResults) {
        if (requestCode != STORAGE_REQUEST_CODE) {
            if (requestCode == AUDIO_REQUEST_CODE && PermissionUtils.verifyPermissions(grantResults)) {
                mainActivity.startMirrorWithPermission();
            }
        } else if (PermissionUtils.verifyPermissions(grantResults)) {
            mainActivity.startCacheServer();
        }
    }

    static void requestAudioPermission(@NonNull MainActivity mainActivity) {
        if (PermissionUtils.hasSelfPermissions(mainActivity, AUDIO_PERMISSIONS)) {
            mainActivity.startMirrorWithPermission();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(mainActivity, AUDIO_PERMISSIONS)) {
            mainActivity.showAudioRationale(new WeakPermissionRetry(mainActivity));
        } else {
            ActivityCompat.requestPermissions(mainActivity, AUDIO_PERMISSIONS, AUDIO_REQUEST_CODE);
        }
    }

    /**
     * Holds the activity weakly, so this object does not keep it reachable; proceed becomes a
     * no-op once the activity is collected, and cancel does nothing, which leaves mirroring
     * unstarted.
     */
    private static final class WeakPermissionRetry implements PermissionRequest {
        private final WeakReference<MainActivity> activityRef;

        private WeakPermissionRetry(@NonNull MainActivity mainActivity) {
            this.activityRef = new WeakReference<>(mainActivity);
        }

        @Override
        public void proceed() {
            MainActivity mainActivity = this.activityRef.get();
            if (mainActivity == null) {
                return;
            }
            ActivityCompat.requestPermissions(mainActivity, PermissionHelper.AUDIO_PERMISSIONS, AUDIO_REQUEST_CODE);
        }

        @Override
        public void cancel() {
        }
    }
}
