/*
 * Keeps SDK settings and per-class JSON caches in one private SharedPreferences file named
 * "InnovoSDK". forContext builds a store whose constructor prepares a Jackson mapper and then
 * deletes every key starting with "com.innovo.sdk:User" plus each tokenKeys entry. String
 * settings, the fingerprint flag and the push registration id are plain keys. cacheObject and
 * readCachedObject pair up through cacheKey, storing one JSON string per simple class name. Every
 * write goes through an Editor and apply().
 */
package com.welviro.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.welviro.sdk.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class SessionStore {

    /**
     * Exact key strings removed by clearUserData on every construction; a stored key is only
     * removed if it matches one of these character for character.
     */
    private static final String[] tokenKeys = {
            "com.innovo.sdk:TokenInformationTokenKey",
            "comm.innovo.sdk:TokenInformationUsernameKey",
            "com.innovo.sdk:TokenInformationSubscriberIdKey",
            "com.innovo.sdk:TokenInformationLicenseCheckDateKey",
            "com.innovo.sdk:TokenInformationAccountIdKey"
    };

    private SharedPreferences prefs;

    /**
     * Each call builds a fresh store and so reruns clearUserData: any key starting with
     * "com.innovo.sdk:User", including one written earlier through putPreference, is deleted
     * whenever forContext is called.
     */
    public static SessionStore forContext(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("InnovoSDK", Context.MODE_PRIVATE);
        return new SessionStore(prefs);
    }

    private SessionStore(SharedPreferences prefs) {
        this.prefs = prefs;
        JsonFactory factory = new JsonFactory();
        factory.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
        mapper = new ObjectMapper(factory);
        // Lets readCachedObject load JSON that carries fields the target class lacks, instead of
        // failing on them and returning null.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Runs last because clearUserData reads and edits prefs, which must already be set.
        clearUserData();
    }

    private ObjectMapper mapper;

    /**
     * Keyed by simple name, so classes with the same simple name in different packages share one
     * slot; a class Profile maps to "com.welviro.sdk:cache:Profile".
     */
    private String cacheKey(Class<?> type) {
        return "com.welviro.sdk:cache:" + type.getSimpleName();
    }

    public void setPushRegistrationId(String regId)
    {
        Editor editor = prefs.edit();
        editor.putString("com.welviro.sdk:PushRegistrationId", regId);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following read through the same preferences sees the new id.
        editor.apply();
    }

    // Removes stored user entries and legacy token keys
    private void clearUserData()
    {
        List<String> userKeys = new ArrayList<>();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("com.innovo.sdk:User")) {
                userKeys.add(key);
            }
        }
        // All removals go into one editor and one apply(), so the deletions land together.
        Editor editor = prefs.edit();
        for (String key : userKeys) {
            editor.remove(key);
        }
        for (String tk : tokenKeys) {
            editor.remove(tk);
        }
        editor.apply();
    }

    public String getPreference(String key)
    {
        // Null when the key is absent.
        return prefs.getString(key, null);
    }

    public void putPreference(String key, String value)
    {
        Editor editor = prefs.edit();
        editor.putString(key, value);
        // Passing null as value makes putString remove the key, after which getPreference returns
        // null.
        editor.apply();
    }

    /**
     * The installation id saved for the subscriber, or null when none was saved.
     */
    public String getInstallationId(String subscriberId)
    {
        // One key per subscriber; a null subscriberId becomes the literal suffix "null".
        return getPreference("com.welviro.sdk:InstallationId:" + subscriberId);
    }

    public void saveInstallationId(String subscriberId, String installationId)
    {
        putPreference("com.welviro.sdk:InstallationId:" + subscriberId, installationId);
    }

    public boolean isUseFingerprint()
    {
        return prefs.getBoolean("com.welviro.sdk:UseFingerprint", false);
    }

    @SuppressWarnings("unchecked")
    public <T> T readCachedObject(Class<T> type) {
        String key = cacheKey(type);
        // Stays null when nothing is stored, when the stored string is empty, or when parsing
        // fails, so callers can't tell these cases apart.
        T obj = null;
        String data = prefs.getString(key, null);
        if (!StringUtils.isNullOrEmpty(data)) {
            try {
                obj = (T) mapper.readValue(data, type);
            } catch (IOException e) {
                String msg = "Error reading cached object: " + key;
            }
        }
        return obj;
    }

    public String getPushRegistrationId()
    {
        // Defaults to an empty string, unlike getPreference, which defaults to null.
        return prefs.getString("com.welviro.sdk:PushRegistrationId", "");
    }

    public void setUseFingerprint(boolean useFingerprint)
    {
        Editor editor = prefs.edit();
        editor.putBoolean("com.welviro.sdk:UseFingerprint", useFingerprint);
        editor.apply();
    }

    public void cacheObject(Object obj) {
        if (obj == null) return;
        // Uses the runtime class, so caching a subclass instance stores it under the subclass
        // name, and readCachedObject with the parent class won't find it.
        String key = cacheKey(obj.getClass());
        try {
            // If serialising fails, nothing is written and any earlier cached value stays in
            // place.
            String value = mapper.writeValueAsString(obj);
            Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.apply();
        } catch (IOException e) {
            String msg = "Error caching object: " + key;
        }
    }

    public void removeCachedObject(Class<?> type) {
        String key = cacheKey(type);
        Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }
}
