// Stand-in for the app store's in-app billing service (a billing service, not rebuilt here).
// It answers that nothing is owned and that no purchase completes. Only a test's own call to
// answerPaid(true) makes it answer paid; setAvailable(false) makes it fail to set up.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Store {
    private static boolean available = true;
    private static boolean paid = false;

    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    public static void answerPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static boolean isAvailable(Context context) {
        return available;
    }

    public static boolean isOwned(String sku) {
        return paid;
    }

    public static Intent getBuyIntent(String sku) {
        return new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
    }

    public static boolean isPurchased(int resultCode, Intent data) {
        return paid && resultCode == Activity.RESULT_OK;
    }
}
