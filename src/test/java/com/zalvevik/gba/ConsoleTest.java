/*
 * Covers consoles opened from test ROMs built from a four-letter game code. It checks per-game
 * addons from the ROM config asset, and battery files loaded at open and written per console slot.
 * It checks the save listener fired by running a frame, save states to files and memory with their
 * refusal codes, and that keys, gyro and cheats change the drawn frame. Each test starts from
 * fresh storage and opens its consoles on one shared link.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {
  /**
   * Consoles of one test share this link; in the battery test the second console of a ROM writes
   * the .sav2 file.
   */
  private final Link link = new Link();
  private File saveDir;

  @Before
  public void setUp() {
    TestStorage.reset();
    saveDir = StoragePaths.getSaveDir();
  }

  @Test
  public void romConfigGivesTheAddonsOfTheGameCode() throws Exception {
    Console twisted = TestRoms.open(link, TestRoms.rom("RZWE"), "Twisted.gba");
    Console plain = TestRoms.open(link, TestRoms.rom("AXVE"), "Plain.gba");
    twisted.loadRomConfig(RuntimeEnvironment.getApplication().getAssets());
    plain.loadRomConfig(RuntimeEnvironment.getApplication().getAssets());
    // RZWE yields gyro and rumble, while AXVE yields an empty set.
    assertEquals(Set.of("gyro", "rumble"), twisted.addons);
    assertTrue(plain.addons.isEmpty());
  }

  @Test
  public void batteryLoadsWhenTheRomOpensAndIsWrittenPerSlot() throws Exception {
    File sav = new File(saveDir, "Battery.sav");
    // A first byte of 7 lets the test tell the loaded battery from a blank one.
    Files.write(sav.toPath(), new byte[] {7, 0, 0, 0});
    Console first = TestRoms.open(link, TestRoms.rom("AXVE"), "Battery.gba");
    Console second = TestRoms.open(link, TestRoms.rom("AXVE"), "Battery.gba");
    // With the file deleted, the writes below can only come from memory loaded when each console
    // opened.
    sav.delete();
    first.saveBattery();
    second.saveBattery();
    byte[] data = Files.readAllBytes(sav.toPath());
    // The file is written at 32768 bytes though only 4 were loaded; the first console keeps the 7,
    // while the second slot's file starts with 0.
    assertEquals(32768, data.length);
    assertEquals(7, data[0]);
    assertEquals(0, Files.readAllBytes(new File(saveDir, "Battery.sav2").toPath())[0]);
  }

  @Test
  public void startMakesEveryConsolesGameWriteItsBatteryAndReportIt() throws Exception {
    boolean[] saved = new boolean[1];
    Console.setGameSaveListener(success -> saved[0] = success);
    Console active = TestRoms.open(link, TestRoms.rom("AXVE"), "Active.gba");
    Console other = TestRoms.open(link, TestRoms.rom("BXVE"), "Other.gba");
    // Key mask 8 is set on the other console only. After one frame on the active console,
    // Other.sav exists with first byte 1 and Active.sav does not. So the frame also runs the other
    // console, and only the console holding the key saves.
    other.setKeys(8);
    active.runFrame(null, 0);
    // Cleared at once, since the listener is static and would outlive this test.
    Console.setGameSaveListener(null);
    assertTrue(saved[0]);
    assertEquals(1, Files.readAllBytes(new File(saveDir, "Other.sav").toPath())[0]);
    assertFalse(new File(saveDir, "Active.sav").exists());
  }

  @Test
  public void stateSavedToAFileOrToMemoryLoadsBack() throws Exception {
    Console console = TestRoms.open(link, TestRoms.rom("AXVE"), "State.gba");
    TestRoms.draw(console, 0);
    String path = new File(saveDir, "State.st1").getPath();
    // 0 is the success code for both the file and the memory calls.
    assertEquals(0, console.saveState(path));
    byte[] memory = console.saveStateToMemory();
    byte[] next = TestRoms.draw(console, 1);
    // The same keys drawn twice give different frames, so a matching frame after loading shows the
    // load rewound the state.
    assertFalse(Arrays.equals(next, TestRoms.draw(console, 1)));
    assertEquals(0, console.loadState(path));
    assertArrayEquals(next, TestRoms.draw(console, 1));
    assertEquals(0, console.loadStateFromMemory(memory));
    assertArrayEquals(next, TestRoms.draw(console, 1));
  }

  @Test
  public void stateOfAnotherVersionOrRomOrNeedingTheBiosIsRefused() throws Exception {
    // A 16384-byte BIOS is loaded before saving, so the state is taken with a BIOS present.
    link.loadBios(new byte[16384]);
    Console console = TestRoms.open(link, TestRoms.rom("AXVE"), "A.gba");
    Console other = TestRoms.open(link, TestRoms.rom("BXVE"), "B.gba");
    String path = new File(saveDir, "A.st0").getPath();
    console.saveState(path);
    // Refusal codes: -4 for another ROM, -5 once the BIOS is removed, -3 for a changed format
    // version byte at offset 4.
    assertEquals(-4, other.loadState(path));
    link.loadBios(null);
    assertEquals(-5, console.loadState(path));
    byte[] state = console.saveStateToMemory();
    state[4] = 9; // the format version
    assertEquals(-3, console.loadStateFromMemory(state));
  }

  @Test
  public void framesShowKeysAddonValuesAndCheats() throws Exception {
    Console console = TestRoms.open(link, TestRoms.rom("AXVE"), "Frames.gba");
    byte[] plain = TestRoms.draw(console, 0);
    console.reset(false);
    // Reset makes frames repeatable, so each change below is compared after a reset against the
    // same plain frame.
    assertArrayEquals(plain, TestRoms.draw(console, 0));
    console.reset(false);
    assertFalse(Arrays.equals(plain, TestRoms.draw(console, 1)));
    console.setGyroValue(1000);
    console.reset(false);
    assertFalse(Arrays.equals(plain, TestRoms.draw(console, 0)));
    console.setGyroValue(0);
    console.addCheat("02000000 FF", "raw", true);
    console.reset(false);
    assertFalse(Arrays.equals(plain, TestRoms.draw(console, 0)));
  }
}
