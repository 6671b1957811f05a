/*
 * Keeps one app key's mediation configuration and turns it into an Extra, a PriorityList of Ration
 * objects, promotions, an alert dialog and hook settings. fetchConfig reads the cached JSON from a
 * SharedPreferences file named after the key, or fetches it over HTTP when it is missing, expired
 * or debug mode is on, then parses it and caches it again. getExtra, getRation, getRollover and
 * resetRollover read the fields that parsing fills, so fetchConfig must have parsed a config
 * first. getCustom separately requests one custom ad by network id, can attach the last known
 * location, and downloads its image. The constructor also starts a background thread that shows
 * scheduled dialogs whose time has passed.
 */
package com.bravibex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.bravibex.dialog.BraviBexAlertDialog;
import com.bravibex.dialog.DialogUtil;
import com.bravibex.hooks.BraviBexHookManager;
import com.bravibex.obj.Custom;
import com.bravibex.obj.Extra;
import com.bravibex.obj.Promotion;
import com.bravibex.obj.Ration;
import com.bravibex.util.BraviBexUtil;
import com.bravibex.util.Log;
import com.bravibex.util.PriorityList;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is an internal-only class. Do not reference directly!
 * Holds configuration info and provides access to manipulate it
 */
public class BraviBexManager {

    /**
     * Entry names inside the per-key preferences file: the raw JSON and the time in milliseconds
     * when it was last fetched from the network.
     */
    private static final String PREFS_STRING_CONFIG = "config";
    private static final String PREFS_STRING_TIMESTAMP = "timestamp";

    /**
     * Static, so one value is shared by every manager, and a change takes effect at the next
     * fetchConfig. A stored config older than this many milliseconds is refetched.
     */
    private static long sConfigExpireTimeout = 1800000L; // 1800000ms = 30min, -1 = always refetch

    /**
     * Used to show dialogs, here and in the pending-dialog thread. Preferences, location and
     * display metrics use the application context below.
     */
    private final WeakReference<Context> mContext; // do not hold strong reference to external context
    private final WeakReference<Context> mApplicationContext;

    private final String mKey;
    private Extra mExtra;
    /**
     * Stays null until a config with a "rations" array has been parsed. The rollover and dart
     * accessors dereference it directly.
     */
    private PriorityList<Ration> mRations;
    /**
     * Sum of the weights of the last parsed rations. It is zero before any parse and after an
     * empty array, and getExtra treats zero as "no ads".
     */
    private double mTotalWeight = 0;

    /**
     * Device id and locale are set once in the constructor. mLocation is rewritten by each
     * getCustom call.
     */
    public String mDeviceId;
    public String mLocale;
    public Location mLocation;

    // internal only, user specified tablet or phone for this key
    protected boolean mIsTablet;
    // internal only, user specified variant for this key, if any. If null, check with global
    protected String mVariant;

    /**
     * context must not be null, since getApplicationContext is called on it. checkPendingDialogs
     * runs last, because its thread reads mContext, which must already be assigned.
     */
    public BraviBexManager(Context context, String key, boolean isTablet, String variant) {
        Log.i("Creating braviBexManager...");
        mContext = new WeakReference<Context>(context);
        mApplicationContext = new WeakReference<Context>(context.getApplicationContext());
        mKey = key;
        // Locale.toString gives language and region joined by an underscore, such as "en_US". It
        // is sent as country_code in getCustom.
        mLocale = Locale.getDefault().toString();
        mDeviceId = getDeviceIdentifier(context);
        mIsTablet = isTablet;
        mVariant = variant;

        Log.d("Locale is: " + mLocale);
        Log.d("Device ID is: " + mDeviceId);

        Log.i("Finished creating braviBexManager");

        checkPendingDialogs();
    }

    /**
     * Example: 0 makes every stored config count as expired at once, while -1 is also tested
     * explicitly in fetchConfig.
     */
    public static void setConfigExpireTimeout(long configExpireTimeout) {
        BraviBexManager.sConfigExpireTimeout = configExpireTimeout;
    }

    /**
     * This is a method internal to the bravibex SDK. Do not use.
     *
     * @return an {@link Extra} containing configuration information
     */
    public Extra getExtra() {
        // A parsed Extra is hidden as well when the weights sum to zero or less. Callers then
        // receive null rather than an empty Extra.
        if (mTotalWeight <= 0.0) {
            Log.i("Sum of ration weights is 0 - no ads to be shown");
            return null;
        }
        return mExtra;
    }

    /**
     * This is a method internal to the bravibex SDK. Do not use.
     *
     * @return an {@link Ration} containing configuration information
     */
    public Ration getRation() {
        // Delegates the choice to PriorityList. Requires rations to have been parsed, because
        // mRations is null before that.
        return mRations.getNextByDart();
    }

    public boolean isTablet() {
        // An OR with the SDK-wide flag: passing false here cannot override a global true.
        return mIsTablet || BraviBex.isTablet();
    }

    /**
     * Pushes the new flag into rations that are already parsed. Rations parsed later receive it
     * through their constructor instead.
     */
    public void setIsTablet(boolean isTablet) {
        mIsTablet = isTablet;
        if (mRations != null) {
            for (Ration ration : mRations) {
                ration.setIsTablet(isTablet);
            }
        }
    }

    public String getVariant() {
        // A null per-key variant falls back to the SDK-wide one. The fallback applies only when
        // reading; the field itself stays null.
        return mVariant != null ? mVariant : BraviBex.getVariant();
    }

    /**
     * Already parsed rations receive the raw value, even null, without the global fallback that
     * getVariant applies.
     */
    public void setVariant(String variant) {
        mVariant = variant;
        if (mRations != null) {
            for (Ration ration : mRations) {
                ration.setVariant(variant);
            }
        }
    }

    /**
     * This is a method internal to the bravibex SDK. Do not use.
     *
     * @return an {@link Ration} with essential configuration for this key
     */
    public Ration getRollover() {
        // Walks the rations in priority order. Once every ration has been returned, resetRollover
        // starts the walk again.
        return mRations.getNextByPriority();
    }

    /**
     * This is a method internal to the bravibex SDK. Do not use.
     * Force internal priority list to reset once all rations have been queried
     */
    public void resetRollover() {
        mRations.reset();
    }

    /**
     * Does blocking network I/O for both the JSON and the image, so it must run off the UI thread.
     * Requires mExtra to be non-null. Returns null on a missing body, a network error or malformed
     * JSON.
     */
    public Custom getCustom(String nid) {
        final HttpClient httpClient = new DefaultHttpClient();

        final String locationString;
        // Location is sent only when the config's locationOn is 1. Otherwise mLocation is cleared,
        // so a stale fix is not kept.
        if (mExtra.locationOn == 1) {
            mLocation = getLocation();

            if (mLocation != null) {
                // Locale.US fixes the decimal separator, so coordinates format the same whatever
                // the device locale is.
                locationString = String.format(Locale.US, BraviBexUtil.locationString,
                        mLocation.getLatitude(), mLocation.getLongitude(), mLocation.getTime());
            } else {
                locationString = "";
            }
        } else {
            locationString = "";
            mLocation = null;
        }

        // locationString is appended directly after the locale value, with no separator added
        // here. An empty string leaves the query unchanged.
        final String url = String.format(
                "https://custom.mediation.example/api/v1/custom?" +
                        "appid=%s&nid=%s&uuid=%s&country_code=%s%s&appver=%d&client=2",
                mKey, nid, mDeviceId, mLocale, locationString, BraviBexUtil.VERSION);

        HttpGet httpGet = new HttpGet(url);
        String jsonString;
        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            Log.d(httpResponse.getStatusLine().toString());

            HttpEntity entity = httpResponse.getEntity();

            if (entity != null) {
                InputStream inputStream = entity.getContent();

                jsonString = BraviBexUtil.convertStreamToString(inputStream);
            } else {
                // A response without a body yields no Custom, and nothing is retried.
                return null;
            }
            return parseCustomJsonString(jsonString);
        } catch (ClientProtocolException e) {
            Log.e("Caught ClientProtocolException in getCustom()", e);
        } catch (IOException e) {
            Log.e("Caught IOException in getCustom()", e);
        }

        return null;
    }

    /**
     * Blocking: it may make a network request. It does nothing at all once the application context
     * has been collected.
     */
    public void fetchConfig() {
        Context context = mApplicationContext.get();
        if (context != null) {
            // One preferences file per key, so several keys in an app keep separate caches and
            // timestamps.
            SharedPreferences braviBexPrefs = context.getSharedPreferences(mKey, Context.MODE_PRIVATE);
            String jsonString = braviBexPrefs.getString(PREFS_STRING_CONFIG, null);
            long timestamp = braviBexPrefs.getLong(PREFS_STRING_TIMESTAMP, -1);
            Log.d("Prefs{" + mKey + "}: {\"" + PREFS_STRING_CONFIG + "\": \"" + jsonString
                    + "\", \"" + PREFS_STRING_TIMESTAMP + "\": " + timestamp + "}");
            // Only freshly fetched data restarts the expiry; the stored config keeps its time.
            boolean fetched = false;

            // Refetches when nothing is cached, caching is off (-1), the cache is expired, or
            // debug is on. Example: timeout 1800000 and timestamp 1000000 give a refetch once the
            // current time reaches 2800000.
            if (jsonString == null || sConfigExpireTimeout == -1
                    || System.currentTimeMillis() >= sConfigExpireTimeout + timestamp
                    || BraviBex.isDebug()) {
                Log.i("Stored config info not present or expired, fetching fresh data");
                final HttpClient httpClient = new DefaultHttpClient();

                // Fetch and parse configuration from BraviBex
                Map<String, String> parameters = getCommonParameters(context, isTablet(), getVariant());
                String url = BraviBexUtil.getAssembledUrl("https://config.mediation.example/api/v1/config", parameters);

                Log.d("Loading config from " + url);

                final HttpGet httpGet = new HttpGet(url);

                try {
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    Log.d(httpResponse.getStatusLine().toString());

                    HttpEntity entity = httpResponse.getEntity();

                    // If the request fails or has no body, jsonString still holds the cached copy.
                    // That copy is parsed and rewritten with its old timestamp, so the next call
                    // tries the network again.
                    if (entity != null) {
                        InputStream inputStream = entity.getContent();

                        jsonString = BraviBexUtil.convertStreamToString(inputStream);
                        fetched = true;
                    }
                } catch (ClientProtocolException e) {
                    Log.e("Caught ClientProtocolException in fetchConfig()", e);
                } catch (IOException e) {
                    Log.e("Caught IOException in fetchConfig()", e);
                }
            } else {
                Log.i("Using stored config data");
            }

            // Null only when nothing was cached and the fetch failed. In that case the fields from
            // any earlier parse stay as they were.
            if (jsonString != null) {
                boolean parsedSuccessfully = parseConfigurationString(jsonString);
                // Only JSON that parses is cached, so a malformed fresh response never replaces
                // the stored copy.
                if (parsedSuccessfully) {
                    SharedPreferences.Editor editor = braviBexPrefs.edit();
                    editor.putString(PREFS_STRING_CONFIG, jsonString);
                    // Rewriting the cached copy leaves its time unchanged. Only a fresh network
                    // response restarts the expiry window.
                    if (fetched) {
                        editor.putLong(PREFS_STRING_TIMESTAMP, System.currentTimeMillis());
                    }
                    // commit writes synchronously, so the cache is on disk before fetchConfig
                    // returns.
                    editor.commit();
                }
            } else {
                Log.e("Failed to fetch config");
            }
        }
    }

    /**
     * Processes each section in a fixed order, and any section may be absent. On any failure
     * mExtra becomes a default Extra and false is returned. Sections parsed before the failure,
     * such as rations or a shown dialog, keep their effect.
     */
    private boolean parseConfigurationString(String jsonString) {
        Log.d("Received jsonString: " + jsonString);

        try {
            JSONObject config = new JSONObject(jsonString);

            // Each lookup passes the effective tablet flag and variant, so the helper can select a
            // device- or variant-specific value for the key.
            JSONObject extra = BraviBexUtil.getJSONObjectForKey(config, "extra", isTablet(), getVariant());
            if (extra != null) {
                parseExtraJson(extra);
            }

            JSONArray rations = BraviBexUtil.getJSONArrayForKey(config, "rations", isTablet(), getVariant());
            if (rations != null) {
                parseRationsJson(rations);
            }

            // Listeners are notified only when the key is present. The list they receive is null
            // when the array is empty.
            JSONArray promotionsJson = BraviBexUtil.getJSONArrayForKey(config, "promotions", isTablet(), getVariant());
            if (promotionsJson != null) {
                List<Promotion> promotions = parsePromotionsJson(promotionsJson);
                BraviBex.onPromotionsReceived(promotions);
            }

            JSONObject dialog = BraviBexUtil.getJSONObjectForKey(config, "dialog", isTablet(), getVariant());
            if (dialog != null) {
                parseDialogJson(dialog);
            }

            JSONObject hooks = BraviBexUtil.getJSONObjectForKey(config, "hooks", isTablet(), getVariant());
            if (hooks != null) {
                BraviBexHookManager.getInstance().parseConfigurationJson(hooks);
            }

            // callback if set
            BraviBex.onConfigReceived(config);

            // The "data" section is passed on even when absent, so onExtraConfigReceived may
            // receive null.
            JSONObject extraConfig = BraviBexUtil.getJSONObjectForKey(config, "data", isTablet(), getVariant());
            BraviBex.onExtraConfigReceived(extraConfig);
        } catch (JSONException e) {
            // All three handlers behave the same, so a runtime error inside a section parser is
            // handled like malformed JSON.
            Log.e("Unable to parse response from JSON. This may or may not be fatal.", e);
            mExtra = new Extra();
            return false;
        } catch (NullPointerException e) {
            Log.e("Unable to parse response from JSON. This may or may not be fatal.", e);
            mExtra = new Extra();
            return false;
        } catch (Throwable e) {
            Log.e("Unable to parse response from JSON. This may or may not be fatal.", e);
            mExtra = new Extra();
            return false;
        }
        return true;
    }

    /**
     * cycle_time, location_on and transition are required. A missing key stops parsing, but the
     * partly filled Extra is still stored, with defaults for the rest.
     */
    private void parseExtraJson(JSONObject json) {
        Extra extra = new Extra();
        try {
            extra.cycleTime = json.getInt("cycle_time");
            extra.locationOn = json.getInt("location_on");
            extra.transition = json.getInt("transition");

            JSONObject backgroundColorRGBJson = BraviBexUtil.getJSONObjectForKey(json, "background_color_rgb", isTablet(), getVariant());
            extra.bgRed = BraviBexUtil.getJSONIntForKey(backgroundColorRGBJson, "red", isTablet(), getVariant());
            extra.bgGreen = BraviBexUtil.getJSONIntForKey(backgroundColorRGBJson, "green", isTablet(), getVariant());
            extra.bgBlue = BraviBexUtil.getJSONIntForKey(backgroundColorRGBJson, "blue", isTablet(), getVariant());
            // Alpha arrives as a fraction and is scaled to 0 to 255 with truncation. Example: 0.5
            // gives 127.5, which is stored as 127.
            extra.bgAlpha = (int) (BraviBexUtil.getJSONDoubleForKey(backgroundColorRGBJson, "alpha", isTablet(), getVariant()) * 255);

            JSONObject textColorRGBJson = BraviBexUtil.getJSONObjectForKey(json, "text_color_rgb", isTablet(), getVariant());
            extra.fgRed = BraviBexUtil.getJSONIntForKey(textColorRGBJson, "red", isTablet(), getVariant());
            extra.fgGreen = BraviBexUtil.getJSONIntForKey(textColorRGBJson, "green", isTablet(), getVariant());
            extra.fgBlue = BraviBexUtil.getJSONIntForKey(textColorRGBJson, "blue", isTablet(), getVariant());
            extra.fgAlpha = (int) (BraviBexUtil.getJSONDoubleForKey(textColorRGBJson, "alpha", isTablet(), getVariant()) * 255);
        } catch (JSONException e) {
            Log.e("Exception in parsing config.extra JSON. This may or may not be fatal.", e);
        }
        mExtra = extra;
    }

    /**
     * The total restarts at zero. Example: weights 2 and 3 give 5. If an element fails mid-array,
     * the rations read so far are kept and counted.
     */
    private void parseRationsJson(JSONArray json) {
        List<Ration> rations = new ArrayList<Ration>();
        mTotalWeight = 0.0;
        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject rationJson = json.getJSONObject(i);
                if (rationJson != null) {
                    // Gets the raw per-key flag and variant, not the values merged with the global
                    // settings.
                    Ration ration = new Ration(rationJson, mIsTablet, mVariant);
                    mTotalWeight += ration.getWeight();
                    rations.add(ration);
                }
            }
        } catch (JSONException e) {
            Log.e("JSONException in parsing config.rations JSON. This may or may not be fatal.", e);
        }

        // A new list replaces the old one, so any rollover position reached earlier is dropped.
        mRations = new PriorityList<Ration>(rations);
    }

    /**
     * Returns null, not an empty list, for an empty array. Elements that are not objects are
     * skipped.
     */
    private List<Promotion> parsePromotionsJson(JSONArray json) {
        List<Promotion> result = null;

        if (json.length() > 0) {
            result = new ArrayList<Promotion>();
            for (int i = 0; i < json.length(); i++) {
                JSONObject promotionJSON = null;
                try {
                    promotionJSON = json.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // TODO: deal with parsing fail
                    continue;
                }
                Promotion promotion = new Promotion(promotionJSON);
                result.add(promotion);
            }
        }

        return result;
    }

    /**
     * Key in the default preferences that records that a dialog id has been shown.
     */
    private String getDialogKey(String dialogId) {
        return "dialog-" + dialogId;
    }

    /**
     * Shows the dialog on the UI thread and then marks its id as seen. Repeating dialogs are
     * marked as well, but the mark is only checked for non-repeating ones. A missing "id" still
     * shows the dialog but records nothing.
     */
    private void showDialogJson(final JSONObject json) {
        final Context ctx = mContext.get();
        if (ctx != null) {
            BraviBex.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BraviBexAlertDialog alertDialog = new BraviBexAlertDialog(ctx, json);
                    alertDialog.show();

                    try {
                        String dialogId = json.getString("id");

                        // store key in shared prefs
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
                        String key = getDialogKey(dialogId);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean(key, true);
                        editor.commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Only dialogs of type "alert" are handled. "id" and "repeats" are required, so a dialog
     * missing either one is logged and never shown.
     */
    private void parseDialogJson(JSONObject json) {
        try {
            String type = json.getString("type");
            if (type != null && type.equals("alert")) {
                String dialogId = json.getString("id");
                boolean shouldRepeat = json.getBoolean("repeats");
                if (!shouldRepeat) {
                    // check shared prefs
                    Context ctx = mApplicationContext.get();
                    // If the application context is gone, the seen check is skipped and the dialog
                    // is shown anyway.
                    if (ctx != null) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
                        String key = getDialogKey(dialogId);
                        boolean alreadySeen = preferences.getBoolean(key, false);
                        if (alreadySeen) {
                            return;
                        }
                    }
                }

                showDialogJson(json);
            }
        } catch (JSONException e) {
            Log.e("Error parsing dialog", e);
        }
    }

    /**
     * ad_type, img_url, redirect_url and ad_text are required, and img_url_480x75 is optional. The
     * application context must still be alive, because it is dereferenced to read the display
     * metrics.
     */
    private Custom parseCustomJsonString(String jsonString) {
        Log.d("Received custom jsonString: " + jsonString);

        Custom custom = new Custom();
        try {
            JSONObject customObj = new JSONObject(jsonString);

            custom.type = customObj.getInt("ad_type");
            custom.imageLink = customObj.getString("img_url");
            custom.link = customObj.getString("redirect_url");
            custom.description = customObj.getString("ad_text");
            try {
                custom.imageLink480x75 = customObj.getString("img_url_480x75");
            } catch (JSONException e) {
                custom.imageLink480x75 = null;
            }
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) mApplicationContext.get().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(metrics);

            // Only at density 1.5 does a banner with a non-empty 480x75 link use that image. Every
            // other case uses the default image link.
            if (metrics.density == 1.5 && custom.type == BraviBexUtil.CUSTOM_TYPE_BANNER
                    && custom.imageLink480x75 != null && custom.imageLink480x75.length() != 0) {
                custom.image = fetchImage(custom.imageLink480x75);
            } else {
                custom.image = fetchImage(custom.imageLink);
            }
        } catch (JSONException e) {
            Log.e("Caught JSONException in parseCustomJsonString()", e);
            return null;
        }

        return custom;
    }

    /**
     * Returns null on any failure, including a malformed URL or an undecodable image. The stream
     * is closed even if decoding throws.
     */
    private Drawable fetchImage(String urlString) {
        Drawable image = null;
        try {
            URL url = new URL(urlString);
            InputStream stream = (InputStream) url.getContent();
            try {
                image = Drawable.createFromStream(stream, "src");
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            Log.e("Unable to fetchImage(): ", e);
        }

        return image;
    }

    /**
     * Returns only the last known fix, which may be null, and never requests updates. The fine
     * permission selects GPS, else the coarse permission selects the network provider, else the
     * result is null.
     */
    public Location getLocation() {
        Location location = null;
        Context context = null;

        if (mApplicationContext != null) {
            context = mApplicationContext.get();
        }

        if (context != null) {
            if (context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } else if (context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }

        return location;
    }

    /**
     * Runs on a new thread so the preference read stays off the caller's thread. Dates are in
     * seconds. Example: a date of 1000 with a current time of 1500 is shown, while a date of 0, a
     * missing date or a future date is kept for later.
     */
    private void checkPendingDialogs() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context ctx = mContext.get();
                if (ctx != null) {
                    List<JSONObject> dialogs = DialogUtil.getPendingDialogs(ctx);
                    if (dialogs != null) {
                        long currentTime = System.currentTimeMillis() / 1000L;
                        List<JSONObject> pendingDialogs = new ArrayList<JSONObject>();
                        for (JSONObject obj : dialogs) {
                            long date = obj.optLong("date", 0);
                            if (date != 0 && date < currentTime) {
                                // show dialog
                                JSONObject dialog = obj.optJSONObject("dialog");
                                if (dialog != null) {
                                    // A due entry without a "dialog" object is dropped, since it
                                    // is neither shown nor saved back.
                                    showDialogJson(dialog);
                                }
                            } else {
                                pendingDialogs.add(obj);
                            }
                        }

                        // update pending dialogs recorded list
                        DialogUtil.savePendingDialogs(ctx, pendingDialogs);
                    }
                }
            }
        }).start();
    }

    /**
     * Falls back to an empty string, so callers and request parameters never receive null.
     */
    public static String getDeviceIdentifier(Context ctx) {
        String deviceUDID = Settings.Secure.getString(
                ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (deviceUDID == null) {
            deviceUDID = "";
        }
        return deviceUDID;
    }

    /**
     * Reads the address from sysfs and returns null only when the interface file is missing. A
     * colon-separated address is 17 characters long, so a trailing newline or other extra
     * characters are cut off.
     */
    public static String getMacAddress(String interfaceName) {
        String mac = null;
        try {
            String filePath = "/sys/class/net/" + interfaceName + "/address";
            FileInputStream fileInputStream = new FileInputStream(filePath);
            mac = BraviBexUtil.convertStreamToString(fileInputStream).toUpperCase();

            // sometimes, an extra \n is at the end of the mac address
            // this is not valid, so do a basic check
            if (mac.length() > 17) {
                // just take first 17 characters, as these are the only valid mac characters
                mac = mac.substring(0, 17);
            }
        } catch (FileNotFoundException e) {}
        return mac;
    }

    /**
     * Tries the Wi-Fi interface first, then Ethernet. The result is null when neither interface
     * file exists.
     */
    public static String getMacAddress() {
        String mac = getMacAddress("wlan0");
        if (mac == null) {
            mac = getMacAddress("eth0");
        }
        return mac;
    }

    /**
     * Uses the SDK-wide tablet flag and variant, without the per-key overrides.
     */
    public static Map<String, String> getCommonParameters(Context ctx) {
        return getCommonParameters(ctx, BraviBex.isTablet(), BraviBex.getVariant());
    }

    /**
     * country_code comes from the resource configuration's locale, while lang comes from the JVM
     * default locale, so the two can come from different sources. The idiom is "T" for a tablet
     * and "P" for a phone. "v" is added only when a variant is set, and dmac is empty when no
     * address was found.
     */
    public static Map<String, String> getCommonParameters(Context ctx, boolean isTablet, String variant) {
        Map<String, String> commonParameters = new HashMap<String, String>();
        commonParameters.put("appid", BraviBex.getKey(ctx));
        commonParameters.put("appver", Integer.toString(BraviBexUtil.VERSION));
        commonParameters.put("client", "2");
        commonParameters.put("did", getDeviceIdentifier(ctx));
        String dmac = getMacAddress();
        if (dmac == null) {
            dmac = "";
        }
        commonParameters.put("dmac", dmac);
        commonParameters.put("country_code", ctx.getResources().getConfiguration().locale.getCountry());
        commonParameters.put("lang", Locale.getDefault().getLanguage());
        if (isTablet) {
            commonParameters.put("idiom", "T");
        } else {
            commonParameters.put("idiom", "P");
        }
        if (variant != null) {
            commonParameters.put("v", variant);
        }
        commonParameters.put("platform", "A");

        return commonParameters;
    }
}
