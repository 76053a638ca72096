/*
 * Walks the settings screen in one test: About shows the app name and version and closes on back,
 * each agreement row opens PrivacyPolicyActivity on a page chosen by locale, the audio switch
 * starts on and writes its state to shared preferences, and back finishes the screen. Activities
 * opened from a row are built from the intent the settings activity started.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.appotronics.appofly.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen: About, the two agreement pages, the audio switch and back.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The file name of the page PrivacyPolicyActivity loads for this intent.
     */
    private static String pageOf(Intent intent) throws Exception {
        // Builds a new activity for each call, so a qualifier change made before the call decides
        // which page loads.
        PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.tv_service_agreement_content)).getLastLoadedUrl();
        // Keeps only the text after the last '/', so the assertions compare page names and not
        // full URLs.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    @Test
    public void rowsOpenTheirPagesAndTheAudioSwitchIsKept() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.settings_about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals(settings.getString(R.string.app_name),
                ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.about_back).performClick();
        assertTrue(about.isFinishing());

        settings.findViewById(R.id.settings_privacy_user).performClick();
        assertEquals("useragreement_en.html", pageOf(shadowOf(settings).getNextStartedActivity()));
        settings.findViewById(R.id.settings_privacy_policy).performClick();
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        assertEquals("privacy_en.html", pageOf(privacy));
        RuntimeEnvironment.setQualifiers("zh-rCN");
        // The same intent loads the Chinese page once the qualifiers are zh-rCN.
        assertEquals("privacy.html", pageOf(privacy));

        // The switch starts on and keeps its state where the mirror button reads it.
        SwitchCompat audio = settings.findViewById(R.id.switch_audio);
        assertTrue(audio.isChecked());
        audio.performClick();
        // Clicking the switch stores false under this key; reading it with a default of true shows
        // the value was actually written.
        assertFalse(settings.getSharedPreferences("com.belnenex.sharedpreference", Context.MODE_PRIVATE)
                .getBoolean("key_belnenex_transfer_audio_above_Q", true));
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A new settings screen reads the stored value back and shows the switch off.
        assertFalse(((SwitchCompat) again.findViewById(R.id.switch_audio)).isChecked());

        settings.findViewById(R.id.settings_back).performClick();
        assertTrue(settings.isFinishing());
    }
}
