/*
 * Static helpers used across the SDK: they hash a device identifier, convert display units, look
 * up configuration values under platform and variant suffixed keys, build URLs, send HTTP pings,
 * and turn org.json trees into plain maps and lists. Key lookups take their suffix order from
 * getSuffixesForKey and try each suffixed key before the bare key. The typed JSON getters all go
 * through getJSONObjForKey and give null, zero or false when the value is missing or of the wrong
 * type. A ping runs from pingUrl(url, params, runnable) through getAssembledUrl into a query
 * string, which _pingUrl splits back into form fields for a POST. The display density is cached in
 * a static field on first use.
 */
package com.bravibex.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.bravibex.BraviBex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BraviBexUtil {

	public static final int VERSION = 320;

	public static final String BRAVIBEX_DIALOGS_FILENAME = "BraviBexDialogs";
	
	// Tag used for all log messages
	public static final String BRAVIBEX = "BraviBex SDK";
	
	/**
	 * Each endpoint is joined from constant pieces at compile time, so it is one constant string.
	 */
	public static final String urlInstall = "https://" + "install" + ".ads-host.example/api/v1/install";
	public static final String urlConfig = "https://" + "config" + ".ads-host.example/api/v1/config";
	public static final String urlSession = "https://" + "session" + ".ads-host.example/api/v1/session";
	public static final String urlClick = "https://" + "click" + ".ads-host.example/api/v1/click";
	public static final String urlImpression = "https://" + "impression" + ".ads-host.example/api/v1/impression";
	/**
	 * Format template with three %s for appid, nid and uuid, then the country code value followed
	 * directly by a fourth %s, then %d for an integer app version. Anything placed in that fourth
	 * %s that is a further parameter needs its own leading '&', as locationString has.
	 */
	public static final String urlCustom = "https://" + "custom" + ".ads-host.example/api/v1/custom"
			+ "?appid=%s&nid=%s&uuid=%s&country_code=%s%s&appver=%d&client=2";
	
	/**
	 * The two %f take the coordinates and %d needs an integral argument such as a long; passing a
	 * double there makes String.format throw IllegalFormatConversionException.
	 */
	public static final String locationString = "&location=%f,%f&location_timestamp=%d";
	
	/**
	 * The network type codes are split over two groups, are not in numeric order and leave gaps;
	 * 1001 and 1003 stand apart from the small values.
	 */
	public static final int NETWORK_TYPE_GREYSTRIP = 7;
	public static final int NETWORK_TYPE_BRAVIBEX = 10;
	
	/**
	 * These custom type values reuse the numbers 1 and 2 that network type codes also use, so the
	 * two sets are separate value spaces.
	 */
	public static final int CUSTOM_TYPE_BANNER = 1;
	public static final int CUSTOM_TYPE_ICON = 2;
	
	public static final int NETWORK_TYPE_JUMPTAP = 2;
	public static final int NETWORK_TYPE_VIDEOEGG = 3;
	public static final int NETWORK_TYPE_MEDIALETS = 4;
	public static final int NETWORK_TYPE_LIVERAIL = 5;
	public static final int NETWORK_TYPE_MILLENNIAL = 6;
	public static final int NETWORK_TYPE_QUATTRO = 8;
	public static final int NETWORK_TYPE_CUSTOM = 9;
	public static final int NETWORK_TYPE_4THSCREEN = 13;
	public static final int NETWORK_TYPE_MOPUB = 1001;
	public static final int NETWORK_TYPE_TAPIT = 1003;
	
	public static final int NETWORK_TYPE_ADSENSE = 14;
	public static final int NETWORK_TYPE_DOUBLECLICK = 15;
	public static final int NETWORK_TYPE_GENERIC = 16;
	public static final int NETWORK_TYPE_EVENT = 17;
	public static final int NETWORK_TYPE_INMOBI = 18;
	public static final int NETWORK_TYPE_ZESTADZ = 20;
	public static final int NETWORK_TYPE_ONERIOT = 23;
	public static final int NETWORK_TYPE_NEXAGE = 24;
	public static final int NETWORK_TYPE_ADMOB = 1;
	public static final int NETWORK_TYPE_MDOTM = 12;
	public static final int NETWORK_TYPE_MOBCLIX = 11;
	
	/**
	 * Writes two lowercase hex digits per byte, high nibble first, so the result is twice as long
	 * as the array and empty for an empty array. Example: byte 0xA5 (-91) gives 10 -> 'a', then 5
	 * -> '5', so "a5".
	 */
	public static String convertToHex(byte[] data) { 
		StringBuffer buf = new StringBuffer();
		for (byte b : data) {
			// The mask is needed because the byte is sign-extended to int before the shift; for
			// 0xA5 the shift alone leaves 0x0FFFFFFA.
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			// two_halfs++ < 1 holds only at the first check, so the body runs exactly twice, the
			// second time with the low nibble.
			do { 
				buf.append((0 <= halfbyte) && (halfbyte <= 9)
						? (char)('0' + halfbyte) : (char)('a' + (halfbyte - 10)));
				halfbyte = b & 0x0F;
			} while (two_halfs++ < 1);
		}
	return buf.toString();
	} 
	
	/**
	 * -1 means the metrics have not been read yet.
	 */
	private static float density = -1;
	
	// Cached after the first lookup
	public static float getDensity(Context context) {
		// After the first call the context argument is no longer used.
		if (density == -1) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			density = metrics.density;
		}
		return density;
	}
	
	/**
	 * Truncates toward zero: 10 dip at density 1.5 gives 15, while 3 dip at 1.33 gives 3.99 and so
	 * 3.
	 */
	public static int convertToScreenPixels(int dipPixels, double density) {
		return (int) convertToScreenPixels((double) dipPixels, density);
	}
	
	public static double convertToScreenPixels(double dipPixels, double density) {
		// A density of zero or below leaves the value unscaled, as if the density were 1.
		return (density > 0) ? dipPixels * density : dipPixels;
	}
	
	/**
	 * Returns 32 uppercase hex digits: the MD5 of the ANDROID_ID, or the MD5 of the fixed text
	 * "emulator" when the ID is null or isEmulator() holds, so every such run gets the same value.
	 * An empty ANDROID_ID makes md5 return null, and this method then returns null too.
	 */
	public static String getEncodedDeviceId(Context context) {
		
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String theEncoded = null;
		
		if (androidId != null && !isEmulator()) {
			theEncoded = md5(androidId);
		} else {
			theEncoded = md5("emulator");
		}
		
		return (theEncoded == null) ? null : theEncoded.toUpperCase(Locale.US);
	}

	private static String md5(String val) {
		String result = null;
		// Null or empty input returns null.
		if (val != null && val.length() > 0) {
			try {
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(val.getBytes(), 0, val.length());
				// The 1 makes the BigInteger non-negative, and %032X left-pads with zeros, so a
				// digest whose top bytes are zero still yields 32 characters.
				result = String.format("%032X", new BigInteger(1,md5.digest()));
			} catch (NoSuchAlgorithmException e) {
				result = val.substring(0, 32);
			}
		}
		return result;
	}
	
	/**
	 * Builds the suffixes in lookup order: on a phone with variant "v" they are android-phone~v,
	 * android~v, android-phone, android. With a null variant only the last two are returned.
	 */
	public static List<String> getSuffixesForKey(String key, boolean isTablet, String variant) {
		String extraAndroid = (isTablet ? "android-tablet" : "android-phone");
		String[] extras = new String[] { extraAndroid, "android" };
		List<String> fullSuffixes = new ArrayList<String>();
		if (variant != null) {
			for (int ii = 0; ii < extras.length; ++ii) {
				fullSuffixes.add(extras[ii] + "~" + variant);
			}
		}
		fullSuffixes.addAll(Arrays.asList(extras));
		return fullSuffixes;
	}
	
	public static Object getObjectForKey(Map<String, Object> map, String key) {
		// Fills in the tablet flag and variant from the static isTablet() and getVariant()
		// accessors.
		return getObjectForKey(map, key, BraviBex.isTablet(), BraviBex.getVariant());
	}
	
/*
  getObjectForKey returns the first non-null value in the given map, trying in order
  key~<platform>~<variant>, key~android~<variant>, key~<platform>, key~android and
  finally the plain key, where <platform> is android-tablet or android-phone.
*/
	
	public static Object getObjectForKey(Map<String, Object> map, String key, boolean isTablet, String variant) {
		
		Object value = null;
		List<String> suffixes = getSuffixesForKey(key, isTablet, variant);
		for (String suffix : suffixes) {
			String fullKey = key + "~" + suffix;
			value = map.get(fullKey);
			// A key mapped to null counts as absent, so the search moves on to the next suffix.
			if (value != null) return value;
		}

		value = map.get(key);
		
		return value;
	}
	
	/**
	 * Tries keys in the same order as getObjectForKey but checks has() first. A value stored as
	 * JSONObject.NULL is a non-null object here, so it is returned and ends the search. If every
	 * key is absent the result is null.
	 */
	public static Object getJSONObjForKey(JSONObject map, String key, boolean isTablet, String variant) {
		
		Object value = null;
		List<String> suffixes = getSuffixesForKey(key, isTablet, variant);
		for (String suffix : suffixes) {
			String fullKey = key + "~" + suffix;
			if (!map.has(fullKey)) continue;
			try {
				value = map.get(fullKey);
			} catch (JSONException ex) {
				// A get that fails after has() succeeded only skips that suffix.
				continue;
			}
			if (value != null) return value;
		}
		if (map.has(key)) {
			try {
				value = map.get(key);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		
		return value;
	}

	/**
	 * A missing value, a value of another type and JSONObject.NULL all give null.
	 */
	public static JSONObject getJSONObjectForKey(JSONObject map, String key, boolean isTablet, String variant) {
		
		Object value = getJSONObjForKey(map, key, isTablet, variant);

		if (value != null && value instanceof JSONObject) {
			return (JSONObject) value;
		} else {
			return null;
		}
	}

	public static JSONArray getJSONArrayForKey(JSONObject map, String key, boolean isTablet, String variant) {
		
		Object value = getJSONObjForKey(map, key, isTablet, variant);

		if (value != null && value instanceof JSONArray) {
			return (JSONArray) value;
		} else {
			return null;
		}
	}


	/**
	 * Any Number is narrowed: 3.9 becomes 3, and a long outside int range wraps. A missing or
	 * non-numeric value, including a quoted "5", gives 0, which the caller cannot tell apart from
	 * a stored 0.
	 */
	public static int getJSONIntForKey(JSONObject map, String key, boolean isTablet, String variant) {
		
		Object value = getJSONObjForKey(map, key, isTablet, variant);

		if (value != null && value instanceof Number) {
			return ((Number) value).intValue();
		} else {
			return 0;
		}
	}

	/**
	 * Same rules as the int getter, without narrowing; anything that is not a Number gives 0.
	 */
	public static double getJSONDoubleForKey(JSONObject map, String key, boolean isTablet, String variant) {
		
		Object value = getJSONObjForKey(map, key, isTablet, variant);

		if (value != null && value instanceof Number) {
			return ((Number) value).doubleValue();
		} else {
			return 0;
		}
	}
	
	/**
	 * Doubles are narrowed to float precision; anything that is not a Number gives 0.
	 */
	public static float getJSONFloatForKey(JSONObject map, String key, boolean isTablet, String variant) {
		
		Object value = getJSONObjForKey(map, key, isTablet, variant);

		if (value != null && value instanceof Number) {
			return ((Number) value).floatValue();
		} else {
			return 0;
		}
	}


	/**
	 * Only a real Boolean counts; the string "true" or the number 1 give false.
	 */
	public static boolean getJSONBooleanForKey(JSONObject map, String key, boolean isTablet, String variant) {
		
		Object value = getJSONObjForKey(map, key, isTablet, variant);

		if (value != null && value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		} else {
			return false;
		}
	}

	/**
	 * Numbers and booleans are not turned into text; they give null.
	 */
	public static String getJSONStringForKey(JSONObject map, String key, boolean isTablet, String variant) {
		
		Object value = getJSONObjForKey(map, key, isTablet, variant);

		if (value != null && value instanceof String) {
			return (String) value;
		} else {
			return null;
		}
	}

	public static String getTranslatableStringForKey(Map<String, Object> map, String key) {
		return getTranslatableStringForKey(map, key, BraviBex.isTablet(), BraviBex.getVariant());
	}
	
	/**
	 * A map value is read as a language-keyed table such as {"en": ..., "default": ...}. When the
	 * current language code has no entry, the "default" entry is used.
	 */
	public static String getTranslatableStringForKey(Map<String, Object> map, String key, boolean isTablet, String variant) {
		// The lookup goes through the suffixed keys first, so a platform or variant entry wins
		// over the bare key.
		Object obj = BraviBexUtil.getObjectForKey(map, key, isTablet, variant);
		
		if (obj != null) {
			// A plain string is returned as is, with no language lookup.
			if (obj instanceof String) {
				return (String) obj;
			} else if (obj instanceof Map<?, ?>) {
				// The cast is unchecked, so a non-String entry in the table makes the later
				// (String) cast throw ClassCastException.
				@SuppressWarnings("unchecked")
				Map<String, String> value = (Map<String, String>) obj;
				// This is the bare language, such as "en" for English in any country, so a
				// region-qualified key like "en_US" is never matched.
				final String language = Locale.getDefault().getLanguage();
				obj = (language != null) ? value.get(language) : null;
				if (obj == null) { // No entry for this language - use default;
					obj = value.get("default");
				}

				return (String) obj;
				
			}
		}
		// Values of other types, such as lists or numbers, also give null.
		return null;
	}

	public static boolean isEmulator() {
		// All three Build fields must match; any other value makes the device count as real.
		return Build.BOARD.equals("unknown") &&
				Build.DEVICE.equals("generic") &&
				Build.BRAND.equals("generic");
	}
	
	/*
	 * Read the whole input stream into a String
	 * Closes the InputStream 
	 */
	
	public static String convertStreamToString(final InputStream is) {

		final int defaultBufferSize = 8192;
		// Bytes are decoded with the platform default charset.
		final BufferedReader reader = new BufferedReader(new InputStreamReader(is), defaultBufferSize);
		final StringBuilder sb = new StringBuilder();
		
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// readLine strips "\r\n" and "\n", so every line in the result, the last included,
				// ends with a single "\n".
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			Log.e("Caught IOException in convertStreamToString()", e);
			// A read error returns null, not partial text; the finally block still closes the
			// stream.
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.e("Caught IOException in convertStreamToString()", e);
				// A return inside finally replaces any pending result, so a close failure yields
				// null even after a full read.
				return null;
			}
		}
		return sb.toString();
    }
	
	/*
	 * Append parameters to input string
	 */
	
	public static String getAssembledUrl(String url, Map<String, String> params) {
		// Null or empty params return the URL unchanged, with no '?'.
		if (params == null || params.size() == 0) {
			return url;
		}
		
		StringBuilder builder = new StringBuilder(url);
		builder.append('?');
		
		Iterator<Map.Entry<String,String>> paramsIterator = params.entrySet().iterator();

		while (paramsIterator.hasNext()) {
			// Keys are appended without encoding, in the map's own iteration order.
			Map.Entry<String, String> next = paramsIterator.next();
			// The value is encoded, so an '&' or '=' in it stays inside it.
			builder.append(next.getKey()).append('=').append(Uri.encode(next.getValue())).append('&');
		}
		
		// Drops the last '&': with {a: "x y"} the builder holds "url?a=x%20y&" just before this
		// step.
		if (builder.length() > 0) builder.deleteCharAt(builder.length() - 1); // trailing '&'
		
		return builder.toString();
	}
	
	/*
	 * Ping given url, and perform runnable once complete
	 */
	
	public static void pingUrl(final String url, final Runnable runnable) {
		// Catching Throwable means that runtime exceptions and errors from the request or the
		// runnable are only logged and never reach the caller.
		try {
			_pingUrl(url, runnable);
		} catch (Throwable t) {
			Log.e("Caught exception in pingUrl", t);
		}
	}
	 
	/*
	 * Sends the query of the url as a POST form; pingUrl wraps this and catches any Throwable.
	 */

	public static void _pingUrl(final String url, final Runnable runnable) {
		Log.d("Pinging URL: " + url);
		boolean success = false;
		
		HttpClient httpClient = new DefaultHttpClient();
		
		String theUrl = url;
		
		String query = null;
		
		// Only the first '?' splits the URL: "h/p?a=1&b=2" posts to "h/p" with the form fields a=1
		// and b=2.
		if (url.contains("?")) {
			int pos = url.indexOf('?');
			query = url.substring(pos + 1);
			theUrl = url.substring(0, pos);
		}
		
		HttpPost httpPost = new HttpPost(theUrl);
		
		if (query != null) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			final String[] pairs = query.split("&");
			for (int ii = 0; ii < pairs.length; ++ii) {
				final String[] components = pairs[ii].split("=", 2);
				// split with limit 2 keeps any later '=' inside the value, so "k=a=b" gives k ->
				// "a=b". A pair with no '=', an empty name or an empty value is dropped.
				if (components.length == 2 && components[0].length() > 0 && components[1].length() > 0) {
					// The value is decoded here, as the form entity encodes it again.
					nameValuePairs.add(new BasicNameValuePair(components[0], Uri.decode(components[1])));
				}
				else {
					Log.d("Bad number of components in pair " + components);
				}
			}
			try {
				// If the entity cannot be built, the POST is still sent without a body.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				Log.e("Caught UnsupportedEncodingException in PingUrlRunnable", e);
			}
		}
		try {
			httpClient.execute(httpPost);
			// success is set as soon as execute returns; the HTTP status code is not checked, so
			// an error status still counts as success.
			success = true;
		} catch (ClientProtocolException e) {
			Log.e("Caught ClientProtocolException in PingUrlRunnable", e);
		} catch (IOException e) {
			Log.e("Caught IOException in PingUrlRunnable", e);
		} finally {
			// Closes the connection; the response is not read.
			httpClient.getConnectionManager().shutdown();
		}
		// The runnable runs on the calling thread, after the connection manager is shut down.
		if (success && runnable != null) {
			runnable.run();
		}
	}
	
	public static void pingUrl(final String url, final Map<String, String> params) {
		pingUrl(url, params, null);
	}
	
	/**
	 * Values are URL-encoded into the query here and decoded again in _pingUrl, so an '&' or '='
	 * inside a value arrives intact as one form field.
	 */
	public static void pingUrl(final String url, final Map<String, String> params, final Runnable runnable) {
		String fullUrl = getAssembledUrl(url, params);
		pingUrl(fullUrl, runnable);
	}
	
	/**
	 * Copies the object recursively: nested objects become HashMaps and arrays become ArrayLists,
	 * while strings, numbers, booleans and JSONObject.NULL are kept as they are. The order of the
	 * keys is not kept.
	 */
	public static Map<String, Object> JSONObjectToMap(JSONObject json) {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keysIterator = json.keys();
		
		while (keysIterator.hasNext()) {
			String key = keysIterator.next();
			
			Object value = null;
			
			if (key != null && key instanceof String) {
				
				try {
					value = json.get(key);
					if (value == null) continue;
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}
				
				value = translateObjectFromJSON(value);
				map.put(key, value);
			}
		}
		
		return map;
	}
	
	/**
	 * Recursion depth follows the JSON nesting. Elements that fail to read are skipped, so the
	 * list can be shorter than the array.
	 */
	private static Object translateObjectFromJSON(Object value) {
		if (value instanceof JSONObject) {
			value = JSONObjectToMap((JSONObject) value);
		} else if (value instanceof JSONArray) {
			final JSONArray array = (JSONArray) value;
			
			List<Object> values = new ArrayList<Object>();
			
			for (int ii = 0; ii < array.length(); ++ii) {
				try {
					value = array.get(ii);
					if (value == null) continue;
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}
				value = translateObjectFromJSON(value);
				values.add(value);
			}
			
			value = values;
		}
		
		return value;
	}
}
