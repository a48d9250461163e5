package com.zalvevik.gba;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The emulator core of the process: the loaded ROMs, the BIOS and every console, linked together.
 * Consoles are made natively; consoles holds the local ones the screens list, activeConsole is
 * the one on screen.
 */
public final class Link {
	public static Link instance;
	public final ArrayList consoles = new ArrayList();
	public Console activeConsole;
	private final long nativeLink;

	static {
		System.loadLibrary("gba");
	}

	public Link() {
		nativeLink = nativeCreate();
	}

	private static native long nativeCreate();

	/** A 16384-byte BIOS, or null for none. */
	public native void loadBios(byte[] bios);

	/** Takes over the buffer and returns the ROM's key; a file that is no GBA ROM throws. */
	public native String loadRom(ByteBuffer rom, int length) throws IOException;

	/** Mode -1 is a local console, 0 and 1 the client and server side of a remote link. Null for an unknown key. */
	public native Console createConsole(int mode, String romKey);

	public void removeConsole(Console console) {
		consoles.remove(console);
		nativeRemoveConsole(console);
	}

	private native void nativeRemoveConsole(Console console);

	/** Drops the ROM unless a console still runs it. */
	public native void unloadRom(String romKey);

	/** Frees every console, ROM and the BIOS; the Link stays usable. */
	public void release() {
		consoles.clear();
		activeConsole = null;
		nativeRelease();
	}

	private native void nativeRelease();

	public static native ByteBuffer allocateBuffer(int capacity);

	public static native void deallocateBuffer(ByteBuffer buffer);

	/** Applies an IPS patch in place; returns the new length, or -3 for a bad patch. */
	public static native int patch(ByteBuffer rom, int length, byte[] ips);
}
