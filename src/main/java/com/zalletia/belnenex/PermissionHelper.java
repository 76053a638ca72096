package com.zalletia.belnenex;

import android.content.Context;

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
        if (PermissionUtils.hasSelfPermissions((Context) mainActivity, STORAGE_PERMISSIONS)) {
            mainActivity.startCacheServer();
        } else {
            ActivityCompat.requestPermissions(mainActivity, STORAGE_PERMISSIONS, 0);
        }
    }

    static void handleRequestResult(@NonNull MainActivity mainActivity, int requestCode, int[] grantResults) {
        if (requestCode != 0) {
            if (requestCode == 1 && PermissionUtils.verifyPermissions(grantResults)) {
                mainActivity.startMirrorWithPermission();
            }
        } else if (PermissionUtils.verifyPermissions(grantResults)) {
            mainActivity.startCacheServer();
        }
    }

    static void requestAudioPermission(@NonNull MainActivity mainActivity) {
        if (PermissionUtils.hasSelfPermissions((Context) mainActivity, AUDIO_PERMISSIONS)) {
            mainActivity.startMirrorWithPermission();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(mainActivity, AUDIO_PERMISSIONS)) {
            mainActivity.showAudioRationale(new WeakPermissionRetry(mainActivity));
        } else {
            ActivityCompat.requestPermissions(mainActivity, AUDIO_PERMISSIONS, 1);
        }
    }

    private static final class WeakPermissionRetry implements PermissionRequest {
        private final WeakReference<MainActivity> activityRef;

        private WeakPermissionRetry(@NonNull MainActivity mainActivity) {
            this.activityRef = new WeakReference<>(mainActivity);
        }

        @Override // permissions.dispatcher.PermissionRequest
        public void proceed() {
            MainActivity mainActivity = this.activityRef.get();
            if (mainActivity == null) {
                return;
            }
            ActivityCompat.requestPermissions(mainActivity, PermissionHelper.AUDIO_PERMISSIONS, 1);
        }

        @Override // permissions.dispatcher.PermissionRequest
        public void cancel() {
        }
    }
}
