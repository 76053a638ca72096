/*
 * Checks the service agreement dialog that MainActivity shows on first start. Its text must name
 * the app and hold two links, each opening PrivacyPolicyActivity for its own bracketed title.
 * Disagree only shows a toast and keeps the dialog open. Agree saves the choice in shared
 * preferences, brings up the PushFragment tab, asks for storage and, once that is granted, starts
 * the image cache service; a later start then shows no dialog, and back on the dialog finishes the
 * activity.
 */
package com.zalletia.belnenex;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appotronics.appofly.R;
import com.zalletia.push.PushFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service agreement dialog of the first start (MainActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class AgreementDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Finds the agreement dialog among all shown dialogs by its content view, and only if it is
     * still showing; returns null when there is none, which the second-start check relies on.
     */
    private static Dialog agreementDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.tv_agreenment_content) != null) {
                return dialog;
            }
        }
        return null;
    }

    @Before
    public void discoverOnLoopback() {
        TestBox.discoverOnLoopback(app);
    }

    @Test
    public void firstStartAsksOnceAndAgreeOpensTheMediaTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = agreementDialog();
        Spanned text = (Spanned) ((TextView) dialog.findViewById(R.id.tv_agreenment_content)).getText();
        assertTrue(text.toString().contains(app.getString(R.string.app_name)));

        // Each link covers exactly its bracketed title and opens its page: the user agreement (0)
        // or the privacy policy (1).
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[] titles = {app.getString(R.string.privacy_user), app.getString(R.string.privacy_title)};
        for (ClickableSpan link : links) {
            // A page intent without the privacy_value extra gives -1, and titles[-1] throws, so a
            // missing extra fails the test.
            link.onClick(null);
            Intent page = shadowOf(main).getNextStartedActivity();
            assertEquals(PrivacyPolicyActivity.class.getName(), page.getComponent().getClassName());
            // The text between the span's start and end must be exactly that title wrapped in 《
            // and 》.
            assertEquals("《" + titles[page.getIntExtra("privacy_value", -1)] + "》",
                    text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        }

        dialog.findViewById(R.id.btn_dialog_service_agreenment_disagree).performClick();
        assertEquals(app.getString(R.string.agreenment_require), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.btn_dialog_service_agreenment_agree).performClick();
        // Idling runs the work posted after the agree click, so the dialog is gone and the tab is
        // in place before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(app.getSharedPreferences("com.belnenex.sharedpreference", Context.MODE_PRIVATE)
                .getBoolean("belnenex_sp_key_agree_service", false));
        boolean mediaTab = false;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Any PushFragment that is not detached counts as the media tab.
            mediaTab |= fragment instanceof PushFragment && !fragment.isDetached();
        }
        assertTrue(mediaTab);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // Granting storage starts the image cache.
        shadowOf(app).grantPermissions(storage);
        // The grant is recorded first, then the result callback is called directly with request
        // code 0 as if the system had answered.
        main.onRequestPermissionsResult(0, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        boolean cacheStarted = false;
        // Drains every started service intent; any one with the cache action is enough.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            cacheStarted |= "com.zalletia.belnenex.intent.CACHE_480X320".equals(service.getAction());
        }
        assertTrue(cacheStarted);

        // Clearing the shown dialogs means only the second start's dialogs are searched, while the
        // agreement saved above still holds.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(agreementDialog());
    }

    @Test
    public void backOnTheDialogClosesTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back on the dialog must finish MainActivity, not merely close the dialog.
        agreementDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
