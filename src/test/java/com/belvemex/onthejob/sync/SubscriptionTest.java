/*
 * Checks how the sync status screen and the purchase screens show the sync server's subscription
 * answers. setUp starts the server, points the app at it, and registers two device accounts. The
 * status test writes the preferences of a finished setup, sets a state on the server, and reopens
 * the screen to read it again. The unpaid test starts sync for an account that has no state and
 * follows the prompt to the product list. waitFor polls, because these screens load in the
 * background and post back to the main thread.
 */
package com.belvemex.onthejob.sync;

import static com.belvemex.onthejob.sync.SyncTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.belvemex.onthejob.AppRun;
import com.belvemex.onthejob.HostParts;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.billing.ProductList;
import com.belvemex.onthejob.sync.server.SyncServer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Subscription status and the purchase screens with the stand-in server, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    /**
     * One account gets a subscription state on the server during a test; the other never gets one.
     */
    static final String ACCOUNT = "payer@example.com", UNPAID = "nopay@example.com";
    Context ctx;
    SyncServer server;

    @Before
    public void setUp() throws Exception {
        HostParts.install();
        ctx = RuntimeEnvironment.getApplication();
        server = SyncServerStart.startAndPointApp(ctx);
        shadowOf(AccountManager.get(ctx)).addAccount(new Account(ACCOUNT, "com.google"));
        shadowOf(AccountManager.get(ctx)).addAccount(new Account(UNPAID, "com.google"));
    }

    @Test
    public void statusScreenShowsTheServersSubscriptionState() throws Exception {
        // sync was set up on this device earlier; the server knows no subscription for the account
        SyncUtil.getPreferences(ctx).edit().putString("sync_account_name", ACCOUNT)
                .putBoolean("sync_first_upload_done", true).putBoolean("preferences_sync_active", true).commit();
        Activity status = openStatus();
        assertEquals("Subscription required", ((Toolbar) status.findViewById(R.id.headerToolbar)).getSubtitle());
        assertEquals("None", subscription(status));

        server.setSubscriptionState(ACCOUNT, "cqSubsStateValid");
        // The screen is opened again because the subscription is read when it starts.
        status = openStatus();
        assertEquals("Active", subscription(status));

        // the (hidden) My Purchases item opens the purchase list; the stand-in verifies none
        shadowOf(status).clickMenuItem(R.id.etbMyPurchases);
        Activity purchases = AppRun.followStarts(ctx, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), 0);
        // The purchase list also loads in the background, so the test waits for its empty-list
        // message.
        waitFor(() -> find(purchases.getWindow().getDecorView(), TextView.class, "No purchases were found for this account.") != null);
    }

    @Test
    public void unpaidSyncShowsThePromptThatOpensTheProducts() throws Exception {
        Map<String, String> product = new LinkedHashMap<>();
        product.put("code", "sync_year");
        product.put("title", "4W Sync, one year");
        // The product's title must appear on the product list; the expected row text ends in three
        // spaces.
        server.addProduct(product);
        SyncTest.startSync(ctx, UNPAID);
        // Without a subscription the first upload does not complete.
        assertFalse(SyncUtil.getPreferences(ctx).getBoolean("sync_first_upload_done", false));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProductList.class.getName(), next.getComponent().getClassName());
        Activity products = AppRun.followStarts(ctx, next, 0);
        waitFor(() -> find(products.getWindow().getDecorView(), TextView.class, "4W Sync, one year   ") != null);
    }

    private Activity openStatus() throws Exception {
        Activity status = AppRun.followStarts(ctx, new Intent(ctx, etbSyncStatus.class), 0);
        // The status row shows "Checking...." until the server has answered, so the screen is
        // returned only after that text changes.
        waitFor(() -> !"Checking....".equals(subscription(status)));
        return status;
    }

    private static String subscription(Activity status) {
        // The row is an included view, and its value is in the child with id text.
        return String.valueOf(((TextView) status.findViewById(R.id.etbSubscriptionStatus).findViewById(R.id.text)).getText());
    }

    /** Lets the screen's background work answer (it posts back to the main thread). */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 50 ms, about 20 seconds, idling the main looper after each sleep.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more after the last round, so a late success still passes.
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
