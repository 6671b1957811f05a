/*
 * Base for the handlers that providers create, one for each function name. A handler gets its
 * HandlerInfo through setInfo and its event through saveEvent just before handle, and it reaches
 * its hook through that info. failedToDispatchEvent uses the saved event to pass delivery to the
 * hook's next rationed handler. reportHookImpression sends an impression ping on a new thread.
 */
package com.bravibex.hooks;

import android.app.Activity;

import com.bravibex.BraviBex;
import com.bravibex.BraviBexManager;
import com.bravibex.obj.Event;
import com.bravibex.obj.HandlerInfo;
import com.bravibex.util.BraviBexUtil;
import com.bravibex.util.Log;

import java.util.Map;

public abstract class BraviBexHookHandler {
	
	protected HandlerInfo mInfo;
	
	protected Event mEvent;
	protected int mStatus;
	
	public HandlerInfo getInfo() {
		return mInfo;
	}
	
	public void setInfo(final HandlerInfo info) {
		mInfo = info;
	}
	
	public BraviBexHookProvider getProvider() {
		return mInfo != null ? mInfo.getProvider() : null;
	}
	
	public BraviBexHook getHook() {
		return mInfo != null ? mInfo.getHook() : null;
	}
	
	public abstract String functionName();
	
	public void saveEvent(final Event event, final int status) {
		mEvent = event;
		mStatus = status;
	}
	
	/**
	 * Does nothing unless saveEvent has run and the info links to a hook, which is the case when
	 * BraviBexHook invoked the handler.
	 */
	protected void failedToDispatchEvent() {
		if (mEvent != null) {
			BraviBexHook hook = getHook();
			if (hook != null) {
				hook.failedToDispatchEvent(this, mEvent, mStatus);
			}
		}
	}
	
	public void willDestroy() {
		Log.d("Will destroy handler" + this);
	}
	
	public abstract boolean getDisplaysAds();
	/**
	 * Returning true consumes the event and stops further dispatch within that hook.
	 */
	public abstract boolean handle(final Event event, final int status);
	
	/**
	 * A ping is sent only when there is a network id and an active activity.
	 */
	protected void reportHookImpression() {
		if (mInfo != null) {
			String nid = mInfo.getNetworkId();
			if (nid != null) {
				Activity activity = BraviBex.getActiveActivity();
				if (activity != null) {
					final Map<String, String> parameters = BraviBexManager.getCommonParameters(activity);
										
					parameters.put("nid", nid);
					
					int type = mInfo.getNetworkCode();
					// The network type is added only when it is positive.
					if (type > 0) {
						parameters.put("type", Integer.toString(type));
					}
					
					(new Thread(new Runnable() {
						// The request runs on its own thread so the caller does not wait on the
						// network.
						public void run() {
							BraviBexUtil.pingUrl("https://impression.mediation.example/api/v1/impression", parameters);
						}
					})).start();
				}
			}
		}
	}
}
