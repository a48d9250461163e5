package unnamed;

import android.net.Uri;
import android.os.Handler;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.db.RomDao;
import com.zalvevik.gba.db.RomEntry;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One remote link session. Both sides run both consoles: each keeps a copy of the peer's console
 * and drives it with the keys the peer sends every frame.
 * <p>
 * A packet is a 6-byte big-endian header (short type, int body length) and the body: 1 hello
 * (int version, byte BIOS in use), 2 ROM info (40-byte ROM hash, short name length, name), 3 "your
 * console is made here", 4 keys of one frame (int), 5 reset, 6 state (int length, state).
 * <p>
 * The connect thread reports to the handler: what 3 send the ROM info; what 4 {ROM key, Uri or
 * null} make the peer's console, the thread waiting in state 4 until it is made; what 5 send the
 * state; what 1 connected; what 2 (arg1 2 other version, 3 other BIOS use, else I/O) ended.
 */
public final class LinkProtocol {
    public static final UUID SERVICE_UUID = UUID.fromString("a8f4c5d2-6374-4b1e-9c3a-2f0d7e61b5a9");
    /**
     * If the peer's hello carries another version, the session ends with code 2.
     */
    public static final int VERSION = 1;
    /**
     * Packet 2 holds this many hash bytes right after the header.
     */
    public static final int HASH_LENGTH = 40;

    public final Handler handler;
    public final RomDao romDao;
    public boolean isServer;
    /** Whether this side runs with a BIOS; both sides must agree. */
    public boolean useBios;
    public int state;
    public Console console;
    /**
     * Volatile because the connect thread checks it in its state 4 wait loop.
     */
    public volatile boolean stopped;
    public SendThread sendThread;
    public LinkEndpoint connectThread;
    /** Packets 4, 5 and 6 of the peer, in stream order, for the emulator thread. */
    private final ConcurrentLinkedQueue<ByteBuffer> received = new ConcurrentLinkedQueue<>();
    /**
     * localKeys and frame are used only in exchangeKeys on the emulator thread, so they need no
     * lock.
     */
    private final ArrayDeque<Integer> localKeys = new ArrayDeque<>();
    private int frame;

    public LinkProtocol(Handler handler, RomDao romDao) {
        this.handler = handler;
        this.romDao = romDao;
    }

    /** connectThread is set before this returns: stopLink needs it while the thread connects. */
    public void connect(LinkEndpoint endpoint) {
        connectThread = endpoint;
        endpoint.start();
    }

    /** The header is written; the caller puts the body and sends without flipping. */
    public static ByteBuffer newPacket(short type, int bodyLength) {
        // Example: newPacket(4, 4) allocates 10 bytes with position 6. putInt moves the position
        // to 10, and SendThread writes that many bytes.
        return ByteBuffer.allocate(6 + bodyLength).putShort(type).putInt(bodyLength);
    }

    /** Runs the session on the connect thread until it ends; returns the code of what 2. */
    public int startSession(InputStream in, OutputStream out) throws IOException {
        sendThread = new SendThread(out);
        sendThread.start();
        // The hello body is 5 bytes: the int version and one BIOS byte.
        sendThread.send(newPacket((short) 1, 5).putInt(VERSION).put((byte) (useBios ? 1 : 0)));
        ByteBuffer hello = readPacket(in);
        // Offsets count from the packet start: type at 0, length at 2, body at 6. In a hello the
        // version is at 6 and the BIOS byte at 10.
        if (hello.getShort(0) != 1 || hello.getInt(6) != VERSION) {
            return 2;
        }
        // Any nonzero BIOS byte means the peer uses a BIOS. A mismatch ends the session with code
        // 3.
        if ((hello.get(10) != 0) != useBios) {
            return 3;
        }
        // The hellos agree, so what 3 has the handler send this side's ROM info.
        handler.sendEmptyMessage(3);
        // The loop ends only when readPacket throws, e.g. EOFException once the peer closes.
        while (true) {
            ByteBuffer packet = readPacket(in);
            switch (packet.getShort(0)) {
                case 2: {
                    // The ROM key is the hash; the library may know where to import the ROM from.
                    String key = new String(packet.array(), 6, HASH_LENGTH);
                    // With no romDao, the uri is null.
                    RomEntry entry = romDao == null ? null : romDao.findByHash(key);
                    Uri uri = entry == null ? null : entry.uri;
                    // state is set and the message posted under the lock. A notify needs this
                    // monitor, so it can only come once this thread is in wait().
                    synchronized (this) {
                        state = 4;
                        handler.obtainMessage(4, new Object[]{key, uri}).sendToTarget();
                        // This is a loop, not one wait, so spurious wakeups are ignored and a stop
                        // ends the wait too.
                        while (state == 4 && !stopped) {
                            try {
                                wait();
                            } catch (InterruptedException e) {
                                // An interrupt ends the session with code 1.
                                return 1;
                            }
                        }
                    }
                    // This leaves only the switch; reading goes on.
                    break;
                }
                case 3:
                    // The peer has made its copy of this console, so this console's state goes out
                    // (what 5) before "connected" (what 1).
                    handler.sendEmptyMessage(5);
                    handler.sendEmptyMessage(1);
                    break;
                case 4:
                case 5:
                case 6:
                    // Keys, reset and state keep their stream order for the emulator thread; other
                    // types are dropped.
                    received.add(packet);
                    break;
            }
        }
    }

    /**
     * Emulator thread, once a frame while linked. Sends this frame's keys and returns the keys of
     * delay frames ago for the local console, while the peer's console gets the peer's keys of
     * the same frame, so both sides run both consoles alike. Returns -1, sending nothing, while
     * the peer's keys for the frame have not come: the frame waits. The peer's reset and state
     * packets that came before are applied to its console first.
     */
    public int exchangeKeys(int keys, int delay) {
        ByteBuffer packet;
        // Reset and state packets queued ahead of the next keys packet are applied first, because
        // they came before those keys.
        while ((packet = received.peek()) != null && packet.getShort(0) != 4) {
            received.poll();
            if (packet.getShort(0) == 5) {
                console.reset(false);
            } else {
                // The state body is an int length at 6, then the state from 10 to the end of the
                // packet.
                console.loadStateFromMemory(Arrays.copyOfRange(packet.array(), 10, packet.capacity()));
            }
        }
        int peerKeys = 0;
        // For the first delay frames the peer's console gets keys 0, matching the 0 the peer's own
        // console gets from this method. With delay 2, frames 0 and 1 take 0, and frame 2 takes
        // the peer's first keys.
        if (frame >= delay) {
            if (packet == null) {
                // Nothing is sent and frame is not counted, so the same frame is retried on the
                // next call.
                return -1;
            }
            // The packet was only peeked; it is removed now that it is used.
            received.poll();
            peerKeys = packet.getInt(6);
        }
        console.setKeys(peerKeys);
        frame++;
        try {
            // send only queues the packet; SendThread writes it.
            sendThread.send(newPacket((short) 4, 4).putInt(keys));
        } catch (IOException e) {
            // the connect thread reports the end of the session
        }
        localKeys.add(keys);
        // With delay 2, calls with keys a, b, c return 0, 0, a.
        return localKeys.size() > delay ? localKeys.poll() : 0;
    }

    private static ByteBuffer readPacket(InputStream in) throws IOException {
        byte[] header = new byte[6];
        readFully(in, header, 0);
        // The header stays at bytes 0 to 5, so body offsets match the sent layout.
        ByteBuffer packet = ByteBuffer.allocate(6 + ByteBuffer.wrap(header).getInt(2)).put(header);
        // Offset 6 makes readFully fill only the body.
        readFully(in, packet.array(), 6);
        return packet;
    }

    /** TCP sockets time out every 500 ms; a read goes on where it stopped. */
    private static void readFully(InputStream in, byte[] buffer, int offset) throws IOException {
        while (offset < buffer.length) {
            try {
                int read = in.read(buffer, offset, buffer.length - offset);
                if (read < 0) {
                    // The stream ending between or inside packets ends the session with code 1.
                    throw new EOFException();
                }
                offset += read;
            } catch (SocketTimeoutException e) {
                // nothing came yet
            }
        }
    }

    /** Writes the sent packets in order. send throws once writing has failed; interrupt ends it. */
    public static final class SendThread extends Thread {
        private final OutputStream out;
        private final LinkedBlockingQueue<ByteBuffer> queue = new LinkedBlockingQueue<>();
        private volatile boolean failed;

        public SendThread(OutputStream out) {
            this.out = out;
        }

        public void send(ByteBuffer packet) throws IOException {
            // failed is set by the writer thread; it is volatile so callers see it.
            if (failed) {
                throw new IOException("link closed");
            }
            // The queue is unbounded, so add never blocks the emulator thread.
            queue.add(packet);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    ByteBuffer packet = queue.take();
                    // Packets are not flipped, so position marks the end of the bytes put.
                    out.write(packet.array(), 0, packet.position());
                    out.flush();
                }
            } catch (InterruptedException | IOException e) {
                // After a failure, queued packets are never written and every later send throws.
                failed = true;
            }
        }
    }
}
