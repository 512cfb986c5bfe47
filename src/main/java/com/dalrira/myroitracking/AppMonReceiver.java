package com.dalrira.myroitracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public final class AppMonReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {

        String referrer = intent.getStringExtra("referrer");
        if (referrer == null || referrer.isEmpty()) {
            Log.w(Config.TAG, "Intent received without referrer data, generate local version");
            referrer = InstallReferrer.generateUniqueInstallReferrer();
        }

        if (intent.getBooleanExtra("forwardedByAppMon", false)) {
            // This intent was injected by us as we chain-forwarded it.  Ignore it
            Log.w(Config.TAG, "Intent originally forwarded by appmon, ignore");
        } else {
            Log.i(Config.TAG, "Got INSTALL_REFERRER " + referrer);

            StateManager sm = new StateManager(context.getApplicationContext());

            // Save to shared pref for later tracking
            sm.cacheInstallReferrer(referrer);

            // If this is a controlled AppMon test, set override versions/referrer.
            Bundle amData = intent.getBundleExtra("AppMonTester");
            if (amData != null) {
                Log.w(Config.TAG, "Testing from AppMonTester");

                sm.setTestMode(true);
                sm.setOverrideReferrerString(referrer);

                if (amData.containsKey("version")) {
                    Log.w(Config.TAG, "Override version");
                    sm.setOverrideVersion(amData.getInt("version"));
                }
            }

            String myClassName = this.getClass().getName();

            Config cfg = new Config(context);

            // Chain this broadcast out to the other receivers listed in the config.

            // Clear the broadcast's target so that it produces a new set of receivers, then
            // send it off to be processed
            intent.setComponent(null);
            final List<ResolveInfo> receivers =
                context.getPackageManager().queryBroadcastReceivers(intent, 0);
            if (receivers == null || receivers.isEmpty()) {
                // We were in the middle of a receiver but the packagemanager
                // says we aren't here
                Log.w(Config.TAG, "no receiver found, this is not likely");
            } else {
                intent.putExtra("forwardedByAppMon", true);
                for (ResolveInfo receiver : receivers) {
                    if (!receiver.activityInfo.name.equals(myClassName)) {
                        if (!receiver.activityInfo.enabled) {
                            Log.i(Config.TAG, "skip not enabled receiver " + receiver.activityInfo.name);
                        } else if (!cfg.allowChainedInstallTracking(receiver.activityInfo.name)) {
                            Log.i(Config.TAG, "skip not listed in myroitracking.xml receiver " + receiver.activityInfo.name);
                        } else {
                            Log.i(Config.TAG, "chain install referrer to " + receiver.activityInfo.name);
                            intent.setClassName(receiver.activityInfo.packageName,
                                receiver.activityInfo.name);
                            context.sendBroadcast(intent);
                        }
                    }
                }
            }
        }
    }

}
