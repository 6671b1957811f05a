/*
 * Passes events to FlurryAgent and never consumes them, since handle always returns false, so
 * dispatch always moves on to the hook's next handler. It reports that it displays no ads, so it
 * still runs when ads are disabled.
 */
package com.bravibex.hooks;

import android.app.Activity;

import com.bravibex.obj.Event;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryLogHookHandler extends BraviBexHookHandler {

	@Override
	public boolean handle(final Event event, final int status) {
		
		// Synthetic activity events start or end the Flurry session; other events are logged when
		// they begin and end a timed event when they end.
		if (event.isSynthetic()) {
			String eventName = event.getName();
			Activity activity = null;
			
			Object activityParameter = event.getParameters().get(Event.EVENT_ACTIVITY_PARAMETER_NAME);
			// The activity comes from the event parameters; without one, no session call is made.
			if (activityParameter != null && activityParameter instanceof Activity) {
				activity = (Activity)activityParameter;
			}
			
			if (Event.EVENT_ACTIVITY_RESUMED.equals(eventName)) {
				// The session key is the provider's "key" config value, and a missing key skips
				// onStartSession.
				String key = getProvider().getKey();
				if (key != null && activity != null) {
					FlurryAgent.onStartSession(activity, key);
				}
			} else if (Event.EVENT_ACTIVITY_PAUSED.equals(eventName)) {
				if (activity != null) {
					FlurryAgent.onEndSession(activity);
				}
			}
		} else if (status == Event.EVENT_STATUS_BEGAN) {			
			Map<String, String> parameters = null;
			
			Map<String, Object> eventParameters = event.getParameters();
			// Null or empty parameters pass null to logEvent; otherwise values are turned into
			// strings with toString, and entries with a null key or value are dropped.
			if (eventParameters != null && eventParameters.size() > 0) {
				parameters = new HashMap<String, String>();
				for (Map.Entry<String, Object> entry : eventParameters.entrySet()) {
					String key = entry.getKey();
					Object value = entry.getValue();
					if (key != null && value != null) {
						parameters.put(key, value.toString());
					}
				}
			}
			
			FlurryAgent.logEvent(event.getName(), parameters, event.isTimed());
		} else if (status == Event.EVENT_STATUS_ENDED) {
			FlurryAgent.endTimedEvent(event.getName());
		}
		
		return false;
	}

	@Override
	public boolean getDisplaysAds() {
		return false;
	}

	@Override
	public String functionName() {
		return "log";
	}
}
