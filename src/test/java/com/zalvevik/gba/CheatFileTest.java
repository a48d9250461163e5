/*
 * Saves one enabled raw cheat through CheatFile as Cheats.cht and checks that the XML holds its
 * name and code. It then opens a console for a ROM file named Cheats.gba. It checks that the
 * console loads that one cheat and that applying it changes the drawn frame. The shared base name
 * is what ties the saved cheats to the console.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheatFileTest {
  @Test
  public void cheatsKeptInTheRomsXmlFileApplyToItsConsole() throws Exception {
    TestStorage.reset();
    File cht = new File(StoragePaths.getCheatDir(), "Cheats.cht");
    CheatFile file = new CheatFile("Cheats");
    Cheat cheat = new Cheat();
    cheat.type = "raw";
    cheat.name = "Lives";
    cheat.enabled = true;
    cheat.codes = new String[] {"02000000 FF"};
    file.getCheats();
    file.addCheat(cheat);
    file.save();
    String xml = new String(Files.readAllBytes(cht.toPath()));
    assertTrue(xml, xml.contains("name=\"Lives\"") && xml.contains("<code>02000000 FF</code>"));

    Console console = TestRoms.open(new Link(), TestRoms.rom("AXVE"), "Cheats.gba");
    assertEquals(1, console.cheatStore.getCheats().size());
    // The frame before any cheat is applied; the frame after applying and resetting must differ
    // from it.
    byte[] plain = TestRoms.draw(console, 0);
    console.cheatStore.applyCheats(console);
    console.reset(false);
    assertFalse(Arrays.equals(plain, TestRoms.draw(console, 0)));
  }
}
