/*
 * Runs link sessions over loopback sockets under Robolectric and checks what LinkProtocol reports
 * to its handler and what it puts on the wire. Each Side is a Handler on the main looper that
 * records every message. When a Side has a local Console, it answers the protocol's requests
 * (codes 3, 4 and 5) with the packets the game screen would send. With no Console, the test reads
 * and writes raw packets through a Socket instead. Messages reach a Side only while the main
 * looper is idled, which await does as it polls. Every protocol made through side() is recorded,
 * so stopAll can end its threads after each test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.room.Room;
import com.zalvevik.gba.Console;
import com.zalvevik.gba.Link;
import com.zalvevik.gba.db.RomDao;
import com.zalvevik.gba.db.RomDatabase;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkProtocolTest {
  /**
   * Every socket in these tests binds or connects on loopback, so no network is needed.
   */
  static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
  private final ArrayList<LinkProtocol> protocols = new ArrayList<>();

  /** Plays the game screen's part (EmulatorActivity, EmulatorHandler) for one side of a link. */
  static final class Side extends Handler {
    final ArrayList<Message> messages = new ArrayList<>();
    final LinkProtocol protocol;
    final Console local;

    Side(Console local, boolean server) {
      this(local, server, null);
    }

    Side(Console local, boolean server, RomDao romDao) {
      // Bound to the main looper, so messages are delivered only when a test idles it through
      // Robolectric's shadow.
      super(Looper.getMainLooper());
      this.local = local;
      protocol = new LinkProtocol(this, romDao);
      // Set after construction; handleMessage reads it to pick console index 1 on the server and 0
      // on the client.
      protocol.isServer = server;
    }

    @Override
    public void handleMessage(Message msg) {
      // Copied because the looper recycles the Message once handleMessage returns, which would
      // clear the recorded what, arg1 and obj.
      messages.add(Message.obtain(msg));
      if (local == null) {
        return; // the test speaks for this side
      }
      try {
        // Code 3 is answered with packet type 2: the ROM hash bytes, a short holding the name's
        // length, then the name. A 40-character hash and the name "game" give 40 + 2 + 4 = 46
        // bytes.
        if (msg.what == 3) {
          byte[] hash = local.getRomHash().getBytes();
          byte[] name = local.romName.getBytes();
          protocol.sendThread.send(LinkProtocol.newPacket((short) 2, hash.length + 2 + name.length)
              .put(hash).putShort((short) name.length).put(name));
        } else if (msg.what == 4) {
          // For code 4, obj is an Object[] whose first element is the ROM key the peer's console
          // is made from.
          Console console = local.link.createConsole(protocol.isServer ? 1 : 0, (String) ((Object[]) msg.obj)[0]);
          protocol.console = console;
          protocol.sendThread.send(LinkProtocol.newPacket((short) 3, 0));
          // The console is assigned first. Then the state goes back to 0 under the protocol's
          // monitor, and any thread waiting on that monitor is woken.
          synchronized (protocol) {
            protocol.state = 0;
            protocol.notify();
          }
        } else if (msg.what == 5) {
          // Code 5 is answered with packet type 6: the state's length as an int, followed by the
          // state bytes.
          byte[] state = local.saveStateToMemory();
          protocol.sendThread.send(LinkProtocol.newPacket((short) 6, state.length + 4).putInt(state.length).put(state));
        }
      } catch (IOException e) {
        // Rethrown unchecked because handleMessage cannot throw IOException; the failure then
        // fails the test.
        throw new AssertionError(e);
      }
    }
  }

  /**
   * Polls up to 1000 times, 10 ms apart (about 10 seconds), idling the main looper each time so
   * queued messages are delivered. It returns the first recorded message with that code, including
   * one recorded before the call.
   */
  static Message await(Side side, int what) throws InterruptedException {
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (Message m : side.messages) {
        if (m.what == what) {
          return m;
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no message " + what);
  }

  /**
   * Builds a 0x200-byte ROM with two bytes set and returns the key Link.loadRom gives for it,
   * which createConsole takes.
   */
  static String loadRom(Link link) throws IOException {
    ByteBuffer rom = Link.allocateBuffer(0x200);
    rom.put(0xA0, (byte) 'L').put(0xB2, (byte) 0x96);
    return link.loadRom(rom, 0x200);
  }

  /** The stand-in's state holds the frame count at 49 and the keys at 53, little-endian. */
  static int stateInt(Console console, int offset) {
    return ByteBuffer.wrap(console.saveStateToMemory()).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
  }

  /** What EmulatorActivity.stopLink does to the threads. */
  static void stop(LinkProtocol protocol) throws InterruptedException {
    // The flag is set before the interrupt and close. Each join waits at most 5 seconds.
    // sendThread may still be null, so it is checked first.
    protocol.stopped = true;
    protocol.connectThread.interrupt();
    protocol.connectThread.close();
    protocol.connectThread.join(5000);
    if (protocol.sendThread != null) {
      protocol.sendThread.interrupt();
      protocol.sendThread.join(5000);
    }
  }

  Side side(Console local, boolean server) {
    return side(local, server, null);
  }

  Side side(Console local, boolean server, RomDao romDao) {
    Side side = new Side(local, server, romDao);
    protocols.add(side.protocol);
    return side;
  }

  @After
  public void stopAll() throws InterruptedException {
    for (LinkProtocol p : protocols) {
      // A protocol that never called connect has no connectThread, and stop would fail on it.
      if (p.connectThread != null) {
        stop(p);
      }
    }
  }

  /**
   * Calls exchangeKeys with a delay of 2 up to 500 times, 10 ms apart, while it returns a negative
   * value, meaning the peer's keys are not there yet. The first non-negative result is returned.
   */
  static int exchange(LinkProtocol protocol, int keys) throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      int local = protocol.exchangeKeys(keys, 2);
      if (local >= 0) {
        return local;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("the peer's keys never came");
  }

  @Test
  public void serverAndClientLinkOverLoopback() throws Exception {
    Link link = new Link();
    String key = loadRom(link);
    Console a = link.createConsole(-1, key);
    Console b = link.createConsole(-1, key);
    a.romName = b.romName = "game";
    Side server = side(a, true);
    Side client = side(b, false);
    // Port 0 lets the system pick a free port; a backlog of 1 is enough for the single client.
    ServerSocket listener = new ServerSocket(0, 1, LOOPBACK);
    server.protocol.connect(new SocketConnector(server.protocol, listener));
    client.protocol.connect(new SocketConnector(client.protocol, LOOPBACK, listener.getLocalPort()));

    // Each side made its copy of the peer's console from the ROM key, then both are connected.
    assertEquals(key, ((Object[]) await(server, 4).obj)[0]);
    assertEquals(key, ((Object[]) await(client, 4).obj)[0]);
    await(server, 1);
    await(client, 1);
    Console copyOfB = server.protocol.console;
    Console copyOfA = client.protocol.console;
    assertNotNull(copyOfB);
    assertNotNull(copyOfA);

    // With a delay of 2 the first two frames run without the peer's keys; the third takes the
    // keys both sides had at their first frame, on both sides.
    assertEquals(0, exchange(server.protocol, 0x1));
    assertEquals(0, exchange(client.protocol, 0x2));
    exchange(server.protocol, 0x4);
    exchange(client.protocol, 0x8);
    // Trace: the server passes 0x1, 0x4 and 0x10. The third call returns 0x1, its own keys from
    // two frames back, and its copy of B now holds the client's first keys, 0x2, at offset 53. The
    // client mirrors this with 0x2 and 0x1.
    assertEquals(0x1, exchange(server.protocol, 0x10));
    assertEquals(0x2, stateInt(copyOfB, 53));
    assertEquals(0x2, exchange(client.protocol, 0x20));
    assertEquals(0x1, stateInt(copyOfA, 53));

    // A linked reset (EmulatorActivity.resetGame) reaches the peer's copy.
    a.runFrame(null, 0);
    // The copy of A already ran frames during the exchanges above, so its frame count starts above
    // 0.
    assertTrue(stateInt(copyOfA, 49) > 0);
    a.reset(false);
    // A type 5 packet with an empty body carries the reset. The client handles it only while it
    // keeps calling exchangeKeys, so the loop calls it until the copy's frame count is 0 or 500
    // tries have passed.
    server.protocol.sendThread.send(LinkProtocol.newPacket((short) 5, 0));
    for (int i = 0; i < 500 && stateInt(copyOfA, 49) != 0; i++) {
      client.protocol.exchangeKeys(0, 2);
      Thread.sleep(10);
    }
    assertEquals(0, stateInt(copyOfA, 49));
    // The client's own console B keeps its frames; the reset reaches only its copy of A.
    assertTrue(stateInt(b, 49) > 0);

    // The server disconnects: the client is told (code 1), the server that stopped is not.
    stop(server.protocol);
    assertEquals(1, await(client, 2).arg1);
    // Idled once more so any late message to the server would be recorded before the check.
    shadowOf(Looper.getMainLooper()).idle();
    for (Message m : server.messages) {
      assertFalse(m.what == 2);
    }
  }

  /**
   * A packet is a big-endian short type, a big-endian int body length, then the body, as
   * DataOutputStream writes them.
   */
  static void writePacket(OutputStream out, int type, byte[] body) throws IOException {
    DataOutputStream data = new DataOutputStream(out);
    data.writeShort(type);
    data.writeInt(body.length);
    data.write(body);
    data.flush();
  }

  static byte[] readPacket(DataInputStream in, int type) throws IOException {
    assertEquals(type, in.readShort());
    // readFully blocks until the whole announced length has arrived.
    byte[] body = new byte[in.readInt()];
    in.readFully(body);
    return body;
  }

  /** A client socket connected to a protocol that serves on loopback. */
  Socket peerOf(Side side) throws IOException {
    // The side serves on a free loopback port, and the returned socket lets the test act as the
    // peer.
    ServerSocket listener = new ServerSocket(0, 1, LOOPBACK);
    side.protocol.connect(new SocketConnector(side.protocol, listener));
    return new Socket(LOOPBACK, listener.getLocalPort());
  }

  @Test
  public void packetsAreFramedAndReassembledAcrossReadTimeouts() throws Exception {
    // The ROM library knows where the peer's ROM is.
    String hash = "0123456789abcdef0123456789abcdef01234567";
    // An in-memory Room database, so the rom_list row exists only for this test.
    RomDatabase db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), RomDatabase.class).build();
    db.getOpenHelper().getWritableDatabase().execSQL("INSERT INTO rom_list (hash, name, uri) VALUES (?, ?, ?)",
        new Object[] {hash, "game.gba", "file:///roms/game.gba"});
    Side side = side(null, true, db.romDao());
    Socket peer = peerOf(side);
    DataInputStream in = new DataInputStream(peer.getInputStream());
    // On connecting, the serving side first sends a hello of type 1 with a 5-byte body.
    assertArrayEquals(new byte[] {0, 0, 0, 1, 0}, readPacket(in, 1));

    // The hello comes in two parts, longer apart than the 500 ms read timeout.
    OutputStream out = peer.getOutputStream();
    // Together the two writes form one hello: 0 1 is the type, 0 0 0 5 the body length, and 0 0 0
    // 1 0 the body, the same as the hello just read. The split falls inside the length field.
    out.write(new byte[] {0, 1, 0, 0});
    out.flush();
    Thread.sleep(700);
    out.write(new byte[] {0, 5, 0, 0, 0, 1, 0});
    out.flush();
    // Code 3 shows the hello was reassembled despite the pause longer than the read timeout
    // between its parts.
    await(side, 3);

    // A 40-byte hash, then the short 4 and "game": 40 + 2 + 4 = 46 bytes.
    writePacket(out, 2, ByteBuffer.allocate(46).put(hash.getBytes()).putShort((short) 4).put("game".getBytes()).array());
    Object[] rom = (Object[]) await(side, 4).obj;
    assertEquals(hash, rom[0]);
    // The URI is the one stored in rom_list for this hash.
    assertEquals(Uri.parse("file:///roms/game.gba"), rom[1]);
    // With no local console, handleMessage never sets the state back to 0, so it stays at 4.
    assertEquals(4, side.protocol.state);
    peer.close();
  }

  @Test
  public void anotherVersionOrBiosUseEndsTheSession() throws Exception {
    Side side = side(null, true);
    Socket peer = peerOf(side);
    // The same hello the server sends, but with the int 2 in place of 1; the session ends with
    // error code 2.
    writePacket(peer.getOutputStream(), 1, new byte[] {0, 0, 0, 2, 0});
    assertEquals(2, await(side, 2).arg1);

    side = side(null, false);
    peer = peerOf(side);
    // The last byte is 1 in place of 0, which ends this client-side session with error code 3.
    writePacket(peer.getOutputStream(), 1, new byte[] {0, 0, 0, 1, 1});
    assertEquals(3, await(side, 2).arg1);
  }

  @Test
  public void refusedConnectionIsAGenericError() throws Exception {
    // Bound then closed, so nothing should be listening on the port and the connect is refused.
    ServerSocket closed = new ServerSocket(0, 1, LOOPBACK);
    int port = closed.getLocalPort();
    closed.close();
    Side side = side(null, false);
    side.protocol.connect(new SocketConnector(side.protocol, LOOPBACK, port));
    assertEquals(1, await(side, 2).arg1);
  }

  @Test
  public void cancelWhileWaitingForThePeerReportsNothing() throws Exception {
    Side side = side(null, true);
    side.protocol.connect(new SocketConnector(side.protocol, new ServerSocket(0, 1, LOOPBACK)));
    // Stops while the server is still waiting for a peer; the thread must end within the join and
    // post nothing.
    stop(side.protocol);
    assertFalse(side.protocol.connectThread.isAlive());
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(side.messages.isEmpty());
  }
}
