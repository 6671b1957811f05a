/*
 * Builds a promotion's title, message and URL through translatable-string lookups on the JSON,
 * then picks an icon URL format from the "icon" list.
 */
package com.bravibex.obj;

import com.bravibex.util.BraviBexUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Promotion {
	protected String mTitle;
	protected String mText;
	protected String mUrl;
	protected String mIconUrlFormat;

	public Promotion(JSONObject o) {
		Map<String, Object> map = BraviBexUtil.JSONObjectToMap(o);

		mTitle = BraviBexUtil.getTranslatableStringForKey(map, "title");
		mText = BraviBexUtil.getTranslatableStringForKey(map, "message");
		mUrl = BraviBexUtil.getTranslatableStringForKey(map, "url");

		Object icons = map.get("icon");
		// Without an icon list, the icon URL format stays null.
		if (!(icons instanceof List)) {
			return;
		}

		@SuppressWarnings("unchecked")
		List<Object> list = (List<Object>) icons;
		for (Object iconObject : list) {
			// Each list element is expected to be a map; any other element makes this cast throw.
			Map<Object, Object> icon = (Map<Object, Object>) iconObject;
			
			Object heightObject = icon.get("height");
			Object widthObject = icon.get("width");
			// Only icons whose height and width are both the string "custom" qualify; sized
			// entries are skipped.
			if (!(heightObject instanceof String && ((String)heightObject).equals("custom") &&
				widthObject instanceof String && ((String)widthObject).equals("custom"))) {
				continue;
			}
			
			Object url = icon.get("url");
			// Missing, non-string or empty URLs are skipped.
			if (!(url instanceof String) || ((String)url).length() <= 0) {
				continue;
			}
			
			mIconUrlFormat = (String)url;
			// The first qualifying icon wins, and later ones are ignored.
			break;
		}

	}

	public String getTitle() {
		return mTitle;
	}

	public String getText() {
		return mText;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getIconUrlFormat() {
		return mIconUrlFormat;
	}

}
