package com.zenbeza.voicechanger;

import android.content.Intent;
import android.view.View;

import com.android.vending.billing.Store;

/**
 * The "remove ads" purchase through the app store. setup() asks whether the item is owned;
 * startBuy() starts the store's purchase flow, whose answer comes back through
 * handleActivityResult. An owned or completed purchase is stored as BUY and hides the buy icon.
 */
public class BillingManager {
    static final String SKU_REMOVE_ADS = "remove_ads";
    static final int RC_REQUEST = 10001;

    private final MainActivity activity;

    public BillingManager(MainActivity activity) {
        this.activity = activity;
    }

    public void setup() {
        if (!Store.isAvailable(activity)) {
            activity.isProblem = true;
            activity.buyView.setVisibility(View.INVISIBLE);
        } else if (Store.isOwned(SKU_REMOVE_ADS)) {
            bought();
        }
    }

    public void startBuy() {
        activity.startActivityForResult(Store.getBuyIntent(SKU_REMOVE_ADS), RC_REQUEST);
    }

    /**
     * True only for the purchase flow's own request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_REQUEST) {
            return false;
        }
        if (Store.isPurchased(resultCode, data)) {
            bought();
        }
        return true;
    }

    private void bought() {
        activity.setBuyChoise();
        activity.isBuy = true;
        activity.buyView.setVisibility(View.INVISIBLE);
    }
}
