/*
 * Drives MainActivity's purchase and exit-promotion flows through Store, AdManager and Robolectric
 * shadows. Store's flags and AdManager.promoteAppName are static, so each test sets what it needs
 * and the @After method restores them. That keeps the tests independent of run order. A purchase
 * is simulated by tapping the buy icon, confirming the dialog and handing RESULT_OK back for the
 * activity the confirm started for a result.
 */
package com.zenbeza.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.android.vending.billing.Store;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * Runs after every test, even a failing one, and restores Store's field defaults of available
     * and unpaid.
     */
    @After
    public void storeAsItIs() {
        Store.answerPaid(false);
        Store.setAvailable(true);
        AdManager.promoteAppName = null;
    }

    /** Taps the buy icon, yes, and hands the store's answer back. */
    void buy(MainActivity activity) {
        Driver.tap(activity.buyView);
        Driver.click(AlertDialog.BUTTON_POSITIVE);
        // If confirming started nothing for a result, flow is null and the next line throws.
        ShadowActivity.IntentForResult flow = shadowOf(activity).getNextStartedActivityForResult();
        // The reply carries RESULT_OK with empty data. Store.isPurchased counts it as paid only
        // after answerPaid(true).
        shadowOf(activity).receiveResult(flow.intent, Activity.RESULT_OK, new Intent());
    }

    /** Job 9: the store as it is leaves the app unpaid; a paid answer is stored and hides the icon for good. */
    @Test
    public void removeAds() {
        MainActivity activity = Driver.start();
        buy(activity);
        // 0 means nothing was bought, and 1 after the paid answer below.
        assertEquals(0, activity.getBuyChoise());
        assertTrue(activity.buyView.isShown());

        Store.answerPaid(true);
        buy(activity);
        assertEquals(1, activity.getBuyChoise());
        assertFalse(activity.buyView.isShown());

        // Turning the paid answer off before restarting shows that the purchase outlives the
        // activity, because Store.isOwned now answers false.
        Store.answerPaid(false);
        activity = Driver.start();
        assertTrue(activity.isBuy);
        assertFalse(activity.buyView.isShown());
    }

    @Test
    public void storeUnavailableHidesTheBuyIcon() {
        // Store.isAvailable now returns false for the next start.
        Store.setAvailable(false);
        MainActivity activity = Driver.start();
        assertTrue(activity.isProblem);
        assertFalse(activity.buyView.isShown());
    }

    /** Job 10: Back shows the promotion; No counts and finishes; Yes opens its store page, and it is not offered again. */
    @Test
    public void promotionOnExit() {
        // Any package name works here; it only shows up in the market URI checked below.
        AdManager.promoteAppName = "com.example.promoted";
        MainActivity activity = Driver.start();
        activity.onBackPressed();
        assertTrue(activity.endPromoDialog.isShowing());
        // Id 100 acts as the No button and id 101 as Yes.
        activity.endPromoDialog.findViewById(100).performClick();
        assertEquals(1, activity.getNoCount());
        assertTrue(activity.isFinishing());

        activity = Driver.start();
        activity.onBackPressed();
        activity.endPromoDialog.findViewById(101).performClick();
        assertEquals(1, activity.getAdChoice());
        assertTrue(activity.isFinishing());
        // Yes opens a market details URI built from promoteAppName.
        assertEquals(Uri.parse("market://details?id=com.example.promoted"), shadowOf(activity).getNextStartedActivity().getData());

        assertNull(Driver.start().endPromoDialog);
    }

    /** Job 11: with an AppTurbo app installed, the fixed 2015 window refuses the unlock today. */
    @Test
    public void appOfTheDayRefusedToday() {
        PackageInfo appturbo = new PackageInfo();
        appturbo.packageName = "com.appturbo.appoftheday2015";
        MainActivity activity = Driver.start();
        // The package is installed after a first start, so the second start is the one that sees
        // it.
        shadowOf(activity.getPackageManager()).installPackage(appturbo);
        // This drops dialogs left by the first start, so the final check sees only what the second
        // start showed.
        ShadowDialog.reset();
        activity = Driver.start();

        assertTrue(activity.isAppturboUnlockable());
        assertFalse(activity.checkFreeTimePeriod());
        assertEquals(0, activity.getBuyChoise());
        assertTrue(activity.buyView.isShown());
        // The refused unlock shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
