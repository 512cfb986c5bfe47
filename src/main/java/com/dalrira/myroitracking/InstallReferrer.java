/*
 * Parses an install referrer query string into a tracking id and a store name, and generates a
 * random referrer when none is available, as AppMonReceiver and StateManager do.
 */
package com.dalrira.myroitracking;

import android.net.Uri;

import java.util.UUID;

public final class InstallReferrer {

    private String referrer;
    private String amTrk;
    private String store;
    private Config config;

    public InstallReferrer(String installReferrer, Config config) {
        referrer = installReferrer;
        this.config = config;
        parseReferrer(installReferrer);
    }

    public static String generateUniqueInstallReferrer() {
        return "am_store=google&am_trk="  + UUID.randomUUID().toString();
    }

    /**
     * A missing am_trk becomes empty, and a missing or empty am_store becomes google; for
     * am_trk=x%20y the id is "x y" and the store is google.
     */
    private void parseReferrer(String referrer) {
        // Uri parses and unescapes query strings, so just prepend a placeholder URL
        Uri u = Uri.parse("http://www.myroitracking.com/?" + referrer);

        amTrk = u.getQueryParameter("am_trk");
        if (amTrk == null) {
            amTrk = "";
        }
        store = u.getQueryParameter("am_store");
        if (store == null || store.isEmpty()) {
            store = "google";
        }
    }

    public String getAppMonTrackId() {
        return amTrk;
    }

    public String getStore() {
        return store;
    }

}
