package com.zalletia.belnenex.service;

import android.content.Intent;

import com.zalletia.belnenex.BitmapHelper;
import com.zalletia.push.FileInfoUtil;

import java.io.File;
import java.util.concurrent.Executors;

import unnamed.AppLog;

/**
 * Image cache service: writes the 720p copy of each image in the folder given by the "dir" extra,
 * which ImageControl sends instead of the original when it exists.
 */
public class CacheService extends ConcurrentIntentService {

    public CacheService() {
        super(Executors.newSingleThreadExecutor());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String dir = intent == null ? null : intent.getStringExtra("dir");
        if (dir == null) return;
        File[] files = new File(dir).listFiles();
        if (files == null) return;
        BitmapHelper helper = BitmapHelper.getInstance(getApplicationContext());
        for (File file : files) {
            if (file.isFile() && FileInfoUtil.getMimeType(file.getName()).startsWith("image/")) {
                AppLog.debug("cache " + file.getAbsolutePath());
                helper.cacheAt720p(file);
            }
        }
    }
}
