/*
 * Static entry point for an analytics SDK. It records named events and activity lifecycle into
 * sessions, keeps per-session and lifetime event counts, stores and uploads sessions, and passes
 * config, extra config, promotions and open-intent updates to weakly held listeners. setKey and
 * setContext call Initialize so that MainHandler exists, then call begin, which does its one-time
 * startup only after both a key and a context are set. An event goes through beginEventWithName,
 * then countEvent, then dispatchEvent, and on to the hook manager. The resume and pause callbacks
 * open a Session and end it once no tracked activity remains for three seconds; endSession then
 * saves the session and sendSession uploads it. All state is in static fields: background threads
 * do the file and network work, while count merges and listener calls are posted to MainHandler.
 */
package com.bravibex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.bravibex.hooks.BraviBexHookManager;
import com.bravibex.obj.Event;
import com.bravibex.obj.Promotion;
import com.bravibex.obj.Session;
import com.bravibex.util.BraviBexUtil;
import com.bravibex.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BraviBex class is the main entry to the BraviBexSDK
 */
public class BraviBex {
    /**
     * Name of the manifest meta-data entry that findBraviBexKey reads, first on the activity and
     * then on the application element.
     */
    public static final String BRAVIBEX_KEY = "BRAVIBEX_KEY";
    /**
     * Default-preferences flag written right after the install ping thread starts, so the install
     * ping is sent at most once while the app's stored preferences last, whether or not the ping
     * succeeds.
     */
    private static final String HAS_RECORDED_INSTALL_KEY = "HAS_RECORDED_INSTALL";
    /**
     * Private app file that holds the serialized lifetime count map. It is rewritten each time the
     * last tracked activity pauses and is read back once in begin.
     */
    private static final String EVENT_COUNTS_FILENAME = "EventCounts";

    //BraviBex Configuration Parameters
    private static String Key = null;
    /**
     * Package-visible context used for preferences, files and common request parameters.
     * onActivityPaused and endSession use it without a null check, so it must be set before
     * activities start pausing.
     */
    static Context MainContext = null;


    /**
     * Get the BraviBexKey for the application
     */
    static public String getKey(Context context) {
        // A null result is not stored as a final answer: the next call reads the manifest again.
        // getKey never calls begin; only setKey does.
        if (Key == null) {
            Key = findBraviBexKey(context);
        }
        return Key;
    }


    /**
     * Set the BraviBex key for the application
     *
     * @param key The String key
     */
    static public void setKey(String key) {
        // Initialize runs before begin so that MainHandler already exists when begin posts its
        // count merge.
        Initialize();
        Key = key;
        begin();
    }

    /**
     * Set the application context for the application
     *
     * @param context The context to use
     */
    static public void setContext(Context context) {
        // Initialize creates its Handler on the thread that calls it, so the first of setKey or
        // setContext must be called on a thread that has a Looper. Setting a new context after
        // begin has run changes the context for later work but does not repeat startup.
        Initialize();
        MainContext = context;
        begin();
    }


    /////////////////////////
    //BraviBex Config Info//
    /////////////////////////

    private static Map<String, Object> Config = null;
    /**
     * Last extra config, converted from JSON to a map by onExtraConfigReceived, or null after a
     * null update or before any update.
     */
    private static Map<String, Object> ExtraConfig = null;
    /**
     * Each listener list is created lazily on its first add, so null means no listener was ever
     * added. Entries are weak, so a listener whose referent was collected stays in the list and is
     * skipped at dispatch.
     */
    private static List<WeakReference<ConfigListener>> ConfigListeners = null;
    private static List<WeakReference<ExtraConfigListener>> ExtraConfigListeners = null;
    private static List<WeakReference<PromotionsListener>> PromotionsListeners = null;
    private static List<WeakReference<IntentListener>> IntentListeners = null;

    /**
     * Last list passed to onPromotionsReceived, kept and returned as the same reference, or null
     * before any promotions arrive.
     */
    private static List<Promotion> Promotions = null;

    //////////////////////////////////////////////////
    //BraviBex Local Configuration Parameters     //
    //                                             //
    // These can be set at startup or where ever   //
    //  the user deems fit.                        //
    /////////////////////////////////////////////////

    private static boolean sIsTablet = false;


    /**
     * Set only by the app through setIsTablet; nothing in this class works out whether the device
     * is a tablet.
     */
    static public boolean isTablet() {
        return sIsTablet;
    }

    static public void setIsTablet(boolean isTablet) {
        sIsTablet = isTablet;
    }


    /**
     * Free-form app variant string, null until setVariant is called.
     */
    private static String sVariant = null;

    static public String getVariant() {
        return sVariant;
    }

    // You should call this to set a variant for the app
    static public void setVariant(String variant) {
        sVariant = variant;
    }


    //Flag to more easily know if we are debugging the application
    private static boolean sDebug = false;

    static public boolean isDebug() {
        return sDebug;
    }

    /**
     * Also sets the shared Log level: DEBUG when debug is true and INFO otherwise.
     */
    static public void setDebug(boolean debug) {
        sDebug = debug;
        Log.setLevel(debug ? Log.DEBUG : Log.INFO);
    }

    //Flag to track whether ads are disabled or not.
    //NOTE:  This is not persisted in any way, therefore you should restore this value on subsequent
    //startups if you want to maintain this particular state.
    private static boolean sAdsDisabled = false;


    static public boolean adsDisabled() {
        return sAdsDisabled;
    }

    /**
     * Held only in memory, so it resets to false at each process start.
     */
    static public void setAdsDisabled(boolean adsDisabled) {
        sAdsDisabled = adsDisabled;
    }


    //////////////////////////
    //BraviBex Code Section//
    //////////////////////////

    private static boolean sHasBegun = false;

    /**
     * One-time startup. It uploads sessions left on disk, sends the install ping the first time,
     * and merges the lifetime counts stored on disk into the live counts.
     */
    private static final void begin() {
        // Startup work runs only once both a key and a context are set; setKey and setContext each
        // call begin, so whichever arrives second triggers it. It runs once per process: a second
        // run would send the pending sessions again and add the stored counts again to live
        // totals that already include them.
        if ((Key != null) && (MainContext != null) && !sHasBegun) {
            sHasBegun = true;
            // sendPendingSessions starts its own thread and returns at once. The condition above
            // ensures that MainContext is non-null here.
            sendPendingSessions();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainContext);
            if (!prefs.getBoolean(HAS_RECORDED_INSTALL_KEY, false)) {
                Log.d("Registering install");
                // The request parameters are built on the calling thread before the worker starts,
                // so the worker only sends them.
                final Map<String, String> parameters = BraviBexManager.getCommonParameters(MainContext);
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        BraviBexUtil.pingUrl("https://install.telemetry.example/api/v1/install", parameters);
                    }
                })).start();
                // commit writes the flag synchronously. Because it follows the thread start rather
                // than the ping result, a failed ping is not retried on a later start.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(HAS_RECORDED_INSTALL_KEY, true);
                editor.commit();
            }
            try {
                // The file is opened on the calling thread. When it does not exist yet, as on a
                // first run before any activity has paused, FileNotFoundException is caught below
                // and no merge happens. The worker thread takes over the stream and is the one
                // that closes it.
                final FileInputStream is = MainContext.openFileInput(EVENT_COUNTS_FILENAME);
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ObjectInputStream objIn = new ObjectInputStream(is);
                            try {
                                // The file holds whatever onActivityPaused last wrote, which is a
                                // HashMap from event name to count.
                                Map<String, Integer> counts = (Map<String, Integer>) objIn.readObject();
                                if ((counts != null) && (counts.size() > 0)) {
                                    // The merge is posted to MainHandler so that it runs on the
                                    // same thread that normally updates sOverallCounts.
                                    // MainHandler must already exist, which setKey and setContext
                                    // ensure by calling Initialize before begin.
                                    MainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // When this process has counted nothing yet, the
                                            // stored map simply becomes the live map. Otherwise
                                            // the counts are added per name: for example, stored
                                            // {play=5} and live {play=2, buy=1} give {play=7,
                                            // buy=1}.
                                            if (sOverallCounts == null) {
                                                sOverallCounts = counts;
                                            } else {
                                                Iterator<Entry<String, Integer>> iterator = counts.entrySet().iterator();
                                                while (iterator.hasNext()) {
                                                    Entry<String, Integer> entry = iterator.next();
                                                    Integer count = sOverallCounts.get(entry.getKey());
                                                    int val = entry.getValue();
                                                    if (count != null) {
                                                        val += count;
                                                    }
                                                    sOverallCounts.put(entry.getKey(), val);
                                                }
                                            }
                                        }
                                    });
                                }
                            } catch (ClassNotFoundException ex) {

                            }
                            // A ClassNotFoundException leaves the counts unmerged but still
                            // reaches these closes. An IOException skips them, and closeQuietly
                            // closes the raw stream instead.
                            objIn.close();
                            is.close();
                        } catch (IOException ex) {
                            IOUtils.closeQuietly(is);
                        }
                    }
                })).start();
            } catch (FileNotFoundException ex) {

            }
        }
    }

    /**
     * Returns the stored reference itself, or null before any promotions have arrived.
     */
    static public List<Promotion> getPromotions() {
        return Promotions;
    }

    /**
     * False both when no list has arrived and when the list is empty.
     */
    static public boolean getHasPromotions() { return (Promotions != null) && (Promotions.size() > 0); }

    /**
     * logEventWithName records an instant event (waitForEnd false); beginEventWithName records an
     * event that stays open until endEventWithName is called with the same name.
     */
    static public void logEventWithName(String name) {
        beginEventWithName(name, false, null);
    }

    static public void logEventWithName(String name, Map<String, Object> parameters) {
        beginEventWithName(name, false, parameters);
    }

    static public void beginEventWithName(String name) {
        beginEventWithName(name, true, null);
    }

    static public void beginEventWithName(String name, Map<String, Object> parameters) {
        beginEventWithName(name, true, parameters);
    }

    /**
     * The event is added to a session only while one is open, which means after some activity has
     * resumed. It is counted and sent to hooks either way, so hooks see events that are never
     * uploaded.
     */
    static private void beginEventWithName(String name, boolean waitForEnd, Map<String, Object> parameters) {
        Event event = new Event(name, waitForEnd, parameters);
        if (sSession != null) {
            sSession.addEvent(event);
        }
        countEvent(event);
        dispatchEvent(event, Event.EVENT_STATUS_BEGAN);
    }

    /**
     * Ending is looked up by name in the current session. With no open session, or when
     * Session.endEventNamed returns null, nothing is dispatched. Counts are left unchanged because
     * the event was counted when it began.
     */
    static public void endEventWithName(String name) {
        if (sSession != null) {
            Event event = sSession.endEventNamed(name);
            if (event != null) {
                // The counts are not bumped again on end.
                dispatchEvent(event, Event.EVENT_STATUS_ENDED);
            }
        }
    }

    /**
     * Returns the first live activity found in sActivities. Because the set is a HashSet, which
     * one is returned is unspecified when several are tracked. Returns null when none is tracked.
     */
    static public Activity getActiveActivity() {
        if (sActivities != null) {
            Iterator<WeakReference<Activity>> iter = sActivities.iterator();
            while (iter.hasNext()) {
                WeakReference<Activity> ref = iter.next();
                Activity activity = ref.get();
                if (activity != null) {
                    return activity;
                }
            }
        }
        return null;
    }

    /**
     * sSessionCounts is reset to null by endSession, so each session counts from zero.
     * sOverallCounts is saved to EVENT_COUNTS_FILENAME and restored by begin.
     */
    private static Map<String, Integer> sSessionCounts = null;     //Tracks counts of events for the entire session
    static Map<String, Integer> sOverallCounts = null;      //Tracks counts of events across entire app usage

    /**
     * Synthetic events (the resume and pause events built internally) and events without a name
     * are not counted. Otherwise both maps go up by one: the third "play" of a session, after 10
     * lifetime plays, leaves session 3 and overall 11.
     */
    static private void countEvent(Event event) {
        if (!event.isSynthetic()) {
            String name = event.getName();
            if (name != null) {
                if (sSessionCounts == null) {
                    sSessionCounts = new HashMap<String, Integer>();
                }
                if (sOverallCounts == null) {
                    sOverallCounts = new HashMap<String, Integer>();
                }

                Integer count = sSessionCounts.get(name);
                if (count != null) {
                    sSessionCounts.put(name, count + 1);
                } else {
                    sSessionCounts.put(name, 1);
                }
                count = sOverallCounts.get(name);
                if (count != null) {
                    sOverallCounts.put(name, count + 1);
                } else {
                    sOverallCounts.put(name, 1);
                }
            }
        }
    }

    //////////////////
    //Event Dispatch//
    //////////////////

    static private void dispatchEvent(Event event, int type) {
        // Counts are read after countEvent has already run, so they include the current event. An
        // unnamed event, or a name never counted, reports 0 for both.
        int sessionCount = 0;
        int overallCount = 0;
        String name = event.getName();
        if (name != null) {
            if (sSessionCounts != null) {
                Integer count = sSessionCounts.get(name);
                if (count != null) {
                    sessionCount = count;
                }
            }
            if (sOverallCounts != null) {
                Integer count = sOverallCounts.get(name);
                if (count != null) {
                    overallCount = count;
                }
            }
        }
        BraviBexHookManager.getInstance().propagateEvent(event, type, overallCount, sessionCount);
    }


    //////////////////////////
    //BraviBex Config Logic//
    //////////////////////////

    //ConfigListener interface
    public static interface ConfigListener {
        void onConfigReceived(Map<String, Object> config);
    }

    /**
     * Duplicates are checked by identity against live referents. A listener that is already
     * present, or that is added a second time, is not wrapped again.
     */
    static public void addConfigListener(final ConfigListener listener) {
        if (ConfigListeners == null) {
            ConfigListeners = new ArrayList<WeakReference<ConfigListener>>();
        }

        //Ensure listener is not duplicated
        Iterator<WeakReference<ConfigListener>> iter = ConfigListeners.iterator();
        while (iter.hasNext()) {
            WeakReference<ConfigListener> ref = iter.next();
            if (ref.get() == listener) {
                return;
            }
        }
        ConfigListeners.add(new WeakReference(listener));
    }

    /**
     * Removes only the first matching entry; add refuses duplicates, so there is at most one. A
     * null argument matches, and removes, the first entry whose referent has been collected.
     */
    static public void removeConfigListener(final ConfigListener listener) {
        if (ConfigListeners != null) {
            for (int ii = 0; ii < ConfigListeners.size(); ii++) {
                WeakReference<ConfigListener> ref = ConfigListeners.get(ii);
                if (ref.get() == listener) {
                    ConfigListeners.remove(ii);
                    return;
                }
            }
        }
    }

    //BraviBexExtraConfigListener interface
    public static interface ExtraConfigListener {
        /**
         * Receives the ExtraConfig map on MainHandler's thread; the map is null when the last
         * update was null.
         */
        void onExtraConfigReceived(Map<String, Object> config);
    }

    /**
     * Same identity-based duplicate check as addConfigListener.
     */
    static public void addExtraConfigListener(final ExtraConfigListener listener) {
        if (ExtraConfigListeners == null) {
            ExtraConfigListeners = new ArrayList<WeakReference<ExtraConfigListener>>();
        }

        //Ensure listener is not duplicated
        Iterator<WeakReference<ExtraConfigListener>> iter = ExtraConfigListeners.iterator();
        while (iter.hasNext()) {
            WeakReference<ExtraConfigListener> ref = iter.next();
            if (ref.get() == listener) {
                return;
            }
        }
        ExtraConfigListeners.add(new WeakReference(listener));
    }

    /**
     * Removes at most one entry, like removeConfigListener.
     */
    static public void removeExtraConfigListener(final ExtraConfigListener listener) {
        if (ExtraConfigListeners != null) {
            for (int ii = 0; ii < ExtraConfigListeners.size(); ii++) {
                WeakReference<ExtraConfigListener> ref = ExtraConfigListeners.get(ii);
                if (ref.get() == listener) {
                    ExtraConfigListeners.remove(ii);
                    return;
                }
            }
        }
    }

    public static interface PromotionsListener {
        /**
         * Receives the Promotions field as it stands when the posted dispatch runs, which may be
         * null.
         */
        void onPromotionsUpdated(List<Promotion> promotions);
    }

    /**
     * Same identity-based duplicate check as addConfigListener.
     */
    static public void addPromotionsListener(final PromotionsListener listener) {
        if (PromotionsListeners == null) {
            PromotionsListeners = new ArrayList<WeakReference<PromotionsListener>>();
        }

        //Ensure listener is not duplicated
        Iterator<WeakReference<PromotionsListener>> iter = PromotionsListeners.iterator();
        while (iter.hasNext()) {
            WeakReference<PromotionsListener> ref = iter.next();
            if (ref.get() == listener) {
                return;
            }
        }
        PromotionsListeners.add(new WeakReference(listener));
    }

    /**
     * Removes at most one entry, like removeConfigListener.
     */
    static public void removePromotionsListener(final PromotionsListener listener) {
        if (PromotionsListeners != null) {
            for (int ii = 0; ii < PromotionsListeners.size(); ii++) {
                WeakReference<PromotionsListener> ref = PromotionsListeners.get(ii);
                if (ref.get() == listener) {
                    PromotionsListeners.remove(ii);
                    return;
                }
            }
        }
    }

    //IntentListener interface.
    public interface IntentListener {
        /**
         * Returning true claims the intent and stops onOpenIntent from offering it to later
         * listeners.
         */
        boolean onOpenIntent(Intent intent);
    }

    /**
     * Listeners are kept in insertion order, and that order decides which one is asked first in
     * onOpenIntent.
     */
    static public void addIntentListener(final IntentListener listener) {
        if (IntentListeners == null) {
            IntentListeners = new ArrayList<WeakReference<IntentListener>>();
        }

        //Ensure listener is not duplicated
        Iterator<WeakReference<IntentListener>> iter = IntentListeners.iterator();
        while (iter.hasNext()) {
            WeakReference<IntentListener> ref = iter.next();
            if (ref.get() == listener) {
                return;
            }
        }
        IntentListeners.add(new WeakReference(listener));
    }

    /**
     * Removes at most one entry, like removeConfigListener.
     */
    static public void removeIntentListener(final IntentListener listener) {
        if (IntentListeners != null) {
            for (int ii = 0; ii < IntentListeners.size(); ii++) {
                WeakReference<IntentListener> ref = IntentListeners.get(ii);
                if (ref.get() == listener) {
                    IntentListeners.remove(ii);
                    return;
                }
            }
        }
    }


    /////////////
    //Lifecycle//
    /////////////

    static private Set<WeakReference<Activity>> sActivities = null;
    static private Session sSession = null;

    /**
     * Sends hooks a synthetic resume event that carries the activity as a parameter, then tracks
     * the activity. Synthetic events are not counted or stored in the session. sActivities must
     * already be non-null; both callers ensure this.
     */
    static private void generateResumedEvent(Activity activity) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(Event.EVENT_ACTIVITY_PARAMETER_NAME, activity);
        Event event = new Event(Event.EVENT_ACTIVITY_RESUMED, false, parameters);
        event.setSynthetic(true);
        dispatchEvent(event, Event.EVENT_STATUS_BEGAN);

        sActivities.add(new WeakReference<Activity>(activity));
    }

    /**
     * Activities are matched by identity with the tracked referents, so a repeated resume of a
     * tracked activity returns early: no second resume event and no session check.
     */
    static public void onActivityResumed(Activity activity) {
        Log.d("Resumed activity " + activity);
        if (sActivities == null) {
            sActivities = new HashSet<WeakReference<Activity>>();
        }
        //Ensure activity is not added more than once.
        Iterator<WeakReference<Activity>> iterator = sActivities.iterator();
        while (iterator.hasNext()) {
            WeakReference<Activity> ref = iterator.next();
            if (ref.get() == activity) {
                return;
            }
        }

        generateResumedEvent(activity);

        // A session opens on the first resume of an untracked activity when none is open. Later
        // untracked activities join the existing session.
        if (sSession == null) {
            beginSession();
        }
        Log.d("Activities " + sActivities);
    }

    static public void onActivityPaused(Activity activity) {
        Log.d("Paused activity " + activity);

        if (sActivities != null) {
            // Iterating over a copy lets entries be removed from sActivities during the loop.
            // Entries whose activity has been collected are pruned as well.
            Iterator<WeakReference<Activity>> iterator = new HashSet<WeakReference<Activity>>(sActivities).iterator();
            while (iterator.hasNext()) {
                WeakReference<Activity> ref = iterator.next();
                if ((ref.get() == activity) || (ref.get() == null)) {
                    sActivities.remove(ref);
                }
            }
        }

        // The pause event goes to hooks even for an activity that was never tracked.
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(Event.EVENT_ACTIVITY_PARAMETER_NAME, activity);
        Event event = new Event(Event.EVENT_ACTIVITY_PAUSED, false, parameters);
        event.setSynthetic(true);
        dispatchEvent(event, Event.EVENT_STATUS_BEGAN);

        //Trigger a session end if no activities remain
        if (sActivities != null) {
            // When the last tracked activity leaves, the lifetime counts are saved and the session
            // end is scheduled.
            if (sActivities.size() == 0) {
                //Save event counts
                if (sOverallCounts != null) {
                    // The snapshot is taken on this thread, so the writer serializes a stable copy
                    // while events keep updating the live map.
                    final Map<String, Integer> counts = new HashMap<String, Integer>(sOverallCounts);
                    try {
                        // MODE_PRIVATE replaces any earlier contents of the file. The stream is
                        // opened here and closed by the writer thread; write errors are dropped,
                        // which leaves the file partly written or empty.
                        final FileOutputStream os = MainContext.openFileOutput(EVENT_COUNTS_FILENAME, Context.MODE_PRIVATE);
                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ObjectOutputStream objOut = new ObjectOutputStream(os);
                                    objOut.writeObject(counts);
                                    objOut.close();
                                    os.close();
                                } catch (IOException e) {

                                }
                            }
                        })).start();
                    } catch (FileNotFoundException e) {

                    }
                }
                //////////////
                //Workaround for apps breaking to a new activity for a few seconds, then returning to the main activity
                //////////////
                MainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if ((sActivities != null) && (sActivities.size() == 0)) {
                            endSession();
                        }
                        Log.d("Activities " + sActivities);
                    }
                }, 3 * 1000);
            }
        }
        Log.d("Activities " + sActivities);
    }


    ////////////////////
    //Session Tracking//
    ////////////////////

    static private void beginSession() {
        Log.d("Beginning session");
        sSession = new Session();
    }

    /**
     * The session is saved to a file before upload, so if the upload does not complete the file
     * remains for sendPendingSessions on the next start. sendSession deletes it only from its
     * pingUrl callback.
     */
    static private void endSession() {
        Log.d("Ending session");
        sSessionCounts = null;
        if (sSession != null) {
            sSession.end();
            File sessionFile = sSession.save(MainContext);
            sendSession(sSession, sessionFile);
            sSession = null;
        }
    }

    /**
     * Runs once from begin. Each file in the sessions directory is deserialized on a background
     * thread and handed to sendSession, which starts another thread per session.
     */
    static private void sendPendingSessions() {
        if (MainContext != null) {
            final File sessionsDirectory = Session.getSessionsDirectory(MainContext);
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // File.list returns null when the directory is missing or cannot be read, and
                    // then nothing is sent.
                    String[] filenames = sessionsDirectory.list();
                    if (filenames != null) {
                        for (int ii = 0; ii < filenames.length; ii++) {
                            final File file = new File(sessionsDirectory, filenames[ii]);
                            String path = file.getAbsolutePath();
                            Log.d("Sending pending session " + path);
                            Object object = null;
                            FileInputStream fis = null;
                            try {
                                fis = new FileInputStream(path);
                                if (fis != null) {
                                    ObjectInputStream ois = new ObjectInputStream(fis);
                                    if (ois != null) {
                                        object = ois.readObject();
                                        ois.close();
                                    }
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                                IOUtils.closeQuietly(fis);
                                file.delete();
                                continue;
                            }
                            // A readable object that is not a Session is skipped and its file is
                            // left in place.
                            if ((object != null) && (object instanceof Session)) {
                                sendSession((Session) object, file);
                            }
                        }
                    }
                }
            })).start();
        }
    }

    /**
     * Builds and sends the upload on a new thread: the common parameters, the session start "s"
     * and end "e" as decimal strings, and "ev", a JSON object that groups events by name. For
     * example {"play":[{"s":"100","e":"160","p":{"lvl":2}}]}, where events without a name go under
     * "".
     */
    static private void sendSession(final Session session, final File file) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // file can be null, and then the upload still happens but nothing is deleted
                // afterward.
                Log.d("Sending session " + ((file != null) ? file.toString() : "null"));
                Map<String, String> parameters = BraviBexManager.getCommonParameters(MainContext);
                parameters.put("s", Long.toString(session.getStarted()));
                parameters.put("e", Long.toString(session.getEnded()));
                List<Event> events = session.getEvents();
                if ((events != null) && (events.size() > 0)) {
                    JSONObject object = new JSONObject();
                    Iterator<Event> iter = events.iterator();
                    while (iter.hasNext()) {
                        Event event = iter.next();
                        String name = "";
                        if (event.getName() != null) {
                            name = event.getName();
                        }
                        JSONArray array;
                        try {
                            // org.json's getJSONArray throws when the key is absent. That is used
                            // here to create and store the array the first time a name appears.
                            array = object.getJSONArray(name);
                        } catch (JSONException e) {
                            array = new JSONArray();
                            try {
                                object.put(name, array);
                            } catch (JSONException e2) {
                                Log.e("Error preparing events ", e2);
                                // A JSON error abandons the whole upload without calling pingUrl,
                                // so the session file is kept.
                                return;
                            }
                        }
                        JSONObject event_object = new JSONObject();
                        try {
                            event_object.put("s", Long.toString(event.getStarted()));
                            // "e" is written only for ended events; instant events and events
                            // still open at session end carry only "s".
                            if (event.isEnded()) {
                                event_object.put("e", Long.toString(event.getEnded()));
                            }
                        } catch (JSONException e) {
                            Log.e("Error preparing events ", e);
                            return;
                        }
                        Map<String, Object> eventParameters = event.getParameters();
                        if (eventParameters != null) {
                            try {
                                if (eventParameters.size() > 0) {
                                    JSONObject event_params = new JSONObject();
                                    Iterator<Entry<String, Object>> ee_iter = eventParameters.entrySet().iterator();
                                    while (ee_iter.hasNext()) {
                                        Entry<String, Object> param = ee_iter.next();
                                        // Values go through JSONObject.put. One it rejects, such
                                        // as a non-finite double, throws JSONException and cancels
                                        // the upload below.
                                        event_params.put(param.getKey(), param.getValue());
                                    }
                                    event_object.put("p", event_params);
                                }
                            } catch (JSONException e) {
                                Log.e("Error preparing events ", e);
                                return;
                            }
                        }
                        array.put(event_object);
                    }
                    // "ev" is sent only when the session holds at least one event.
                    parameters.put("ev", object.toString());
                }
                // The callback deletes the session file when one was given, so a successful send
                // does not leave it for sendPendingSessions.
                BraviBexUtil.pingUrl("https://session.telemetry.example/api/v1/session", parameters, new Runnable() {
                    @Override
                    public void run() {
                        if (file != null) {
                            Log.d("Deleting session file " + file);
                            file.delete();
                        }
                    }
                });
            }
        })).start();
    }

    /////////////////////
    //Shared Dispatcher//
    /////////////////////

    static Handler MainHandler;

    /**
     * The no-argument Handler binds to the Looper of the calling thread. Only the first call
     * creates it, so that thread receives every later post from runOnUiThread, the count merge and
     * the session-end timer.
     */
    public static void Initialize() {
        if (MainHandler == null) {
            Log.d("Initializing BraviBex shared state");
            MainHandler = new Handler();
        }
    }

    /**
     * Always posts, even when called from the handler's own thread, so the runnable runs later and
     * never inline. Before Initialize, the runnable is dropped and an error is logged.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (MainHandler != null) {
            MainHandler.post(runnable);
        } else {
            Log.e("MainHandler has not been initialized!!");
        }
    }


    /////////////////////////
    //Config Event Dispatch//
    /////////////////////////

    //Dispatch Config Change Event
    public static void onConfigReceived(JSONObject config) {
        //Set the local config
        if (config != null) {
            // The config is replaced as a whole, and a null update clears it for later listener
            // calls.
            Config = BraviBexUtil.JSONObjectToMap(config);
        } else {
            Config = null;
        }

        //Dispatch config changed event to listeners
        if ((ConfigListeners != null) || (((sSession != null) & (sActivities != null)) && (sActivities.size() == 1))) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (ConfigListeners != null) {
                        Iterator<WeakReference<ConfigListener>> iterator = ConfigListeners.iterator();
                        while (iterator.hasNext()) {
                            WeakReference<ConfigListener> ref = iterator.next();
                            ConfigListener listener = ref.get();
                            if (listener != null) {
                                listener.onConfigReceived(Config);
                            }
                        }
                    }
                    //Now that config has been received, generate the initial "resume" event that got missed
                    if ((sSession != null) & (sActivities != null) && (sActivities.size() == 1)) {
                        Iterator<WeakReference<Activity>> iter = sActivities.iterator();
                        WeakReference<Activity> ref = iter.next();
                        Activity activity = ref.get();
                        if (activity != null) {
                            generateResumedEvent(activity);
                        }
                    }
                }
            });
        }
    }

    //Dispatch ExtraConfig Change Event
    public static void onExtraConfigReceived(JSONObject config) {
        //Set the local extra config
        if (config != null) {
            // The extra config is replaced as a whole; null clears it.
            ExtraConfig = BraviBexUtil.JSONObjectToMap(config);
        } else {
            ExtraConfig = null;
        }

        //Dispatch application config changed event to listeners
        if (ExtraConfigListeners != null) {
            // Listeners read the ExtraConfig field when the runnable runs, so several quick
            // updates can all deliver the latest map.
            runOnUiThread(new Runnable() {
                public void run() {
                    Iterator<WeakReference<ExtraConfigListener>> iterator = ExtraConfigListeners.iterator();
                    while (iterator.hasNext()) {
                        WeakReference<ExtraConfigListener> ref = iterator.next();
                        ExtraConfigListener listener = ref.get();
                        if (listener != null) {
                            listener.onExtraConfigReceived(ExtraConfig);
                        }
                    }
                }
            });
        }
    }

    //Dispatch Promotions Change Event
    public static void onPromotionsReceived(List<Promotion> promotions) {
        // The field is stored before dispatch and read again when the runnable runs, so listeners
        // get the newest list even if another update arrives in between.
        Promotions = promotions;

        //Dispatch promotions changed event to listeners
        if (PromotionsListeners != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Iterator<WeakReference<PromotionsListener>> iterator = PromotionsListeners.iterator();
                    while (iterator.hasNext()) {
                        WeakReference<PromotionsListener> ref = iterator.next();
                        PromotionsListener listener = ref.get();
                        if (listener != null) {
                            listener.onPromotionsUpdated(Promotions);
                        }
                    }
                }
            });
        }
    }

    //Dispatch Open Intent Event
    public static void onOpenIntent(final Intent intent) {
        // Listeners are asked in list order until one returns true. Each listener that returns
        // false, or whose referent is gone, logs one error. For example, a first listener that
        // declines and a second that accepts give one error, and the dispatch then stops.
        if (IntentListeners != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Iterator<WeakReference<IntentListener>> it = IntentListeners.iterator();
                    while (it.hasNext()) {
                        WeakReference<IntentListener> ref = it.next();
                        IntentListener listener = ref.get();
                        boolean dispatched = false;
                        if (listener != null) {
                            dispatched = listener.onOpenIntent(intent);
                            if (dispatched) {
                                return;
                            }
                        }
                        if (!dispatched) {
                            Log.e("Could not dispatch intent: " + intent.toString());
                        }
                    }
                }
            });
        } else {
            // With no listener list at all, the intent is only logged and is never delivered
            // later.
            Log.e("Could not dispatch intent because there are no listeners: " + intent.toString());
        }
    }

    //Util Functions
    protected static String findBraviBexKey(Context context) {
        // The context's own class is looked up as an activity of this package. Activity meta-data
        // wins, and application meta-data is read only when the activity has no meta-data bundle
        // at all. When the context class is not a declared activity, NameNotFoundException is
        // thrown and null is returned without checking the application entry.
        String key = null;
        String packageName = context.getPackageName();
        String className = context.getClass().getName();
        PackageManager pm = context.getPackageManager();
        try {
            ActivityInfo info = pm.getActivityInfo(new ComponentName(packageName, className), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                key = metaData.getString(BRAVIBEX_KEY);
            } else {
                ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                metaData = appInfo.metaData;
                if (metaData != null) {
                    key = metaData.getString(BRAVIBEX_KEY);
                }
            }
        } catch (NameNotFoundException e) {

        }
        return key;
    }

}
