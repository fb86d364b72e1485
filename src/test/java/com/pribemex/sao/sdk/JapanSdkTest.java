/*
 * Robolectric tests of JapanSdk's billing and tracking calls. They run against the
 * PlayBillingService stub bound by initBilling, a local GameServer that records posted forms, and
 * the log tags Unity, Partytrack and JapanGameSdk. Each test starts from a cleared JapanSdk
 * instance and a purchase screen that does not pay, so tests expecting a purchase switch paying on
 * after initBilling. The GameHostExample helpers drive the purchase screen and idle the main
 * looper until the expected log appears.
 */
package com.pribemex.sao.sdk;

import static com.pribemex.sao.GameHostExample.initBilling;
import static com.pribemex.sao.GameHostExample.logged;
import static com.pribemex.sao.GameHostExample.runPurchaseScreen;
import static com.pribemex.sao.GameHostExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.PlayBillingService;
import com.onevcat.uniwebview.AndroidPlugin;
import com.pribemex.sao.server.GameServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JapanSdkTest {
    AndroidPlugin game;
    GameServer server;

    @Before
    public void setUp() throws Exception {
        newApi();
        // pays is a static flag of the stub, so it must be reset here or a paid purchase would
        // carry into the next test.
        PlayBillingService.setPaysForTest(false);
        game = Robolectric.buildActivity(AndroidPlugin.class).setup().get();
        server = new GameServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sets the static japanSdk field to null by reflection, so an earlier test's instance is not
     * reused through it.
     */
    static void newApi() throws Exception {
        Field api = JapanSdk.class.getDeclaredField("japanSdk");
        api.setAccessible(true);
        api.set(null, null);
    }

    static void pay(String extraInfo) {
        JapanSdk.pay("gem_100", "1", "120", "100 Gems", "", "1", "", extraInfo);
    }

    String extraInfo() {
        // Pipe-separated extra info ending with the local server's URL; the second test passes
        // only two parts to get a failure without a post.
        return "order1|uid42|s1|r1|channel7|120|" + server.url();
    }

    static String unity() {
        // Waits up to two seconds for a Unity message and returns the first one logged.
        waitFor(() -> !ShadowLog.getLogsForTag("Unity").isEmpty());
        return ShadowLog.getLogsForTag("Unity").get(0).msg;
    }

    @Test
    public void paidPurchaseIsTrackedConsumedPostedAndReported() {
        initBilling();
        PlayBillingService.setPaysForTest(true);
        pay(extraInfo());
        runPurchaseScreen(game);
        String message = unity();
        assertTrue(message, message.contains("\"name\":\"Pay\"") && message.contains("\"order_sn\":\"GPA."));
        // The tracked payment carries the item name, the price 120 as 120.0, JPY, and the count 1
        // given to pay.
        assertTrue(logged("Partytrack", "payment 100 Gems 120.0 JPY x1"));
        assertEquals(1, server.posts.size());
        String form = server.posts.get(0);
        assertTrue(form, form.contains("order_sn=GPA.") && form.contains("uid=uid42")
                && form.contains("channel_id=channel7") && form.contains("pay_amount=120"));
    }

    @Test
    public void unpaidOrUnreportablePurchaseFailsWithoutPost() {
        initBilling();
        pay(extraInfo());
        runPurchaseScreen(game);
        assertTrue(unity().contains("PayFail"));

        // Clearing the log makes unity() return the second purchase's message instead of the first
        // PayFail.
        ShadowLog.reset();
        PlayBillingService.setPaysForTest(true);
        pay("order1|uid42");
        runPurchaseScreen(game);
        assertTrue(unity().contains("PayFail"));
        assertTrue(server.posts.isEmpty());
    }

    @Test
    public void initConsumesAndPostsItemStillOwned() throws Exception {
        initBilling();
        PlayBillingService.setPaysForTest(true);
        pay(extraInfo());
        // paid, but the result never comes back to the game
        Robolectric.buildActivity(PlayBillingService.PurchaseScreen.class,
                shadowOf(game).getNextStartedActivityForResult().intent).create();
        // A fresh instance's init queries the inventory, finds the item still owned, and then
        // reports and posts it.
        newApi();
        initBilling();
        assertTrue(unity().contains("\"name\":\"Pay\""));
        assertTrue(server.posts.get(0).contains("uid=uid42"));
    }

    @Test
    public void billingUnavailableLogsSetupFailureAndPayFails() {
        // With the bind action declared unbindable, bindService returns false and setup fails at
        // once with billing unavailable.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        JapanSdk.getApi().init();
        assertTrue(logged("JapanGameSdk", "Problem setting up in-app billing"));
        pay(extraInfo());
        assertTrue(unity().contains("PayFail"));
    }

    @Test
    public void onActivityResultAnswersByState() {
        // Before init the answer is -1; after init, a foreign request code gives 0 and PAY_REQUEST
        // gives 1, with null data ending in PayFail.
        assertEquals(-1, JapanSdk.getApi().onActivityResult(JapanSdk.PAY_REQUEST, Activity.RESULT_OK, null));
        initBilling();
        assertEquals(0, JapanSdk.getApi().onActivityResult(1, Activity.RESULT_OK, null));
        assertEquals(1, JapanSdk.getApi().onActivityResult(JapanSdk.PAY_REQUEST, Activity.RESULT_OK, null));
        assertTrue(unity().contains("PayFail"));
    }

    @Test
    public void dataTrackingSendsDecimalIdsOnly() {
        // A numeric id is sent to Partytrack; the non-numeric one is only logged under
        // JapanGameSdk.
        JapanSdk.sdkDataTracking("12", "");
        JapanSdk.sdkDataTracking("abc", "");
        assertEquals(1, ShadowLog.getLogsForTag("Partytrack").size());
        assertTrue(logged("Partytrack", "event 12"));
        assertTrue(logged("JapanGameSdk", "\"abc\""));
    }
}
