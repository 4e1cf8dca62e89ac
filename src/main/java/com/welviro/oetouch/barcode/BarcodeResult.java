package com.welviro.oetouch.barcode;

import android.content.Intent;

/**
 * POJO for barcode scan result data
 */
public class BarcodeResult {

    private String barcode;

    public BarcodeResult(String barcode) {
        this.barcode = barcode;
    }

    /**
     * @param intent intent from which to unpack values
     * @return result or null if intent was not recognized result intent
     */
    public static BarcodeResult fromIntent(Intent intent) {
        // Only the action that toIntent sets is recognized. A matching intent without the extra
        // gives a result with a null barcode.
        if ("testing.testap.barcode.BARCODE_RESULT".equals(intent.getAction())) {
            return new BarcodeResult(intent.getStringExtra("EXTRA_BARCODE"));
        }

        return null;
    }

    /**
     * @return intent with barcode result extras
     */
    public Intent toIntent() {
        Intent intent = new Intent("testing.testap.barcode.BARCODE_RESULT");
        intent.putExtra("EXTRA_BARCODE", barcode);
        return intent;
    }

    public String getBarcode() {
        return barcode;
    }

}
