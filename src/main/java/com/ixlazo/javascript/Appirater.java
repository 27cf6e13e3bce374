/*
 * Counts launches in its own preferences file and shows a rate dialog once at least five launches
 * are counted and three days have passed since the first. Rate opens the store listing and No stop
 * all further counting for good. Later clears the count and start date, so both thresholds apply
 * again from the next launch.
 */
package com.ixlazo.javascript;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import hr.lanlelin.n156249769.R;

/**
 * Asks the user to rate the app once it has been launched often enough over enough days.
 */
public class Appirater {

    private static final int LAUNCHES_UNTIL_PROMPT = 5;
    private static final int DAYS_UNTIL_PROMPT = 3;

    private static final String PREFS_NAME = "appirater";
    private static final String PREF_LAUNCH_COUNT = "launch_count";
    private static final String PREF_DATE_FIRST_LAUNCHED = "date_first_launch";
    private static final String PREF_DONT_SHOW_AGAIN = "dont_show_again";

    private final Activity activity;
    private final SharedPreferences prefs;

    public Appirater(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Counts a launch and asks for a rating when the thresholds are reached.
     */
    public void appLaunched() {
        // After Rate or No nothing is counted or shown again.
        if (prefs.getBoolean(PREF_DONT_SHOW_AGAIN, false)) {
            return;
        }
        // The count includes this launch, so the fifth call is the first that can prompt.
        long launchCount = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCHED, 0);
        // A stored 0 means no start has been recorded yet; the current time becomes the start.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
        }
        // commit writes synchronously, so the count is kept even if the dialog below is never
        // answered.
        prefs.edit().putLong(PREF_LAUNCH_COUNT, launchCount).putLong(PREF_DATE_FIRST_LAUNCHED, firstLaunch).commit();

        // Three days is 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms. With a start at time t, a fifth
        // launch at t plus two days does not prompt, while one at t plus three days does.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog();
        }
    }

    private void showRateDialog() {
        String appName = activity.getString(R.string.ixlazo_app_name);
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.appirater_title, appName))
                .setMessage(activity.getString(R.string.appirater_message, appName))
                .setPositiveButton(R.string.appirater_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The store listing is looked up by this app's own package name.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                        prefs.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).commit();
                    }
                })
                .setNeutralButton(R.string.appirater_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removing both keys makes the next launch count 1 and take a new start
                        // time, so another five launches over three days are needed.
                        prefs.edit().remove(PREF_LAUNCH_COUNT).remove(PREF_DATE_FIRST_LAUNCHED).commit();
                    }
                })
                .setNegativeButton(R.string.appirater_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).commit();
                    }
                })
                .show();
    }
}
