package com.zalvevik.gba.peripheral;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.Link;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The active console of a Link on the native stand-in, and the frames it draws. */
public final class TestConsole {
    public static Console open(Link link) throws IOException {
        byte[] rom = new byte[512];
        rom[0xB2] = (byte) 0x96;
        ByteBuffer buffer = Link.allocateBuffer(rom.length);
        buffer.put(rom);
        // The console is also stored as the link's active console.
        return link.activeConsole = link.createConsole(-1, link.loadRom(buffer, rom.length));
    }

    /** A 240x160 RGB565 frame buffer as the stand-in fills it. */
    public static ByteBuffer screen() {
        // 240 * 160 pixels of 2 bytes; native byte order, so getShort reads the values as native
        // code wrote them.
        return ByteBuffer.allocateDirect(240 * 160 * 2).order(ByteOrder.nativeOrder());
    }

    public static int pixel(ByteBuffer frame, int x, int y) {
        // Masked to 0..65535 so a colour like 0xFFE0 compares equal instead of sign-extending to a
        // negative short.
        return frame.getShort((y * 240 + x) * 2) & 0xffff;
    }

    /** How many pixels of the row have the colour. */
    public static int count(ByteBuffer frame, int y, int color) {
        int n = 0;
        for (int x = 0; x < 240; x++) if (pixel(frame, x, y) == color) n++;
        return n;
    }
}
