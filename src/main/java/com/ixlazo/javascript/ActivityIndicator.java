/*
 * Gives the page show and dismiss calls for one indeterminate progress dialog. Both calls hop to
 * the UI thread, so the dialog field is only read and written there.
 */
package com.ixlazo.javascript;

import android.app.Activity;
import android.app.ProgressDialog;
import android.webkit.JavascriptInterface;

/**
 * A spinner dialog that the page shows while it works.
 */
public class ActivityIndicator {

    private final Activity activity;
    private ProgressDialog dialog;

    public ActivityIndicator(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void show() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A show while a dialog is still up reuses it, so repeated calls give one spinner.
                if (dialog == null || !dialog.isShowing()) {
                    dialog = ProgressDialog.show(activity, null, null, true);
                }
            }
        });
    }

    @JavascriptInterface
    public void dismiss() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Cleared even when the dialog was already gone, so the next show builds a fresh
                // one.
                dialog = null;
            }
        });
    }
}
