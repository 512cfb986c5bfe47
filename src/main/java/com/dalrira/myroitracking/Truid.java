/*
 * Provides a device-wide id, the truid, kept in a properties file on external storage and fetched
 * from a server the first time none is stored. getTruid reads the file, calls syncTruid when the
 * value is missing or empty, and passes any non-empty reply to saveTruid, all under a lock on
 * Truid.class so concurrent callers take turns. The result is an empty string when storage is not
 * mounted, when the fetch yields nothing, or when reading the file fails.
 */
package com.dalrira.myroitracking;

import android.content.Context;
import android.os.Environment;
import android.util.JsonReader;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

/**
 * Reader and writer class of truid.
 *
 * Use {@link #getTruid() } to retrieve truid from cache or server.
 */
public final class Truid {

    private Context context;
    /**
     * Joined to the storage root to form the path root + "/dalrira" + "/settings.prop".
     */
    private static final String MOBI_FOLDER = "/dalrira";
    private static final String MOBI_SETTING_FILE = "/settings.prop";

    public Truid(Context context) {
        this.context = context;
    }

    /**
     * Retrieve a truid.  If it has never been synced before, it will attempt to sync it with server.
     * @return String
     */
    public String getTruid() {
        // The lock is on the class, not the instance, so it also covers the separate Truid objects
        // that Tracker creates.
        synchronized (Truid.class) {
            String truid = "";

            String state = Environment.getExternalStorageState();
            // Reading is allowed on read-only storage, but saveTruid then throws; the fetched
            // value is already assigned, so it is still returned, just not stored.
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                String root = Environment.getExternalStorageDirectory().toString();
                String file_path = root + MOBI_FOLDER + MOBI_SETTING_FILE;
                Properties prop = new Properties();
                try {
                    File file = new File(file_path);
                    if (file.exists()) {
                        FileInputStream in = new FileInputStream(file_path);
                        prop.load(in);
                        // A file without a truid key gives an empty string, which triggers the
                        // server fetch below.
                        truid = prop.getProperty("truid", "");
                        in.close();
                    }
                    if (truid.isEmpty()) {
                        // Try to sync truid with server
                        truid = syncTruid();
                        if (!truid.isEmpty()) {
                            saveTruid(truid);
                        }
                    }
                } catch (IOException er) {
                    // Read, fetch and save failures all end here; truid keeps whatever was
                    // assigned before the failure.
                    Log.e("myroitracking", "readTruid: " + er.toString());
                }
            }
            return truid;
        }
    }

    private String syncTruid() throws IOException{
        String truid = "";
        URL url = null;
        // Fetch truid from server
        try {
            // Uses the same system property as Tracker to change the host, with a different
            // default host and path.
            url = new URL(System.getProperty("myroitracking.server", "https://www.tracker.example")
                    + "/newServing/tracking_id.php");
            URLConnection connection = url.openConnection();
            connection.setUseCaches (false);
            connection.setRequestProperty("Accept", "application/json");
            JsonReader response = new JsonReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                // Read truid from the reply, skip other properties
                response.beginObject();
                while (response.hasNext()) {
                    String name = response.nextName();
                    if (name.equals("truid")) {
                        // The value is trimmed, and if the key appears more than once the last one
                        // wins.
                        truid = response.nextString().trim();
                    } else {
                        response.skipValue();
                    }
                }
                response.endObject();
            } finally {
                response.close();
            }
        } catch (MalformedURLException e) {
            assert false;
        }
        Log.i("myroitracking", "got truid reply "+truid);
        return truid;
    }


    /**
     * Loads any existing properties first, so other keys in the file are kept, then sets truid and
     * rewrites the whole file.
     */
    private void saveTruid(String truid) throws IOException {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            throw new IOException("External storeage is not ready");
        }
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + MOBI_FOLDER);
        // Creates the folder when it is absent so the file can be opened for writing.
        myDir.mkdirs();
        String file_path = root + MOBI_FOLDER + MOBI_SETTING_FILE;
        Properties prop = new Properties();
        File file = new File(file_path);
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            if (file.exists()) {
                in = new FileInputStream(file_path);
                prop.load(in);
            }
            prop.setProperty("truid", truid);
            out = new FileOutputStream(file_path);
            prop.store(out, null);
        } finally {
            // Both streams are closed in finally, the output stream first, even when load or store
            // throws.
            if (out != null)
                out.close();
            if (in != null)
                in.close();
        }
    }
}
