/*
 * Reports this app's install, upgrade, engagement and session events to a remote tracking server
 * as JSON POST requests. One shared instance is created by initTracker, which starts the install
 * track at once. If no install referrer is cached yet, the install track waits five seconds, then
 * sends the install or upgrade track and replays the engagement and session items that
 * StateManager holds as pending. The public trackEngagement and trackSession methods build a
 * string map and send it only when a referrer is already cached. Each send runs doSendTrack on a
 * new thread, and only a successful install or upgrade records the tracked version.
 */
package com.dalrira.myroitracking;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Final, with a private constructor, so the only way to get an instance is through initTracker and
 * getSharedTracker.
 */
final public class Tracker {

    /**
     * Volatile and only assigned inside the synchronized static methods, so every thread sees the
     * fully constructed instance.
     */
    private static volatile Tracker sharedTracker = null;
    private final StateManager stateManager;
    /**
     * Created once here and reused by engagement and session sends; sendInstallTrack builds its
     * own Truid instead.
     */
    private final Truid truid;
    private final Context context;

    /**
     * Only used inside the User-Agent header built by makeUserAgent.
     */
    private final String apiVersion = "1.0"; // myROITracking API version

    private Tracker(Context context) {
        this.context = context;
        this.stateManager = new StateManager(context);
        this.truid = new Truid(context);
    }


    /**
     * Throws an unchecked exception until initTracker has run once, so the first tracker call must
     * go through initTracker.
     */
    public synchronized static Tracker getSharedTracker() {
        if (sharedTracker == null) {
            throw new RuntimeException("MyRoiTracking not initialized");
        }
        return sharedTracker;
    }


    /**
     * Only the first call constructs the tracker and starts tracking; later calls return that same
     * instance and ignore their context argument.
     */
    public synchronized static Tracker initTracker(Context context) {
        if (sharedTracker == null) {
            sharedTracker =  new Tracker(context);
            sharedTracker.startTrack();
        }
        return sharedTracker;
    }


    public Truid getTruid() {
        return this.truid;
    }

    //=============================================================================================
    // Tracking the application install
    //=============================================================================================

    // Start tracking install - current this is called when first object is created
    private void startTrack() {
        // An empty string means no referrer has been cached yet, and that case takes the delayed
        // path.
        String install_referrer = stateManager.getCachedInstallReferrer();
        if (install_referrer.isEmpty()) {
            Log.d("myroitracking", "No install referrer, wait 5 more seconds for install referrer to fire");
            // Wait 5 seconds longer for install referrer to fire
            final Timer timer = new Timer();
            // The Timer runs this task once on its own background thread after 5000 ms, so the
            // caller of initTracker is not blocked.
            timer.schedule(new TimerTask() {
                @Override public void run() {
                    timer.cancel();  // this task is the timer's only one, so its thread ends after it
                    Log.d("myroitracking", "check install referrer again after delay");
                    // After the wait the ...OrCreate variant is used, and its result is not
                    // checked for empty, so the start track and every pending item go out with
                    // whatever value it returns.
                    String install_referrer = stateManager.getCachedOrCreateInstallReferrer();
                    tryTrackStart(install_referrer);
                    //  Send pending tracks
                    for (PendingTrackItem item : stateManager.getPendingTrackItems()) {
                        switch (item.getTrackType()) {
                            case ENGAGEMENT:
                                sendEngagementTrack(install_referrer, item.getData());
                                break;
                            case SESSION:
                                sendSessionTrack(install_referrer, item.getData());
                                break;
                            default:
                                Log.w("myroitracking", "Unknown initTrack type");
                                break;
                        }
                    }
                }
            }, 5000);  // wait 5 seconds to retry
        } else {
            // When a referrer is already cached, only the install or upgrade track is sent; the
            // pending-item replay happens only on the delayed path.
            tryTrackStart(install_referrer);
        }
    }


    /**
     * Chooses between the upgrade and install request from the track type that StateManager
     * reports.
     */
    private void tryTrackStart(String installReferrer) {
        // If upgrade, track upgrade instead of install
        if (stateManager.getTrackType() == "upgrade") {
            trackUpgrade(installReferrer);
        } else {
            trackInstall(installReferrer);
        }
    }

    /**
     * Track a fresh install -- send install request to server
     * @param install_referrer The referrer data for the install
     */
    private void trackInstall(String install_referrer) {
        Log.i("myroitracking", "Track install");
        // A previous version of 0 makes doSendTrack leave out the previousVersion field.
        sendInstallTrack("install", install_referrer, 0,
                stateManager.getCurrentVersion());
    }

    /**
     * Track an app upgrade -- send upgrade request to server
     * @param install_referrer The referrer data for the upgrade
     */
    private void trackUpgrade(String install_referrer) {
        Log.i("myroitracking", "Track upgrade");
        // The previous version is included in the request only if StateManager reports it as
        // greater than zero.
        sendInstallTrack("upgrade", install_referrer,
                stateManager.getPreviousVersion(), stateManager.getCurrentVersion());
    }

    // Send install or upgrade to server, mark done in settings when server replies done
    private void sendInstallTrack(final String type, String referrerString,
                                  final int prevVersionCode, final int versionCode) {
        // Config and InstallReferrer are built on the calling thread before the worker thread
        // starts, and the worker only reads them.
        final Config config = new Config(context);
        final InstallReferrer referrer = new InstallReferrer(referrerString, config);
        // The flag is copied into a final local before StateManager clears it, so this request
        // still carries test=1 while later requests do not.
        final boolean isTest = stateManager.isTestMode();
        if (isTest) {
            stateManager.clearTest();  // Only allow test on first track
        }
        // Send off the install request in a separate thread
        Thread t = new Thread() {
            @Override
            public void run() {
                String truid = new Truid(context).getTruid();
                try {
                    // The tracked version is recorded only when the server answers with done set
                    // to true; a false reply or an exception leaves it unchanged.
                    if (doSendTrack(config, type, isTest, referrer, truid,
                            prevVersionCode, versionCode, null, context)) {
                        // Mark install or upgrade done in our setting
                        stateManager.updateTrackedVersion();
                    }
                } catch (IOException e) {
                    // Network and response errors are only logged here, and this method makes no
                    // retry.
                    Log.e("myroitracking", "Error on sending install initTrack " + e.getMessage());
                }

            }
        };
        t.start();
    }

    //=============================================================================================
    // Tracking engagement events
    //=============================================================================================

    public void trackEngagement(String engagement, String opt, long value) {
        // A zero value becomes an empty string, which the string overload leaves out; for example
        // 0 sends no "value" key, while 42 sends "42".
        String valueStr = (value == 0) ? "" : Long.toString(value);
        trackEngagement(engagement, opt, valueStr);
    }

    public void trackEngagement(String engagement, String opt, double value) {
        // Any magnitude below 0.001 counts as no value; for example 0.0005 is dropped, while -2.5
        // is sent as "-2.5".
        String valueStr = (Math.abs(value) < 0.001) ? "" : Double.toString(value);
        trackEngagement(engagement, opt, valueStr);
    }

    /**
     * All three arguments must be non-null because isEmpty is called on each; an empty engagement
     * is sent as "action", and an empty opt or value is left out.
     */
    private void trackEngagement(String engagement, String opt, String value) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("engagement", engagement.isEmpty() ? "action" : engagement);
        if (!opt.isEmpty())
            data.put("opt", opt);
        if (!value.isEmpty())
            data.put("value", value);
        // The track type and data are handed to StateManager with the lookup; an empty result
        // means nothing is sent from here.
        String install_referrer = stateManager.getCachedInstallReferrer(
                PendingTrackItem.TrackType.ENGAGEMENT, data);
        if (!install_referrer.isEmpty()) {
            sendEngagementTrack(install_referrer, data);
        }
    }

    // Send engagement track events
    private void sendEngagementTrack(String referrerString, final Map<String, String> data) {
        final Config config = new Config(context);
        final InstallReferrer referrer = new InstallReferrer(referrerString, config);
        final boolean isTest = stateManager.isTestMode();
        if (isTest) {
            stateManager.clearTest();  // Only allow test on first track
        }
        // Send off the request in a separate thread
        Thread t = new Thread() {
            @Override
            public void run() {
                // Reads the shared Truid on the worker thread, alongside the current version code.
                String truidString = truid.getTruid();
                int version_code = stateManager.getCurrentVersion();
                try {
                    doSendTrack(config, "engagement", isTest, referrer, truidString,
                            0, version_code, data, context);
                } catch (IOException e) {
                    Log.e("myroitracking", "Error on sending engagement track " + e.getMessage());
                }
            }
        };
        t.start();
    }

    //=============================================================================================
    // Tracking session events
    //=============================================================================================

    public void trackSession(String page) {
        Log.i("myroitracking", "Track session of page " + page);
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("page", page);
        String session = stateManager.getSession();   // Assign a new session if needed
        data.put("session", session);
        // Same lookup as engagement tracking: a non-empty referrer sends at once, and an empty one
        // only logs.
        String install_referrer = stateManager.getCachedInstallReferrer(
                PendingTrackItem.TrackType.SESSION, data);
        if (!install_referrer.isEmpty()) {
            sendSessionTrack(install_referrer, data);
        } else {
            Log.i("myroitracking", "Track session request is queued");
        }
    }

    // Send session track events
    private void sendSessionTrack(String referrerString, final Map<String, String> data) {
        final Config config = new Config(context);
        final InstallReferrer referrer = new InstallReferrer(referrerString, config);
        final boolean isTest = stateManager.isTestMode();
        if (isTest) {
            stateManager.clearTest();  // Only allow test on first track
        }
        // Send off the request in a separate thread
        Thread t = new Thread() {
            @Override
            public void run() {
                String truidString = truid.getTruid();
                int version_code = stateManager.getCurrentVersion();
                try {
                    doSendTrack(config, "session", isTest, referrer, truidString,
                            0, version_code, data, context);
                } catch (IOException e) {
                    Log.e("myroitracking", "Error on sending session track " + e.getMessage());
                }
            }
        };
        t.start();
    }

    //=============================================================================================
    // Common methods for sending tracks
    //=============================================================================================

    private String makeUserAgent() {
        // For example, API 1.0 on release "14" gives "MyRoiTracking/1.0 (Linux; Android 14;
        // <model> Build/<build id>)".
        String user_agent = "MyRoiTracking/" + apiVersion + " (Linux; Android "
                + android.os.Build.VERSION.RELEASE + "; " + android.os.Build.MODEL
                + " Build/" + android.os.Build.ID + ")";
        Log.i("myroitracking", "User Agent "+ user_agent);
        return user_agent;
    }


    // Handle sending track to server for all types of app tracks
    // must not be called from main thread.
    private boolean doSendTrack(Config config, String type, boolean isTest,
                                InstallReferrer referrer, String truid,
                                int prev_version, int version_code,
                                Map<String, String> data, Context context)
            throws IOException {

        // The package name identifies the app in the request body as "app".
        String app = context.getPackageName();
        // When the key is empty, no Authorization header is set at all.
        String authKey = config.getAppMonKey();
        String track = referrer.getAppMonTrackId();
        String store = referrer.getStore();
        URL url = null;

        try {
            // The system property myroitracking.server points the tracker at another host
            url = new URL(System.getProperty("myroitracking.server", "https://appmon.tracker.example")
                    + "/appMon/install.php");
        } catch (MalformedURLException e) {
            assert false;
        }

        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        // Connect and read each time out after ten seconds, and a timeout surfaces as an
        // IOException to the caller.
        connection.setReadTimeout(10000 /* milliseconds */);
        connection.setConnectTimeout(10000 /* milliseconds */);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent", makeUserAgent());
        connection.setRequestProperty("Accept", "application/json");
        if (!authKey.isEmpty()) {
            connection.setRequestProperty("Authorization", authKey);
        }
        // Caching is disabled, and both output and input are enabled, because each request posts a
        // body and parses a reply.
        connection.setUseCaches (false);
        connection.setDoInput(true);
        connection.setDoOutput(true);

        // Phase 1: write out JSON request message

        JsonWriter request = new JsonWriter(
                new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
        // The body is one top-level object: type, optional test, truid, track, store, app,
        // version, optional previousVersion, optional data, device, and optional carrier.
        request.beginObject();
        request.name("type").value(type);
        if (isTest) {
            // The test key appears only when test mode was set, and its value is 1.
            request.name("test").value(1);
        }
        request.name("truid").value(truid);
        request.name("track").value(track);
        request.name("store").value(store);
        request.name("app").value(app);
        request.name("version").value(version_code);
        // An install passes 0 here, so previousVersion is only present for upgrades with a
        // positive previous code.
        if (prev_version > 0) {
            request.name("previousVersion").value(prev_version);
        }
        // A null or empty map writes no data object; entries follow HashMap iteration order, which
        // has no fixed order.
        if (data != null && !data.isEmpty()) {
            request.name("data");
            request.beginObject();
            Iterator<Map.Entry<String, String>> cursor = data.entrySet().iterator();
            while (cursor.hasNext()) {
                Map.Entry<String, String> entry = cursor.next();
                request.name(entry.getKey()).value(entry.getValue());
            }
            request.endObject();
        }
        // write device info "block"
        request.name("device");
        request.beginObject();
        request.name("os").value("android");
        request.name("ver").value(android.os.Build.VERSION.SDK_INT);
        // The Settings.Secure ANDROID_ID string is sent as is, unlike the mac and imei values
        // below, which are hashed.
        request.name("uuid").value(Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID));
        request.name("brand").value(android.os.Build.BRAND);
        request.name("model").value(android.os.Build.MODEL);
        // Check to see if wifi hw info should be retrieved
        if (context.checkCallingOrSelfPermission(
                android.Manifest.permission.ACCESS_WIFI_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            WifiManager wifiManager =
                    (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String macAddress = wifiInfo.getMacAddress();
                if (macAddress != null && !macAddress.isEmpty()) {
                    request.name("mac").value(md5(macAddress));
                }
            }
        }
        // Check to see if we can send IMEI
        if (context.checkCallingOrSelfPermission(
                android.Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager =
                    (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String imei = null;
                try {
                    imei = telephonyManager.getDeviceId();
                } catch (SecurityException e) {
                    // From Android 10 the device ID is refused to apps that are not privileged
                }
                // Only the MD5 hex of a non-empty device ID goes into the request.
                if (imei != null && !imei.isEmpty()) {
                    request.name("imei").value(md5(imei));
                }
            }
        }
        // Closes the device object, which is always written whatever the permissions allow.
        request.endObject();

        // write carrier info "block"
        // Check to see if we can send carrier info
        if (context.checkCallingOrSelfPermission(
                android.Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager =
                    (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                // only capture carrier data for CELL phones, not for tablet-based
                int phone_type = telephonyManager.getPhoneType();
                if (phone_type == TelephonyManager.PHONE_TYPE_CDMA ||
                        phone_type == TelephonyManager.PHONE_TYPE_GSM) {
                    request.name("carrier");
                    request.beginObject();
                    // The phone type is written as the numeric TelephonyManager constant, not as a
                    // name.
                    request.name("type").value(phone_type);
                    request.name("roaming").value(telephonyManager.isNetworkRoaming());
                    // add SIM info if SIM exist
                    int simState = telephonyManager.getSimState();
                    // SIM details are added only when the SIM state is READY; absent or locked
                    // SIMs give no sim object.
                    if (simState == TelephonyManager.SIM_STATE_READY) {
                        request.name("sim");
                        request.beginObject();
                        request.name("country").value(telephonyManager.getSimCountryIso());
                        request.name("operatorName").value(telephonyManager.getSimOperatorName());
                        request.name("operatorCode").value(telephonyManager.getSimOperator());
                        request.endObject();
                    }
                    // add network info
                    String operator = telephonyManager.getNetworkOperator();
                    // The network object is written only when the network operator code is
                    // non-empty, and that code is reused as operatorCode.
                    if (operator != null && !operator.isEmpty()) {
                        request.name("network");
                        request.beginObject();
                        request.name("country").value(telephonyManager.getNetworkCountryIso());
                        request.name("operatorName").value(telephonyManager.getNetworkOperatorName());
                        request.name("operatorCode").value(operator);
                        request.endObject();
                    }
                    request.endObject();
                }
            }
        }
        // finish JSON request message
        request.endObject();
        // Flushing and closing the writer finishes the request body; the response can only be read
        // afterwards.
        request.flush();
        request.close();

        // Optional get status message from response
        JsonReader response = new JsonReader(
                new InputStreamReader(connection.getInputStream(), "UTF-8"));

        // Phase 2: read JSON response message
        boolean done = false;
        // This message is logged when the server reports no msg, and done stays false if the reply
        // has no done key.
        String msg = "request failed";
        try {
            // The reply must be a JSON object; keys other than done and msg are skipped, and later
            // duplicates overwrite earlier values.
            response.beginObject();
            while (response.hasNext()) {
                String name = response.nextName();
                if (name.equals("done")) {
                    done = response.nextBoolean();
                } else if (name.equals("msg")) {
                    msg = response.nextString().trim();
                } else {
                    response.skipValue();
                }
            }
            response.endObject();
        } finally {
            // The reader is closed even when parsing throws, and the exception then propagates out
            // of doSendTrack.
            response.close();
        }
        if (!done) {
            Log.e("myroitracking", "initTrack install not completed: "+msg);
        }
        // Only the install and upgrade path uses this result; engagement and session sends discard
        // it.
        return done;
    }

    // md5 crypto
    private String md5(String pass) {
        // An empty string is returned if the platform lacks MD5, and the caller writes that empty
        // value as is.
        String md5Pass = "";
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the same input string gives the same
            // digest on a given platform.
            md.update(pass.getBytes());
            byte[] messageDigest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF maps negative bytes to 0 to 255, and the loop pads to two
                // digits; for example byte -1 becomes "ff" and 10 becomes "0a", giving 32 hex
                // characters for the 16-byte digest.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            md5Pass = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.w("myroitracking", "missing MD5 algorithm support");
        }
        return md5Pass;
    }
}
