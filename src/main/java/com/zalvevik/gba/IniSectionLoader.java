/*
 * Finds one bracketed section in an INI-style stream and turns its key=value lines into a
 * Properties object. The first loop scans raw lines for a matching header, and the second loop
 * reads lines until the next header or the end of the stream. The reader wraps the caller's stream
 * and is closed on every path, so the stream is not reusable afterwards.
 */
package com.zalvevik.gba;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class IniSectionLoader {

  /** Reads the key/value pairs of the first section whose name is a prefix of sectionName, or null. */
  public static Properties loadSection(InputStream stream, String sectionName) {
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

    try {
      String line = reader.readLine();
      while (line != null) {
        // Header lines are not trimmed here. A header matches when sectionName starts with its
        // text, so "[Zel]" matches sectionName "Zelda". A line with "[" but no "]" is skipped.
        if (line.length() >= 2 && line.charAt(0) == '[') {
          int close = line.indexOf(']');
          if (close >= 0) {
            if (sectionName.startsWith(line.substring(1, close))) {
              break;
            }
          }
        }
        line = reader.readLine();
      }
      // The end of the stream was reached without a matching header.
      if (line == null) return null;
      
      Properties properties = new Properties();
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if (line.length() == 0 || line.charAt(0) == '#') continue;
        if (line.charAt(0) == '[') break;
        int equals = line.indexOf('=');
        if (equals >= 0) {
          String key = line.substring(0, equals).trim();
          String value = line.substring(equals + 1).trim();
          // Pairs with an empty key or empty value, such as "a=" or "=b", are dropped. A repeated
          // key keeps its last value.
          if (key.length() > 0 && value.length() > 0) {
            properties.setProperty(key, value);
          }
        }
      }
      return properties;

    } catch (IOException e) {
      e.printStackTrace();
      return null;

    } finally {
      try {
        reader.close();
      } catch (IOException e) {}
    }
  }
}
