/*
 * Robolectric tests of the splash screen's permission path: after the video, the app asks for
 * storage permission, and whether that is granted or denied, the splash starts AndroidPlugin and
 * finishes. A launch after the grant starts the game without a prompt.
 */
package com.pribemex.Splash;

import static com.pribemex.sao.GameHostExample.acceptPrompt;
import static com.pribemex.sao.GameHostExample.endVideo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;

import com.onevcat.uniwebview.AndroidPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Launches a splash, ends its video and accepts the prompt, checking that the prompt mentions
     * Storage and that storage is the first permission requested.
     */
    SplashActivity launchAndAccept() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String[] asked = acceptPrompt(splash);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().contains("Storage"));
        assertEquals(STORAGE, asked[0]);
        return splash;
    }

    void assertGameStarted(SplashActivity splash) {
        assertEquals(AndroidPlugin.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstRunPromptsThenGrantedStartsGameAndLaterRunsGoStraightOn() {
        SplashActivity splash = launchAndAccept();
        // The grant is recorded in the shadow application, so the later launch finds the
        // permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        splash.onRequestPermissionsResult(111, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertGameStarted(splash);

        // Kept to prove that the later launch shows no new dialog: the latest dialog must still be
        // this one.
        Object prompt = ShadowAlertDialog.getLatestDialog();
        SplashActivity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
        endVideo(later);
        assertSame(prompt, ShadowAlertDialog.getLatestDialog());
        assertGameStarted(later);
    }

    @Test
    public void deniedOptionalPermissionStillStartsGame() {
        SplashActivity splash = launchAndAccept();
        // No grant is recorded here; the denial alone must still let the game start.
        splash.onRequestPermissionsResult(111, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertGameStarted(splash);
    }
}
