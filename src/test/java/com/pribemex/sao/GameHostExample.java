package com.pribemex.sao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.android.vending.billing.PlayBillingService;
import com.onevcat.uniwebview.AndroidPlugin;
import com.pribemex.Splash.SplashActivity;
import com.pribemex.sao.sdk.JapanSdk;
import com.pribemex.sao.server.GameServer;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the host's part (Android, the game's C# scripts, Google Play's screen) once,
 * and prints the app's log. Run it with: mvn test -Dtest=GameHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        // Android launches the splash; the video ends
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // the permission prompt: accept, Android grants
        String[] asked = acceptPrompt(splash);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        splash.onRequestPermissionsResult(111, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        AndroidPlugin game = startGame(splash);

        // Android: the game's server; Google Play's billing is bound in initBilling
        GameServer server = new GameServer();

        // the game's C# scripts
        initBilling();
        JapanSdk.sdkDataTracking("12", "");
        JapanSdk.pay("gem_100", "1", "120", "100 Gems", "", "1", "",
                "order1|uid42|s1|r1|channel7|120|" + server.url());
        // Google Play's purchase screen answers, and its result goes back to the game's activity
        runPurchaseScreen(game);
        waitFor(() -> logged("Unity", "Pay"));
        server.stop();
    }

    public static void endVideo(SplashActivity splash) {
        ViewGroup content = splash.findViewById(android.R.id.content);
        VideoView video = (VideoView) content.getChildAt(0);
        System.out.println("SPLASH: " + shadowOf(video).getVideoURIString() + " played to its end");
        shadowOf(video).getOnCompletionListener().onCompletion(null);
    }

    /** Ends the splash video, prints the prompt and presses accept; returns the permissions it asked for. */
    public static String[] acceptPrompt(SplashActivity splash) {
        endVideo(splash);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("PROMPT: " + shadowOf(prompt).getTitle() + " / " + shadowOf(prompt).getMessage());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(splash).getLastRequestedPermission().requestedPermissions;
    }

    public static AndroidPlugin startGame(Activity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("STARTED: " + next.getComponent().getClassName() + ", splash finishing: " + splash.isFinishing());
        return Robolectric.buildActivity(AndroidPlugin.class, next).setup().get();
    }

    /** Binds the Google Play stand-in as Android would, then calls init() as the C# scripts do. */
    public static void initBilling() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "PlayBillingService"),
                new PlayBillingService(RuntimeEnvironment.getApplication()));
        JapanSdk.getApi().init();
        waitFor(() -> logged("JapanGameSdk", "Query inventory finished"));
    }

    public static void runPurchaseScreen(Activity game) {
        IntentForResult buy = shadowOf(game).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(PlayBillingService.PurchaseScreen.class, buy.intent).create().get();
        shadowOf(game).receiveResult(buy.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    public static boolean logged(String tag, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(part)) return true;
        }
        return false;
    }

    /** Idles the main looper until done, for at most two seconds. */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
