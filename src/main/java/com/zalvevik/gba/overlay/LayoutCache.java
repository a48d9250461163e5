/*
 * Serves a saved layout per game and view size from an XML file, falling back to another provider
 * when the file is absent, unreadable or has no video entry. getLayout tries the keyboard-open
 * file first, then the plain file for the same size. computeLayout skips files entirely. Files
 * hold control elements whose type attribute names the control and whose bounds attribute lists
 * four comma-separated integers.
 */
package com.zalvevik.gba.overlay;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Xml;

import com.zalvevik.gba.StoragePaths;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;

/**
 * A layout provider that reads saved layouts from files, and falls back to another provider
 * when no usable file exists.
 */
public class LayoutCache implements LayoutProvider {
    private final String gameId;
    private final LayoutProvider fallback;

    public LayoutCache(String gameId, LayoutProvider fallback) {
        this.gameId = gameId;
        this.fallback = fallback;
    }

    public LayoutCache(String gameId, Context context) {
        // The default fallback is the rule-based DefaultLayout for this context.
        this(gameId, new DefaultLayout(context));
    }


    @Override
    public Map<String, Rect> computeLayout(
            int widthPixels, int heightPixels, boolean keyboardVisible) {
        // Bypasses saved files, so callers get the rule-based layout even when a file exists.
        return fallback.computeLayout(widthPixels, heightPixels, keyboardVisible);
    }

    @Override
    public Map<String, Rect> getLayout(int widthPixels, int heightPixels, boolean keyboardVisible) {
        File file = cacheFile(widthPixels, heightPixels, keyboardVisible);
        // A missing keyboard-open file falls back to the keyboard-closed file for the same size
        // before the provider is used.
        if (keyboardVisible && !file.exists()) {
            file = cacheFile(widthPixels, heightPixels, false);
        }
        Map<String, Rect> map = readCache(file);
        // A file that parses but lacks video is unusable. Its whole map is discarded, not merged,
        // and the fallback still receives the real keyboardVisible.
        if (map == null || !map.containsKey("video")) {
            map = fallback.getLayout(widthPixels, heightPixels, keyboardVisible);
        }
        return map;
    }

    public File cacheFile(int widthPixels, int heightPixels, boolean keyboardVisible) {
        // For example, game id "my game" at 800x480 with the keyboard open gives
        // my%20game-800x480-kbopen.xml. Uri.encode keeps the id a single file name, and Locale.US
        // keeps the digits ASCII.
        String name = String.format(Locale.US, "%s-%dx%d",
                Uri.encode(gameId), widthPixels, heightPixels);
        if (keyboardVisible) {
            name += "-kbopen";
        }
        name += ".xml";
        return new File(StoragePaths.getLayoutDir(), name);
    }

    private static Map<String, Rect> readCache(File file) {
        Map<String, Rect> map = null;
        BufferedInputStream stream = null;
        try {
            stream = new BufferedInputStream(new FileInputStream(file));
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, "UTF-8");
            // A missing file throws before this point, so the result stays null.
            map = new HashMap<String, Rect>();

            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                // Only control start tags count, and a later control with the same type replaces
                // an earlier one.
                if (type == XmlPullParser.START_TAG && parser.getName().equals("control")) {
                    String name = parser.getAttributeValue(null, "type");
                    String sBounds = parser.getAttributeValue(null, "bounds");
                    if (name != null) {
                        // A missing or malformed bounds attribute makes parseRect throw, which
                        // abandons the whole file.
                        map.put(name, parseRect(sBounds));
                    }
                }
                type = parser.next();
            }
        } catch (Exception e) {
            map = null;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                // A failure while closing also discards the parsed result.
                map = null;
            }
        }
        return map;
    }

    private static Rect parseRect(String string) {
        // Expects left,top,right,bottom: "0,0,720,480" gives a 720x480 Rect. Fewer tokens throw
        // and extra tokens are ignored.
        StringTokenizer st = new StringTokenizer(string, ",");
        int left = Integer.parseInt(st.nextToken());
        int top = Integer.parseInt(st.nextToken());
        int right = Integer.parseInt(st.nextToken());
        int bottom = Integer.parseInt(st.nextToken());
        return new Rect(left, top, right, bottom);
    }
}
