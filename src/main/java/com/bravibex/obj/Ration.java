/*
 * Holds one ration entry from JSON as a map and reads typed values from it through
 * BraviBexUtil.getObjectForKey, passing its tablet flag and variant. The typed getters fall back
 * to 0, null or false when a key is missing or holds the wrong type. Named fields are read lazily
 * and cached. Weight and priority let a ration be sorted in a PriorityList.
 */
package com.bravibex.obj;

import com.bravibex.BraviBex;
import com.bravibex.util.BraviBexUtil;
import com.bravibex.util.PriorityList;

import java.util.Map;

import org.json.JSONObject;

/**
 * Lookups honour the tablet flag and variant, falling back to the global BraviBex values.
 */
public class Ration implements PriorityList.Sortable {

	protected boolean mIsTablet;
	protected String mVariant;
	protected Map<String, Object> mValues;

	/**
	 * -1 and null mean not yet read; a missing string key is looked up again on every call, while
	 * a missing number is cached as 0.
	 */
	protected String mNid = null;
	protected int mType = -1;
	protected String mName = null;
	protected float mWeight = -1;
	protected String mKey = null;
	protected int mPriority = -1;

	public Ration(JSONObject json, boolean isTablet, String variant) {
		mValues = BraviBexUtil.JSONObjectToMap(json);
		mIsTablet = isTablet;
		mVariant = variant;
	}

	public int getIntegerForKey(String key) {
		Object obj = BraviBexUtil.getObjectForKey(mValues, key, isTablet(), getVariant());
		if ((obj == null) || !(obj instanceof Number)) {
			return 0;
		}
		return ((Number) obj).intValue();
	}

	public float getFloatForKey(String key) {
		Object obj = BraviBexUtil.getObjectForKey(mValues, key, isTablet(), getVariant());
		if ((obj == null) || !(obj instanceof Number)) {
			return 0;
		}
		return ((Number) obj).floatValue();
	}

	public String getStringForKey(String key) {
		Object obj = BraviBexUtil.getObjectForKey(mValues, key, isTablet(), getVariant());
		return ((obj == null) || !(obj instanceof String)) ? null : (String) obj;
	}

	public boolean getBooleanForKey(String key) {
		boolean result = false;

		Object object = BraviBexUtil.getObjectForKey(mValues, key, isTablet(), getVariant());
		if (object != null) {
			if (object instanceof Boolean) {
				result = ((Boolean) object).booleanValue();
			} else if (object instanceof Number && ((Number) object).intValue() > 0) {
				result = true;
			}
		}

		return result;
	}

	public String getNid() {
		if (mNid == null) {
			mNid = getStringForKey("nid");
		}
		return mNid;
	}

	public int getType() {
		if (mType < 0) {
			mType = getIntegerForKey("type");
		}
		return mType;
	}

	public String getName() {
		if (mName == null) {
			mName = getStringForKey("nname");
		}
		return mName;
	}

	@Override
	public float getWeight() {
		if (mWeight < 0) {
			mWeight = getFloatForKey("weight");
		}
		return mWeight;
	}

	public String getKey() {
		if (mKey == null) {
			mKey = getStringForKey("key");
		}
		return mKey;
	}

	@Override
	public int getPriority() {
		if (mPriority < 0) {
			mPriority = getIntegerForKey("priority");
		}
		return mPriority;
	}

	@Override
	public String toString() {
		// Goes through the lazy getters, so calling it also fills their caches.
		return String.format("%s (%s / %d) - Key %s", getName(), getNid(), getType(), getKey());
	}

	public boolean isTablet() {
		// Either flag is enough: when BraviBex.isTablet() is true, tablet values are read even
		// after setIsTablet(false).
		return mIsTablet || BraviBex.isTablet();
	}

	public void setIsTablet(boolean isTablet) {
		this.mIsTablet = isTablet;
	}

	public String getVariant() {
		// A null variant defers to the global BraviBex variant, read at call time.
		return mVariant != null ? mVariant : BraviBex.getVariant();
	}

	public void setVariant(String variant) {
		this.mVariant = variant;
	}

}
