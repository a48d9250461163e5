/*
 * Checks IniSectionLoader.loadSection on in-memory INI text: which section a name picks, trimmed
 * values, skipped comments and empty values, and null when no header matches.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IniSectionLoaderTest {
  private static Properties load(String ini, String section) {
    return IniSectionLoader.loadSection(new ByteArrayInputStream(ini.getBytes()), section);
  }

  @Test
  public void readsTheFirstSectionWhoseHeaderPrefixesTheName() {
    String ini = "[BXX]\naddon=solar\n[AXP]\n# comment\naddon = rumble+gyro\nempty=\nsaveType=3\n[AX]\nx=1\n";
    // BXX does not prefix AXPE but AXP does; AX also prefixes it, yet x stays unset, so the first
    // matching section wins.
    Properties p = load(ini, "AXPE");
    assertEquals("rumble+gyro", p.getProperty("addon"));
    assertEquals("3", p.getProperty("saveType"));
    assertNull(p.getProperty("empty"));
    assertNull(p.getProperty("x"));
    assertNull(load(ini, "ZZZZ"));
  }
}
