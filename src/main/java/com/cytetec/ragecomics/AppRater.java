/*
 * Decides when to prompt the user to rate the app, and shows the prompt as a dialog with three
 * buttons. All state lives in the private SharedPreferences file "AppRater": the launch count, the
 * event count, the first launch time, the deadline set by remind-later, and two final-choice
 * flags. registerAppStarted and registerEvent bump their counters and then call
 * showDialogIfRequired, which shows the dialog only when every enabled threshold is met and no
 * remind-later deadline lies ahead. Choosing rate or no-thanks sets a flag that makes both
 * register methods return early, so the dialog never appears on its own again.
 */
package com.cytetec.ragecomics;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {
    private final static String PREFS_NAME = "AppRater";
    private final static String LAUNCH_COUNT_KEY = "launch_count";
    private final static String EVENT_COUNT_KEY = "event_count";
    private final static String INITIAL_LAUNCH_KEY = "initial_launch";
    private final static String DONT_SHOW_AGAIN_KEY = "dont_show_again";
    private final static String ALREADY_SHOWN_KEY = "already_shown";
    private final static String DONT_SHOW_UNTIL_KEY = "dont_show_until";
    /**
     * These are the defaults copied into the instance. showDialogIfRequired ignores any threshold
     * of zero or less, so the default of -1 for events turns the event check off.
     */
    public final static int DAYS_UNTIL_PROMPT = 10;
    public final static int LAUNCHES_UNTIL_PROMPT = 7;
    public final static int EVENTS_UNTIL_PROMPT = -1;
    public final static int REMIND_LATER_DAYS = 3;

    private final Context mContext;
    private String mAppName;
    private int mDaysUntilPrompt;
    private int mLaunchesUntilPrompt;
    private int mEventsUntilPrompt;
    private int mRemindLaterDays;
    /**
     * Each format goes through String.format with the app name as its only argument; a format
     * without %s just ignores the name.
     */
    private String mTitleFormat;
    private String mTextFormat;
    private String mRateItLabelFormat;
    private String mRemindMeLaterLabelFormat;
    private String mNoThanksLabelFormat;

    /**
     * Holds the one shared instance, created with the context of the first getInstance call.
     */
    private static AppRater Instance = null;

    private AppRater(Context context) {
        mContext = context;

        mDaysUntilPrompt = DAYS_UNTIL_PROMPT;
        mLaunchesUntilPrompt = LAUNCHES_UNTIL_PROMPT;
        mEventsUntilPrompt = EVENTS_UNTIL_PROMPT;
        mRemindLaterDays = REMIND_LATER_DAYS;

        mTitleFormat = "Rate %s";
        mTextFormat = "If you enjoy using %s, please take a moment to rate it. Thanks for your support!";
        mRateItLabelFormat = "Rate %s";
        mRemindMeLaterLabelFormat = "Remind me later";
        mNoThanksLabelFormat = "No, thanks";
    }

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String appName) {
        mAppName = appName;
    }

    public int getDaysUntilPrompt() {
        return mDaysUntilPrompt;
    }

    public void setDaysUntilPrompt(int daysUntilPrompt) {
        mDaysUntilPrompt = daysUntilPrompt;
    }

    public int getLaunchesUntilPrompt() {
        return mLaunchesUntilPrompt;
    }

    public void setLaunchesUntilPrompt(int launchesUntilPrompt) {
        mLaunchesUntilPrompt = launchesUntilPrompt;
    }

    public int getEventsUntilPrompt() {
        return mEventsUntilPrompt;
    }

    public void setEventsUntilPrompt(int eventsUntilPrompt) {
        mEventsUntilPrompt = eventsUntilPrompt;
    }

    public int getRemindLaterDays() {
        return mRemindLaterDays;
    }

    public void setRemindLaterDays(int remindLaterDays) {
        mRemindLaterDays = remindLaterDays;
    }

    public String getTitleFormat() {
        return mTitleFormat;
    }

    public void setTitleFormat(String titleFormat) {
        mTitleFormat = titleFormat;
    }

    public String getTextFormat() {
        return mTextFormat;
    }

    public void setTextFormat(String textFormat) {
        mTextFormat = textFormat;
    }

    public String getRateItLabelFormat() {
        return mRateItLabelFormat;
    }

    public void setRateItLabelFormat(String rateItLabelFormat) {
        mRateItLabelFormat = rateItLabelFormat;
    }

    public String getRemindMeLaterLabelFormat() {
        return mRemindMeLaterLabelFormat;
    }

    public void setRemindMeLaterLabelFormat(String remindMeLaterLabelFormat) {
        mRemindMeLaterLabelFormat = remindMeLaterLabelFormat;
    }

    public String getNoThanksLabelFormat() {
        return mNoThanksLabelFormat;
    }

    public void setNoThanksLabelFormat(String noThanksLabelFormat) {
        mNoThanksLabelFormat = noThanksLabelFormat;
    }

    /**
     * Returns the name set with setAppName, or otherwise the application's label resource read
     * through the package manager. It returns null if the package is not found, and the formats
     * then show the text "null".
     */
    public String getEffectiveAppName() {
        String appName;

        if (getAppName() != null) {
            appName = getAppName();
        } else {
            String pkgName = mContext.getPackageName();
            PackageInfo info;
            try {
                info = mContext.getPackageManager().getPackageInfo(pkgName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
            }
            appName = mContext.getString(info.applicationInfo.labelRes);
        }

        return appName;
    }

    private int daysSinceFirstLaunch(SharedPreferences prefs) {
        long initialLaunch = prefs.getLong(INITIAL_LAUNCH_KEY, 0);
        // Zero means no first launch has been recorded yet, so the day threshold stays unmet until
        // registerAppStarted stores a time.
        if (initialLaunch == 0) {
            return 0;
        } else {
            long now = System.currentTimeMillis();
            // Integer division truncates to whole days; 9.9 days counts as 9, which still fails a
            // 10-day threshold.
            return (int) ((now - initialLaunch) / (1000 * 60 * 60 * 24));
        }
    }

    /**
     * Only the rate and no-thanks buttons set these flags; remind-later does not.
     */
    private boolean dialogAlreadyShown(SharedPreferences prefs) {
        return prefs.getBoolean(ALREADY_SHOWN_KEY, false) ||
               prefs.getBoolean(DONT_SHOW_AGAIN_KEY, false);
    }

    private void showDialogIfRequired() {
        SharedPreferences prefs = getPreferences();

        // Every enabled check must pass. Counters are incremented before this runs, so with 7
        // launches required, the seventh call to registerAppStarted can show the dialog.
        if (mDaysUntilPrompt > 0 &&
                daysSinceFirstLaunch(prefs) < mDaysUntilPrompt) {
            return;
        }

        if (mLaunchesUntilPrompt > 0 &&
                prefs.getInt(LAUNCH_COUNT_KEY, 0) < mLaunchesUntilPrompt) {
            return;
        }

        if (mEventsUntilPrompt > 0 &&
                prefs.getInt(EVENT_COUNT_KEY, 0) < mEventsUntilPrompt) {
            return;
        }

        long dontShowUntil = prefs.getLong(DONT_SHOW_UNTIL_KEY, 0);

        // The default of 0 is never in the future, so this check only blocks after remind-later is
        // chosen.
        if (dontShowUntil > System.currentTimeMillis()) {
            return;
        }

        // The editor is handed to the button handlers, which write and commit only when the user
        // clicks.
        reallyShowDialog(prefs.edit());
    }

    private void reallyShowDialog(final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(mContext);
        final String appName = getEffectiveAppName();
        String title = String.format(mTitleFormat, appName);

        dialog.setTitle(title);

        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(mContext);
        String text = String.format(mTextFormat, appName);
        tv.setText(text);
        // This width is in raw pixels and is not scaled by density.
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        Button rateButton = new Button(mContext);
        String rateItText = String.format(mRateItLabelFormat, appName);
        rateButton.setText(rateItText);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is committed before the store activity starts, so it is kept even if
                // starting the activity throws.
                editor.putBoolean(ALREADY_SHOWN_KEY, true);
                editor.commit();

                String uriFormat = "market://details?id=%s";
                // Builds a store link from this app's own package name.
                String uriString = String.format(uriFormat, mContext.getPackageName());
                Uri uri = Uri.parse(uriString);

                mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                dialog.dismiss();
            }
        });
        ll.addView(rateButton);

        Button remindLaterButton = new Button(mContext);
        String remindMeText = String.format(mRemindMeLaterLabelFormat, appName);
        remindLaterButton.setText(remindMeText);
        remindLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One day is 86,400,000 ms, which still fits in an int; for 3 days the delta is
                // 259,200,000 ms, added to the current time.
                long millisecondsInDay = 24 * 60 * 60 * 1000;
                long delta = millisecondsInDay * mRemindLaterDays;
                long dontShowUntil = System.currentTimeMillis() + delta;

                editor.putLong(DONT_SHOW_UNTIL_KEY, dontShowUntil);
                editor.commit();
                dialog.dismiss();
            }
        });
        ll.addView(remindLaterButton);

        Button noThanksButton = new Button(mContext);
        // Closing the dialog in any other way, such as the back key, records nothing, so the next
        // register call can show it again.
        String noThanksText = String.format(mNoThanksLabelFormat, appName);
        noThanksButton.setText(noThanksText);
        noThanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putBoolean(DONT_SHOW_AGAIN_KEY, true);
                editor.commit();
                dialog.dismiss();
            }
        });
        ll.addView(noThanksButton);

        dialog.setContentView(ll);
        dialog.show();
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Shows the dialog at once, ignoring thresholds, flags and the deadline; the buttons still
     * record the user's choice.
     */
    public void showDialog() {
        SharedPreferences prefs = getPreferences();
        reallyShowDialog(prefs.edit());
    }

    public void registerEvent() {
        SharedPreferences prefs = getPreferences();
        if (dialogAlreadyShown(prefs)) {
            return;
        }

        // Counted only while no final choice is stored, since the method returned early otherwise.
        int eventCount = prefs.getInt(EVENT_COUNT_KEY, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(EVENT_COUNT_KEY, eventCount + 1);
        editor.commit();

        showDialogIfRequired();
    }

    public void registerAppStarted() {
        SharedPreferences prefs = getPreferences();
        if (dialogAlreadyShown(prefs)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        // The first launch time is written only once and goes out in the same commit as the launch
        // count.
        if (prefs.getLong(INITIAL_LAUNCH_KEY, 0) == 0) {
            editor.putLong(INITIAL_LAUNCH_KEY, System.currentTimeMillis());
        }

        int launchCount = prefs.getInt(LAUNCH_COUNT_KEY, 0);
        editor.putInt(LAUNCH_COUNT_KEY, launchCount + 1);
        editor.commit();

        showDialogIfRequired();
    }

    public void clearData() {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        // This commit has no pending changes; the key removals below go through the same editor
        // and are saved by the last commit.
        editor.commit();

        // Removing every key resets to the state of a fresh install, so counting and prompting
        // start over.
        String[] keysToRemove = new String[]{
            LAUNCH_COUNT_KEY,
            EVENT_COUNT_KEY,
            INITIAL_LAUNCH_KEY,
            DONT_SHOW_AGAIN_KEY,
            ALREADY_SHOWN_KEY,
            DONT_SHOW_UNTIL_KEY,
        };

        for (String k : keysToRemove) {
            editor.remove(k);
        }

        editor.commit();
    }

    /**
     * Later calls return the same instance and ignore their context argument.
     */
    static AppRater getInstance(Context context) {
        if (Instance == null) {
            Instance = new AppRater(context);
        }
        return Instance;
    }
}
