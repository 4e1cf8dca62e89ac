/*
 * Base activity that ties each screen to the session timeout and the barcode scanner. onCreate
 * builds the ScannerManager before it calls the onSetupActivity hook. onResume and onPause
 * register and unregister the scanner and report to SessionTimeout, and every user interaction
 * refreshes the session. Scanned barcodes go to onSearchQuery, which subclasses override, and the
 * image loader is built lazily on first request.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.managers.SessionTimeout;
import com.welviro.oetouch.scanner.ScannerManager;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.sdk.taskui.TaskActivity;

/**
 * Base of the app's activities: one setup hook for subclasses, the UI block during session
 * changes, the session timeout, the scanner link and an image loader.
 */
public class OETActivity extends TaskActivity {
    private ScannerManager scannerManager;
    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onSetupActivity, so subclass setup can already reach getScannerManager().
        scannerManager = new ScannerManager(this);
        onSetupActivity(savedInstanceState);
    }

    /**
     * Subclasses build their content here; they call super first.
     */
    protected void onSetupActivity(Bundle savedInstanceState) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        SessionTimeout.onActivityResumed(this);
        // Registered only while resumed; onPause undoes it before the activity leaves the
        // foreground.
        scannerManager.register();
    }

    @Override
    protected void onPause() {
        scannerManager.unregister();
        super.onPause();
        SessionTimeout.onUserAction(this);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        SessionTimeout.refreshSession(this);
    }

    /**
     * Shows a modal progress dialog while the session changes, and removes it after.
     */
    public void setBlocked(boolean blocked) {
        if (blocked) {
            showMessageDialog(R.string.loading);
        } else {
            hideProgressDialog();
        }
    }

    public void handleSessionAction(SessionManager.SessionAction action) {
    }

    /**
     * @return true when the query was used.
     */
    public boolean onSearchQuery(String query) {
        return false;
    }

    public void onBarcodeScanned(String barcode) {
        // A scanned barcode is handled exactly like a typed search query, and the result of
        // onSearchQuery is ignored here.
        onSearchQuery(barcode);
    }

    public void onScannerStateChanged() {
    }

    public ScannerManager getScannerManager() {
        return scannerManager;
    }

    public ImageLoader getImageLoader() {
        // Created on the first call and reused afterwards, so activities that never show images
        // never build one.
        if (imageLoader == null) {
            imageLoader = new ImageLoader(this);
        }
        return imageLoader;
    }
}
