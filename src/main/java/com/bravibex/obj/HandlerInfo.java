/*
 * Wraps one handler entry from the JSON configuration and reads its fields lazily. Each read goes
 * through BraviBexUtil with the tablet flag and variant current at the first call and is then
 * cached, so later changes to those global values don't change it. Priority, hook and provider are
 * set from outside. Priority and weight make it sortable in a PriorityList.
 */
package com.bravibex.obj;

import com.bravibex.BraviBex;
import com.bravibex.hooks.BraviBexHook;
import com.bravibex.hooks.BraviBexHookProvider;
import com.bravibex.util.BraviBexUtil;
import com.bravibex.util.PriorityList;

import org.json.JSONObject;

public class HandlerInfo implements PriorityList.Sortable {

	private final JSONObject mObject;

	private BraviBexHook mHook;
	private BraviBexHookProvider mProvider;

	/**
	 * -1 and null mean a field has not been read yet; a lookup that itself yields a negative
	 * number or null is not cached and is repeated on every call.
	 */
	private int mProviderCode = -1;
	private int mRationable = -1;
	private String mFunctionName = null;
	private int mPriority;
	private float mWeight = -1;
	private String mNetworkId = null;
	private int mNetworkCode = -1;

	public HandlerInfo(JSONObject o) {
		mObject = o;
	}

	public int getProviderCode() {
		if (mProviderCode < 0) {
			mProviderCode = BraviBexUtil.getJSONIntForKey(mObject, "provider", BraviBex.isTablet(), BraviBex.getVariant());
		}
		return mProviderCode;
	}

	public boolean isRationable() {
		if (mRationable < 0) {
			boolean rationable = BraviBexUtil.getJSONBooleanForKey(mObject, "rationable", BraviBex.isTablet(), BraviBex.getVariant());
			// Stored as 1 or 0 so that -1 can keep meaning unread.
			mRationable = rationable ? 1 : 0;
		}
		return mRationable == 1;
	}

	public String getFunctionName() {
		if (mFunctionName == null) {
			mFunctionName = BraviBexUtil.getJSONStringForKey(mObject, "function", BraviBex.isTablet(), BraviBex.getVariant());
		}
		return mFunctionName;
	}

	@Override
	public int getPriority() {
		return mPriority;
	}

	public void setPriority(int priority) {
		this.mPriority = priority;
	}

	@Override
	public float getWeight() {
		// A configured "percentage" below 0 is read again on each call.
		if (mWeight < 0) {
			mWeight = BraviBexUtil.getJSONFloatForKey(mObject, "percentage", BraviBex.isTablet(), BraviBex.getVariant());
		}
		return mWeight;
	}

	public String getNetworkId() {
		if (mNetworkId == null) {
			mNetworkId = BraviBexUtil.getJSONStringForKey(mObject, "nid", BraviBex.isTablet(), BraviBex.getVariant());
		}
		return mNetworkId;
	}

	public int getNetworkCode() {
		if (mNetworkCode < 0) {
			mNetworkCode = BraviBexUtil.getJSONIntForKey(mObject, "code", BraviBex.isTablet(), BraviBex.getVariant());
		}
		return mNetworkCode;
	}

	public BraviBexHook getHook() {
		return mHook;
	}

	public void setHook(BraviBexHook hook) {
		this.mHook = hook;
	}

	public BraviBexHookProvider getProvider() {
		return mProvider;
	}

	public void setProvider(BraviBexHookProvider provider) {
		this.mProvider = provider;
	}

	@Override
	public String toString() {
		return mObject.toString();
	}

}
