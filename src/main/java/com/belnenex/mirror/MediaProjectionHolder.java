/*
 * Keeps one MediaProjection reachable from anywhere through a lazily created singleton.
 * setProjection stores it, getProjection and hasProjection read it, and stopProjection stops and
 * clears it.
 */
package com.belnenex.mirror;

import android.media.projection.MediaProjection;

/**
 * Holds a singleton that keeps the current MediaProjection.
 */
public class MediaProjectionHolder {
    /**
     * This field is static, so every instance sees the same projection.
     */
    private static MediaProjection projection;
    private static MediaProjectionHolder instance;
    public static MediaProjectionHolder getInstance(){
        if(instance==null){
            synchronized (MediaProjectionHolder.class){
                if(instance==null){
                    instance = new MediaProjectionHolder();
                }
            }
        }
        return instance;
    }

    public MediaProjection getProjection() {
        return projection;
    }

    public void setProjection(MediaProjection p) {
        projection = p;
    }

    public boolean hasProjection() {
        return projection != null;
    }
    public void stopProjection(){
        if(projection!=null) {
            // The projection is stopped before the reference is dropped, so a second call finds
            // null and does nothing.
            projection.stop();
            projection=null;
        }
    }



}
