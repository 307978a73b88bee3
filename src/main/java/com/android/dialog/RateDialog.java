/*
 * Prompts the user to rate the app and opens its store listing. A counter kept under "rate_count"
 * through Saver decides when show prompts. A positive answer in either showWithoutCount variant
 * writes -1 to that key, so show never prompts again after that. gotoPlay tries the store app's
 * market scheme first and falls back to the store web page when no activity handles that scheme.
 */
package com.android.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.activity.BaseActivity;
import com.valtavo.vpnlib.R;
import com.valtavo.vpnlib.Saver;

public class RateDialog {

    /**
     * Counts calls and prompts on every third one. Successive calls store 1 to 9 and show the
     * dialog at 3, 6 and 9. The tenth call reads 9, reaches 10 and returns without writing, so the
     * stored value stays 9 and no later call prompts.
     */
    public static void show(BaseActivity activity) {
        int rateCount = Saver.readInt(activity, "rate_count", 0);

        if (rateCount == -1) {
            return;
        }

        rateCount++;

        if (rateCount >= 10) {
            return;
        }
        Saver.write(activity, "rate_count", rateCount);
        if (rateCount % 3 == 0) {
            showWithoutCount(activity);
        }

    }

    public static void showWithoutCount(BaseActivity activity) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_rate, null);

        TextView textviewDev = view.findViewById(R.id.sub_title);
        textviewDev.setText("Thank For Using " + activity.getAppName());
        new MaterialDialog.Builder(activity)
                .customView(view, false)
                .positiveText("Go")
                .negativeText("Cancel")
                .autoDismiss(true)
                .onPositive((dialog, which) -> {
                    gotoPlay(activity);
                    // Marks the user as opted out, so show returns early from now on.
                    Saver.write(activity, "rate_count", -1);

                })

                .show();
    }

    public static void showWithoutCount(AppCompatActivity activity, String appName) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_rate, null);

        TextView textviewDev = view.findViewById(R.id.sub_title);
        textviewDev.setText("Enjoy " + appName);
        new MaterialDialog.Builder(activity)
                .customView(view, false)
                .positiveText("Go")
                .negativeText("Cancel")
                .autoDismiss(true)
                .onPositive((dialog, which) -> {
                    gotoPlay(activity);
                    Saver.write(activity, "rate_count", -1);

                })

                .show();
    }

    private static void gotoPlay(Context context) {
        try {
            Intent rateIntent = rateIntentForUrl(context, "market://details");
            context.startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            Intent rateIntent = rateIntentForUrl(context, "https://play.google.com/store/apps/details");
            context.startActivity(rateIntent);
        }

    }

    private static Intent rateIntentForUrl(final Context context, String url) {
        // Builds the url followed by ?id= and this app's package name.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, context.getPackageName())));
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;

        flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        intent.addFlags(flags);
        return intent;
    }
}
