/*
 * A static facade over the Glide singleton, letting callers reach Glide's lifecycle-bound request
 * managers, cache directories and test hooks without touching Glide directly. Each with overload
 * and getRequestManager passes its argument to the matching Glide.with and casts the result to
 * GlideRequests. Those casts assume the RequestManager is Glide's generated GlideRequests type,
 * which depends on the @GlideModule-annotated AppGlideModule being present. Otherwise they throw
 * ClassCastException.
 */
package com.zalletia.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

import java.io.File;

public final class GlideUtil {
    /**
     * Private and empty so the class cannot be instantiated; every member is static.
     */
    private GlideUtil() {
    }

    @NonNull
    public static Glide get(@NonNull Context context) {
        return Glide.get(context);
    }

    @NonNull
    public static GlideRequests with(@NonNull Activity activity) {
        // Requests made through the returned manager follow the activity's lifecycle and are
        // paused or cleared with it.
        return (GlideRequests) Glide.with(activity);
    }

    @Deprecated
    @NonNull
    public static GlideRequests with(@NonNull Fragment fragment) {
        // Overload for the platform android.app.Fragment; the androidx Fragment has its own
        // overload below.
        return (GlideRequests) Glide.with(fragment);
    }

    @NonNull
    public static GlideRequests with(@NonNull View view) {
        return (GlideRequests) Glide.with(view);
    }

    @NonNull
    public static GlideRequests with(@NonNull androidx.fragment.app.Fragment fragment) {
        return (GlideRequests) Glide.with(fragment);
    }

    @NonNull
    public static GlideRequests with(@NonNull FragmentActivity activity) {
        return (GlideRequests) Glide.with(activity);
    }

    @Nullable
    public static File getPhotoCacheDir(@NonNull Context context, @NonNull String cacheName) {
        // Null when Glide cannot provide the named cache directory, so callers must check before
        // use.
        return Glide.getPhotoCacheDir(context, cacheName);
    }

    @SuppressLint("VisibleForTests")
    @VisibleForTesting
    public static void tearDown() {
        // Releases the Glide singleton so the next get or with builds a fresh one; intended for
        // tests.
        Glide.tearDown();
    }

    @SuppressLint("VisibleForTests")
    @VisibleForTesting
    public static void initGlide(@NonNull Context context, @NonNull GlideBuilder builder) {
        // Initialises the singleton from the given builder instead of Glide's default setup.
        Glide.init(context, builder);
    }

    @Deprecated
    @SuppressLint("VisibleForTests")
    @VisibleForTesting
    public static void initGlideFromInstance(Glide glide) {
        Glide.init(glide);
    }

    @Nullable
    public static File getPhotoCacheDirectory(@NonNull Context context) {
        return Glide.getPhotoCacheDir(context);
    }

    @SuppressLint("VisibleForTests")
    @VisibleForTesting
    public static void enableHardwareBitmaps() {
        // Switches Glide's global setting to allow hardware bitmaps.
        Glide.enableHardwareBitmaps();
    }

    @NonNull
    public static GlideRequests getRequestManager(@NonNull Context context) {
        // Same cast as the with overloads, but for a plain Context; for a non-activity Context
        // Glide hands back its application-wide manager, whose requests are not tied to any
        // screen's lifecycle.
        return (GlideRequests) Glide.with(context);
    }
}
