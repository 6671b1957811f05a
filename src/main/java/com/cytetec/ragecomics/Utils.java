/*
 * Static helpers shared across the app: picking the theme from the default preferences, checking
 * connectivity, turning objects into bytes and back with Java serialization, fetching a URL as
 * bytes or UTF-8 text, and naming the app's folder on external storage. The helpers that can fail
 * print the stack trace and return null rather than throwing, so callers must check for null.
 */
package com.cytetec.ragecomics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class Utils {

    /**
     * Applies the theme chosen in the settings ("dark" or "light"); it has to run before the
     * activity builds its views.
     */
    public static void setCurrentTheme(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // An unset preference reads as "dark", and any value other than "light" also gives the
        // dark theme.
        if ("light".equals(prefs.getString("theme_option", "dark"))) {
            activity.setTheme(R.style.Theme_RageComics_Light);
        } else {
            activity.setTheme(R.style.Theme_RageComics_Dark);
        }
    }

    public static boolean getHasConnectivity(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which the next line
        // treats as no connectivity.
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Requires a connected network, not one that is still connecting.
        return info != null && info.isConnected();
    }

    /**
     * Java serialization, as the comics travel in bundles and intents; null when it fails.
     */
    public static byte[] serializeObjectToByteArray(Object object) {
        // Catching Exception covers objects that are not Serializable, which throw
        // NotSerializableException, and turns that into a null result.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream stream = new ObjectOutputStream(bytes);
            stream.writeObject(object);
            // Closing flushes the stream's buffered block data; reading the bytes before this
            // could give an incomplete stream.
            stream.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Object unserializeObjectFromByteArray(byte[] byteArray) {
        try {
            // A null, truncated or foreign array, or a class that cannot be found, ends in the
            // catch below and returns null; callers cast the result themselves.
            ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(byteArray));
            Object object = stream.readObject();
            stream.close();
            return object;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String fetchUrl(String url) {
        byte[] bytes = fetchUrlBytes(url);
        // The body is always decoded as UTF-8, whatever charset the server declares; a failed
        // fetch stays null.
        return (bytes != null) ? new String(bytes, StandardCharsets.UTF_8) : null;
    }

    /**
     * An HTTP GET; null on any failure or on a status other than 200.
     */
    public static byte[] fetchUrlBytes(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode sends the request; a 404 or a 304, for example, returns null without
            // reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream stream = connection.getInputStream();
            // The whole body is read into memory at once.
            byte[] bytes = IOUtils.toByteArray(stream);
            stream.close();
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path once the connection was opened, including the early return for a
            // non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The app's own folder on external storage: the cache, Favorites, saved images and .tmp live
     * under it.
     */
    public static File getExternalStorageDirectory() {
        // The folder is only named here, not created; callers that write under it must create it.
        return new File(Environment.getExternalStorageDirectory(), "RageComics");
    }
}
