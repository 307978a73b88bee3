/*
 * Builds the privacy policy alert from string resources; the caller must show the returned dialog.
 */
package com.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.valtavo.vpnlib.R;

/**
 * The app's privacy policy, shown from the main screen.
 */
public class DialogPolicy {

    /**
     * Returns the dialog without showing it; OK just dismisses it.
     */
    public Dialog buildDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.policy_title)
                .setMessage(R.string.policy_text)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .create();
    }
}
