/*
 * Exercises Link and Console with ROM images from TestRoms: opening one ROM twice, refusing a
 * non-ROM, applying IPS patches in memory, and Console.patchRom writing a patched copy beside the
 * ROM file.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void loadsARomAndOpensConsolesOnTheirOwnBatterySlots() throws Exception {
    TestStorage.reset();
    Link link = new Link();
    byte[] rom = TestRoms.rom("AXVE");
    Console first = TestRoms.open(link, rom, "Game.gba");
    Console second = TestRoms.open(link, rom, "Game.gba");
    // Expected hash: SHA-1 of the ROM as 40 lower-case hex digits; signum 1 keeps the number
    // positive and %040x keeps leading zeros.
    String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(rom)));
    assertEquals(sha1, first.getRomHash());
    assertEquals("AXVE", new String(first.getRomCode()));
    assertEquals("Game", first.romName);
    // The same ROM and file name opened twice get battery slots 0 then 1.
    assertEquals(0, first.batterySlot);
    assertEquals(1, second.batterySlot);
    assertNull(link.createConsole(-1, "no such key"));
  }

  @Test(expected = IOException.class)
  public void refusesAFileThatIsNoGbaRom() throws Exception {
    TestRoms.open(new Link(), new byte[512], "Text.gba");
  }

  @Test
  public void patchAppliesRecordsRunsAndTruncationAndRefusesABadPatch() {
    ByteBuffer rom = Link.allocateBuffer(1024);
    rom.put(new byte[300]);
    // Traced: 0x10 gets 1,2; size 0 marks a run, 3 bytes of 9 from 0x20; 0x1FF gets 5, growing the
    // 300-byte image to 0x200, which is the returned size.
    byte[] ips = {'P', 'A', 'T', 'C', 'H', 0, 0, 0x10, 0, 2, 1, 2, 0, 0, 0x20, 0, 0, 0, 3, 9,
        0, 1, (byte) 0xFF, 0, 1, 5, 'E', 'O', 'F'};
    assertEquals(0x200, Link.patch(rom, 300, ips));
    assertEquals(2, rom.get(0x11));
    assertEquals(9, rom.get(0x22));
    assertEquals(5, rom.get(0x1FF));
    // Three bytes after EOF set a truncation length, returned as 0x80.
    assertEquals(0x80, Link.patch(rom, 0x200, new byte[] {'P', 'A', 'T', 'C', 'H', 'E', 'O', 'F', 0, 0, (byte) 0x80}));
    byte[] noEof = {'P', 'A', 'T', 'C', 'H', 0, 0, 0x30, 0, 1, 4};
    // Without EOF the result is -3, and 0x30 must stay unwritten.
    assertEquals(-3, Link.patch(rom, 300, noEof));
    assertEquals(0, rom.get(0x30));
  }

  @Test
  public void patchRomWritesThePatchedCopyOfARomFile() throws Exception {
    File romFile = folder.newFile("Game.gba");
    Files.write(romFile.toPath(), TestRoms.rom("AXVE"));
    String out = new File(folder.getRoot(), "Game (patched).gba").getPath();
    // No Game.ips beside the ROM gives -1; a one-record patch gives 0 and a copy differing only at
    // byte 0; header PATCX gives -3.
    assertEquals(-1, Console.patchRom(out, romFile.getPath()));
    File ips = new File(folder.getRoot(), "Game.ips");
    Files.write(ips.toPath(), new byte[] {'P', 'A', 'T', 'C', 'H', 0, 0, 0, 0, 1, 7, 'E', 'O', 'F'});
    assertEquals(0, Console.patchRom(out, romFile.getPath()));
    byte[] expected = TestRoms.rom("AXVE");
    expected[0] = 7;
    assertArrayEquals(expected, Files.readAllBytes(new File(out).toPath()));
    Files.write(ips.toPath(), new byte[] {'P', 'A', 'T', 'C', 'X', 0, 0, 0});
    assertEquals(-3, Console.patchRom(out, romFile.getPath()));
  }
}
