/*
 * Decides when PushFragment may load files: with READ_EXTERNAL_STORAGE held it calls loadFiles at
 * once, otherwise it asks for the permission. The fragment routes the permission result back here,
 * and a full grant also calls loadFiles.
 */
package com.zalletia.push;

import android.Manifest;

import androidx.annotation.NonNull;

import permissions.dispatcher.PermissionUtils;

final class StoragePermissionHelper {
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };
    /**
     * Matched in onStoragePermissionResult, which ignores results carrying any other code.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 2;

    private StoragePermissionHelper() {
    }

    static void requestStoragePermission(@NonNull PushFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.requireActivity(),
                STORAGE_PERMISSIONS)) {
            fragment.loadFiles();
        } else {
            fragment.requestPermissions(STORAGE_PERMISSIONS, REQUEST_STORAGE_PERMISSION);
        }
    }

    static void onStoragePermissionResult(@NonNull PushFragment fragment,
                                          int requestCode,
                                          int[] grantResults) {
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // verifyPermissions needs every result granted; on a denial nothing is loaded.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                fragment.loadFiles();
            }
        }
    }
}
