/*
 * Loads res/xml/myroitracking.xml, found by resource name, into an AppMon key and a list of
 * receiver class names that may receive chained install-referrer broadcasts. The constructor scans
 * for <appmon> and hands it to processAppMonTag, which reads <key> through flattenText and <chain>
 * through processAppMonChain. Each helper advances the shared parser to its own end tag, so the
 * caller resumes right after that element.
 */
package com.dalrira.myroitracking;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public final class Config {

    public static final String TAG = "myroitracking";

    private String appMonKey = "";
    private ArrayList<String> chainedInstallTrackers = new ArrayList<String>();

    public Config(Context context) {
        int resid = context.getResources().getIdentifier("myroitracking", "xml", context.getPackageName());
        if (resid == 0) {
            Log.e(TAG, "missing res/xml/myroitracking.xml");
        } else {
            XmlResourceParser xml = context.getResources().getXml(resid);
            // A parse or read error is only logged, and any key or trackers gathered before the
            // error are kept.
            try {
                while (true) {
                    int eventType = xml.next();
                    if (eventType == XmlResourceParser.END_DOCUMENT) {
                        break;
                    } else if (eventType == XmlResourceParser.START_TAG) {
                        String tagName = xml.getName();
                        if (tagName.equals("appmon")) {
                            processAppMonTag(xml);
                        }
                    }
                }
            } catch (XmlPullParserException e) {
                Log.e(TAG, "Configure error " + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "Configure read error " + e.getMessage());
            } finally {
                xml.close();
            }
        }
    }

    /**
     * Consumes events up to the closing </appmon>. The event type is checked before the name
     * because getName is null for text events, and equals would fail on null.
     */
    private void processAppMonTag(XmlResourceParser xml) throws IOException, XmlPullParserException {
        while (true) {
            int eventType = xml.next();
            String tagName = xml.getName();
            if ((eventType == XmlResourceParser.END_TAG) && tagName.equals("appmon")) {
                break;
            }
            if (eventType == XmlResourceParser.START_TAG) {
                if (tagName.equals("key")) {
                    appMonKey = this.flattenText(xml).trim();
                } else if (tagName.equals("chain")) {
                    processAppMonChain(xml);
                }
            }
        }
    }

    private void processAppMonChain(XmlResourceParser xml) throws IOException, XmlPullParserException {
        while (true) {
            int eventType = xml.next();
            String tagName = xml.getName();
            if ((eventType == XmlResourceParser.END_TAG) && tagName.equals("chain")) {
                break;
            }
            if ((eventType == XmlResourceParser.START_TAG) && tagName.equals("install-tracker")) {
                String name = flattenText(xml).trim();
                if (!name.isEmpty()) {
                    Log.i(TAG, "defined chained install tracker " + name);
                    // A name listed twice is stored once, and blank entries were already dropped
                    // above.
                    if (!chainedInstallTrackers.contains(name)) {
                        chainedInstallTrackers.add(name);
                    }
                }
            }
        }
    }

    /**
     * Returns the joined text of the current element and all its descendants. It recurses on
     * nested start tags, so each inner end tag is consumed by its own call; for
     * <key>ab<b>c</b>d</key> it returns abcd.
     */
    private String flattenText(XmlResourceParser xml) throws IOException, XmlPullParserException {
        String retval = "";
        while (true) {
            int eventType = xml.next();
            if (eventType == XmlResourceParser.START_TAG) {
                retval += flattenText(xml);
            } else if (eventType == XmlResourceParser.TEXT) {
                retval += xml.getText();
            } else if (eventType == XmlResourceParser.END_TAG) {
                break;
            }
        }
        return retval;
    }

    public String getAppMonKey() {
        return appMonKey;
    }

    /**
     * This is an exact, case-sensitive match, so entries must be full class names as reported in
     * ActivityInfo.name.
     */
    public boolean allowChainedInstallTracking(String receiverName) {
        return chainedInstallTrackers.contains(receiverName);
    }

}
