package com.dalrira.myroitracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * This class is responsible for providing a convenient interface for retrieving
 * and storing state information from across multiple lifecycle states.
 */
public final class StateManager {

    private final SharedPreferences sp;
    private int currentVersion = 0;
    private final int prevVersion;
    private final boolean testMode;
    private final int overrideVersion;
    private final String overrideReferrer;
    private final ArrayList<PendingTrackItem> pendingTrackItems = new ArrayList<>();

    public StateManager(Context context) {
        // Fetch the current version from system
        try {
            currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).
                versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(Config.TAG, "Can not get app version");
        }

        sp = PreferenceManager.getDefaultSharedPreferences(context);

        prevVersion = sp.getInt("appmon_tracked_version", 0);

        testMode = sp.getBoolean("appmon_test_mode", false);
        overrideVersion = sp.getInt("appmon_override_version", -1);
        overrideReferrer = sp.getString("appmon_override_referrer", "");
    }

    public int getCurrentVersion() {
        return currentVersion;
    }

    public int getPreviousVersion() {
        int result = prevVersion;
        if (testMode) {
            if (overrideVersion >= 0) {
                result = overrideVersion;
            }
        }
        return result;
    }

    public String getTrackType() {
        int trackedVersion = getPreviousVersion();

        if (currentVersion > trackedVersion) {
            return trackedVersion == 0 ? "install" : "upgrade";
        } else {
            return "session";
        }
    }

    public void updateTrackedVersion() {
        sp.edit().putInt("appmon_tracked_version", currentVersion).commit();
    }

    /**
     * This method will persist an install referrer of the user in user local
     * preference if and only if no install referrer has been cached before.
     *
     * @param installReferrer the install referrer to cache
     */
    public synchronized void cacheInstallReferrer(String installReferrer) {
        String prevInstallReferrer = sp.getString("appmon_install_referrer", "");
        if (prevInstallReferrer.isEmpty()) {
            Log.i(Config.TAG, "Save install referrer for tracking");
            sp.edit().putString("appmon_install_referrer", installReferrer).commit();
        } else {
            Log.w(Config.TAG, "An install referrer already exists, skip this one");
        }
    }

    /**
     * Fetches the install referrer of the user this returns an empty string if
     * no install referrer exists for the user.
     * <p>
     * This value is ordinarily the value set in
     * {@link #cacheInstallReferrer(String)} but if a test is in progress, this
     * may return a override referrer instead.
     *
     * @return The install referrer, or an empty string if none exists
     */
    public synchronized String getCachedInstallReferrer() {
        if (testMode) {
            return overrideReferrer;
        }
        return sp.getString("appmon_install_referrer", "");
    }

    /**
     * This method provides the batch-aware implementation of
     * {@link #getCachedInstallReferrer()}. If an install referrer is available,
     * it will be returned. Otherwise, the tracking item is added to the
     * pending list.
     *
     * @param trackType the type of the tracking item
     * @param data the data of the tracking item
     * @return The install referrer, or an empty string if none exists
     */
    public synchronized String getCachedInstallReferrer(PendingTrackItem.TrackType trackType,
        Map<String, String> data) {

        String result = getCachedInstallReferrer();
        if (result.isEmpty()) {
            // Add any tracking event to the pending list instead
            pendingTrackItems.add(new PendingTrackItem(trackType, data));
        }
        return result;
    }

    public synchronized List<PendingTrackItem> getPendingTrackItems() {
        return pendingTrackItems;
    }

    /**
     * This method guarantees that an install referrer will always be returned.
     * If no install referrer exists for the user, a local one is generated and cached.
     *
     * @return The install referrer
     */
    public synchronized String getCachedOrCreateInstallReferrer() {
        String result = getCachedInstallReferrer();
        if (result.isEmpty()) {
            Log.w(Config.TAG, "No install referrer found, assume organic and create a local one");
            result = InstallReferrer.generateUniqueInstallReferrer();
            cacheInstallReferrer(result);
        }
        return result;  // result must not be empty
    }

    private String newSession() {
        // Create and persist a random session ID
        String session = UUID.randomUUID().toString();
        sp.edit().putString("appmon_session", session).commit();
        return session;
    }

    public String getSession() {
        String session = sp.getString("appmon_session", "");
        if (session.isEmpty()) {
            session = newSession();
        }
        return session;
    }

    /*
     * =========================================================================
     * Test support
     * =========================================================================
     */

    public void clearTest() {
        sp.edit()
            .putBoolean("appmon_test_mode", false)
            .putInt("appmon_override_version", -1)
            .putString("appmon_override_referrer", "")
            .commit();
    }

    public void setTestMode(boolean testMode) {
        sp.edit().putBoolean("appmon_test_mode", testMode).commit();
    }

    public boolean isTestMode() {
        boolean result = sp.getBoolean("appmon_test_mode", false);
        if (isEmulator()) {
            result = true;
        }
        return result;
    }

    public void setOverrideVersion(int version) {
        sp.edit().putInt("appmon_override_version", version).commit();
    }

    public void setOverrideReferrerString(String referrerString) {
        sp.edit().putString("appmon_override_referrer", referrerString).commit();
    }

    /*
     * =========================================================================
     * Misc helpers
     * =========================================================================
     */

    public boolean isEmulator() {
        return "google_sdk".equals(Build.PRODUCT)
            || "sdk".equals(Build.PRODUCT)
            || "sdk_x86".equals(Build.PRODUCT)
            || "full_mips".equals(Build.PRODUCT);
    }

}
