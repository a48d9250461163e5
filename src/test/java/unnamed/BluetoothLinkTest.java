/*
 * Connects a server and a client of the link protocol over Robolectric's shadow Bluetooth sockets.
 * Two daemon threads copy each socket's written bytes into the other's input, standing in for the
 * radio. The test then waits until both sides reach the same point of the handshake and checks
 * that the client stopped discovery.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {
  /**
   * Both sides are built as LinkProtocolTest builds them, with the flag set for the server only.
   */
  private final LinkProtocolTest.Side server = new LinkProtocolTest.Side(null, true);
  private final LinkProtocolTest.Side client = new LinkProtocolTest.Side(null, false);

  /** Carries bytes from one shadow socket's output to the other's input, as the radio would. */
  static void carry(InputStream from, OutputStream to) {
    // The loop ends when read returns -1 at end of stream. A closed socket throws instead, and
    // that also ends the thread.
    Thread thread = new Thread(() -> {
      byte[] buffer = new byte[256];
      try {
        for (int n; (n = from.read(buffer)) > 0; ) {
          to.write(buffer, 0, n);
          to.flush();
        }
      } catch (IOException e) {
        // the link is closed
      }
    });
    // As a daemon, a thread still blocked in read does not keep the JVM alive after the test.
    thread.setDaemon(true);
    thread.start();
  }

  @After
  public void stop() throws InterruptedException {
    // Both protocols are stopped after each test so no link threads outlive it.
    LinkProtocolTest.stop(server.protocol);
    LinkProtocolTest.stop(client.protocol);
  }

  @Test
  public void bluetoothServerAndClientStartASession() throws Exception {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    // Discovery is running before the client connects, so the assert at the end shows the client
    // stopped it.
    adapter.startDiscovery();

    SocketConnector listening = new SocketConnector(server.protocol);
    server.protocol.connect(listening);
    ConnectRunnable connecting = new ConnectRunnable(client.protocol, "00:11:22:33:44:55");
    // The listening endpoint is the shadow server socket; deviceConnected hands back the accepted
    // server-side socket.
    BluetoothSocket accepted = shadowOf((BluetoothServerSocket) listening.endpoint)
        .deviceConnected(adapter.getRemoteDevice("66:77:88:99:AA:BB"));
    // Both directions are wired before the client connects, so its first bytes already have a path
    // to the server.
    carry(shadowOf(accepted).getOutputStreamSink(), shadowOf(connecting.socket).getInputStreamFeeder());
    carry(shadowOf(connecting.socket).getOutputStreamSink(), shadowOf(accepted).getInputStreamFeeder());
    client.protocol.connect(connecting);

    // Both said hello over RFCOMM and ask for their ROM info; the client stopped discovery first.
    LinkProtocolTest.await(server, 3);
    LinkProtocolTest.await(client, 3);
    assertFalse(adapter.isDiscovering());
  }
}
