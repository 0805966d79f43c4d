package com.evrobex.vending;

import android.net.Uri;

/**
 * Stand-in for the store's billing service (it can't be had here): packs the developer's wallet
 * address and payload into the extra data of a purchase request.
 */
public class PayloadHelper {
    public static String buildIntentPayload(String developerAddress, String developerPayload) {
        Uri.Builder builder = new Uri.Builder();
        if (developerAddress != null) {
            builder.appendQueryParameter("address", developerAddress);
        }
        if (developerPayload != null) {
            builder.appendQueryParameter("payload", developerPayload);
        }
        return builder.build().getEncodedQuery();
    }
}
