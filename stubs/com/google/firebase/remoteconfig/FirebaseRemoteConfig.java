// Stand-in for Firebase Remote Config's FirebaseRemoteConfig: the members this app calls, written
// from its callers (SplashFragment and RemoteConfigUpdater).
//
// There is no server. Values come from two places:
//  - the defaults, set with setDefaults(xmlResourceId) from an XML resource of the form
//    <defaultsMap><entry><key>K</key><value>V</value></entry>...</defaultsMap>;
//  - the "fetched" values, which are the Java system properties named remoteconfig.<key>
//    (e.g. -Dremoteconfig.version_code_release=99), read when fetchAndActivate() is called.
// fetchAndActivate() makes the fetched values active; an active value wins over the default for
// the same key. Before a successful fetchAndActivate() only the defaults are seen.
// With the system property remoteconfig.fail=true the fetch fails: the returned Task holds an
// exception and the active values stay as they were.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.XmlRes;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {

    private static final String TAG = "FirebaseRemoteConfig";

    /** Prefix of the system properties that play the part of the server's values. */
    private static final String PROPERTY_PREFIX = "remoteconfig.";
    /** System property that makes fetches fail when set to true. */
    private static final String FAIL_PROPERTY = PROPERTY_PREFIX + "fail";

    private static FirebaseRemoteConfig sInstance;

    private final Context mContext;
    private final Map<String, String> mDefaults = new HashMap<>();
    private final Map<String, String> mActive = new HashMap<>();
    private boolean mActivated = false;

    private FirebaseRemoteConfig(Context context) {
        mContext = context;
    }

    /**
     * The single instance for the running application. The application Context is taken from
     * ActivityThread, as the app never initialises Firebase itself; a new application (a new
     * process) gets a fresh instance.
     */
    @NonNull
    public static synchronized FirebaseRemoteConfig getInstance() {
        Context application = currentApplication();
        if (sInstance == null || (application != null && sInstance.mContext != application)) {
            sInstance = new FirebaseRemoteConfig(application);
        }
        return sInstance;
    }

    private static Context currentApplication() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method method = activityThread.getMethod("currentApplication");
            return (Context) method.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "Cannot get the current application", e);
            return null;
        }
    }

    /** Replaces the defaults with the entries of the given XML resource. */
    public synchronized void setDefaults(@XmlRes int resourceId) {
        if (mContext == null) {
            throw new IllegalStateException("No application Context to read the defaults from");
        }
        Map<String, String> defaults = new HashMap<>();
        XmlResourceParser parser = mContext.getResources().getXml(resourceId);
        try {
            readDefaults(parser, defaults);
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "Cannot read the defaults resource; keeping the entries read so far", e);
        } finally {
            parser.close();
        }
        mDefaults.clear();
        mDefaults.putAll(defaults);
    }

    /** Reads the <entry><key/><value/></entry> elements of a defaultsMap document into the map. */
    static void readDefaults(XmlPullParser parser, Map<String, String> into)
            throws XmlPullParserException, IOException {
        String key = null;
        String value = null;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("entry".equals(name)) {
                    key = null;
                    value = null;
                } else if ("key".equals(name)) {
                    key = parser.nextText().trim();
                } else if ("value".equals(name)) {
                    value = parser.nextText();
                }
            } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                if (key != null && !key.isEmpty()) {
                    into.put(key, value == null ? "" : value);
                }
                key = null;
                value = null;
            }
            event = parser.next();
        }
    }

    /**
     * Fetches the values (the remoteconfig.* system properties) and makes them active. The result
     * is true when this call changed the active values or activated for the first time.
     */
    @NonNull
    public synchronized Task<Boolean> fetchAndActivate() {
        if (Boolean.parseBoolean(System.getProperty(FAIL_PROPERTY))) {
            return Tasks.forException(
                    new IOException("Remote config fetch failed (" + FAIL_PROPERTY + "=true)"));
        }
        Map<String, String> fetched = new HashMap<>();
        Properties properties = System.getProperties();
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(PROPERTY_PREFIX) && !name.equals(FAIL_PROPERTY)) {
                String key = name.substring(PROPERTY_PREFIX.length());
                if (!key.isEmpty()) {
                    fetched.put(key, properties.getProperty(name));
                }
            }
        }
        boolean changed = !mActivated || !mActive.equals(fetched);
        mActive.clear();
        mActive.putAll(fetched);
        mActivated = true;
        return Tasks.forResult(changed);
    }

    /** The value for the key, or null if neither an active value nor a default exists. */
    private synchronized String getValue(String key) {
        if (mActive.containsKey(key)) {
            return mActive.get(key);
        }
        return mDefaults.get(key);
    }

    /** The value as a string; "" when there is none. */
    @NonNull
    public String getString(@NonNull String key) {
        String value = getValue(key);
        return value == null ? "" : value;
    }

    /** The value as a long; 0 when there is none or it is not a whole number. */
    public long getLong(@NonNull String key) {
        String value = getValue(key);
        if (value == null) {
            return 0L;
        }
        try {
            // A non-number active value gives 0 here; the library falls back to the default value.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** True when the value is "true", "1", "yes" or "on" (any case); otherwise false. */
    public boolean getBoolean(@NonNull String key) {
        String value = getValue(key);
        if (value == null) {
            return false;
        }
        String v = value.trim();
        // The library also takes "t" and "y", and uses the default when the active value is
        // neither true- nor false-like; here that gives false.
        return v.equalsIgnoreCase("true") || v.equals("1")
                || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on");
    }
}
