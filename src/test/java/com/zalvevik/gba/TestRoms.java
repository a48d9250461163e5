package com.zalvevik.gba;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Small ROM files and consoles for the core tests. */
final class TestRoms {
  /** 512 bytes: a title, a game code at 0xAC and the GBA header's fixed byte 0x96 at 0xB2. */
  static byte[] rom(String code) {
    // Ten title bytes are copied from "TITLE " plus the code, and four code bytes below, so a code
    // shorter than four characters makes the copies throw.
    byte[] rom = new byte[512];
    System.arraycopy(("TITLE " + code).getBytes(), 0, rom, 0xA0, 10);
    System.arraycopy(code.getBytes(), 0, rom, 0xAC, 4);
    rom[0xB2] = (byte) 0x96;
    return rom;
  }

  /** As the game screen opens a ROM file: load, create, name, then list the console. */
  static Console open(Link link, byte[] rom, String fileName) throws IOException {
    ByteBuffer buffer = Link.allocateBuffer(rom.length);
    buffer.put(rom);
    Console console = link.createConsole(-1, link.loadRom(buffer, rom.length));
    console.setRomFile(fileName);
    link.consoles.add(console);
    return console;
  }

  static byte[] draw(Console console, int keys) {
    // 240 x 160 pixels at two bytes each.
    ByteBuffer pixels = ByteBuffer.allocateDirect(240 * 160 * 2);
    console.runFrame(pixels, keys);
    byte[] bytes = new byte[pixels.capacity()];
    pixels.get(bytes);
    return bytes;
  }
}
