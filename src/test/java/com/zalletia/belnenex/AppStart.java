/*
 * Finds the launcher activity by querying MAIN/LAUNCHER within the app's own package and builds it
 * with that same launch intent. It then advances the main looper by 100 ms of looper time and
 * sleeps 100 ms of real time in turns, so both posted work and background threads move forward for
 * the whole run. Afterwards it walks the window's view tree printing visible, non-empty texts,
 * draws the window onto a white bitmap, lays a showing dialog centered over a dimmed layer, and
 * writes the result as PNG.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher would (the MAIN/LAUNCHER activity of the manifest) under
 * Robolectric, lets it run for -Drun.seconds, then prints the texts on screen and saves a picture
 * of the window to target/app-start.png. Not part of the test run; the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // commit is synchronous, so the discovery address is stored before the activity starts;
        // without the property it is 127.0.0.1.
        context.getSharedPreferences("com.belnenex.sharedpreference", Context.MODE_PRIVATE).edit()
                .putString("discovery_address", System.getProperty("discovery.address", "127.0.0.1"))
                .commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
        // The first matching activity is taken; an app with none would throw here.
        String name = found.get(0).activityInfo.name;
        System.out.println("Starting " + name);
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();

        // run.seconds defaults to 5 and is turned into an end time in milliseconds.
        long end = System.currentTimeMillis() + Long.parseLong(System.getProperty("run.seconds", "5")) * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // A last idle runs whatever became due in the final step.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("== screen: " + activity.getClass().getName());
        printTexts(root);
        Bitmap picture = draw(root, root.getWidth(), root.getHeight());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is drawn, and only while it is showing.
        if (dialog != null && dialog.isShowing()) {
            View dialogRoot = dialog.getWindow().getDecorView();
            System.out.println("== dialog");
            printTexts(dialogRoot);
            Canvas canvas = new Canvas(picture);
            // 0x88 alpha over black, about 53% opaque, dims the screen under the dialog.
            canvas.drawColor(0x88000000);
            // Centers the dialog: with a 480 px wide picture and a 320 px wide dialog, it shifts
            // by (480 − 320) / 2 = 80 px.
            canvas.translate((picture.getWidth() - dialogRoot.getWidth()) / 2f,
                    (picture.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
        }
        File out = new File(System.getProperty("user.dir"), "target/app-start.png");
        // Creates target/ if it is missing.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== picture: " + out);
    }

    private static Bitmap draw(View view, int width, int height) {
        // A view that was never laid out has a size of 0, and createBitmap rejects zero sizes, so
        // each side is at least 1 px.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
