// Stand-in for the Flurry Analytics SDK's FlurryAgent (not the real SDK): logs the sessions and
// events it is told about; sessions go through the project's AgentRunnable.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "StandIn/Flurry";
    private static final FlurryAgent AGENT = new FlurryAgent();

    /** True once the agent has been initialised. */
    boolean w;

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "onStartSession with key " + apiKey);
        new AgentRunnable(AGENT, context, true).run();
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "onEndSession");
        new AgentRunnable(AGENT, context, false).run();
    }

    /**
     * Only logs, unlike the SDK, which records the event for upload.
     */
    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        Log.d(TAG, "logEvent " + eventId + " " + parameters + (timed ? " (timed)" : ""));
    }

    public static void endTimedEvent(String eventId) {
        Log.d(TAG, "endTimedEvent " + eventId);
    }

    static void access$1400(FlurryAgent agent, Context context) {
        agent.w = true;
        Log.d(TAG, "agent initialised");
    }

    static void access$2000(FlurryAgent agent, Context context, boolean start) {
        Log.d(TAG, start ? "session started" : "session ended");
    }
}
