/*
 * Drives EmulatorActivity's link-play menus under Robolectric. Each test opens a generated ROM and
 * waits for frames on a HostSurface, then walks the game menu by tapping list items and dialog
 * buttons. Local link adds a second console picked through the file browser. The Wi-Fi tests talk
 * to the app over loopback through a Peer that reads and writes raw link packets. The Bluetooth
 * test follows the permission, enable and discoverable requests and the device picker. Most clicks
 * are followed by idling the main looper, so posted work and dialogs take effect before the next
 * assertion.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import unnamed.LinkProtocol;
import unnamed.SocketConnector;

/** Link play from the game menu: local consoles, a Wi-Fi peer on loopback, Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostBitmap.class)
public class LinkMenuTest {
  /**
   * Holds the generated ROM files written by rom.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Set only by open, so close tears down only in tests that got that far.
   */
  private ActivityController<EmulatorActivity> controller;
  private HostSurface surface;

  @After
  public void close() {
    if (controller != null) {
      controller.get().finish();
      controller.pause().stop().destroy();
    }
  }

  /**
   * Tries up to 1000 times, idling the main looper and sleeping 10 ms between checks, about ten
   * seconds plus looper work. The final assertTrue fails the test if the condition never held.
   */
  private static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(done.getAsBoolean());
  }

  /**
   * The file holds the bytes TestRoms.rom returns for the four-letter game code.
   */
  private File rom(String name, String code) throws Exception {
    File file = new File(folder.getRoot(), name);
    Files.write(file.toPath(), TestRoms.rom(code));
    return file;
  }

  private EmulatorActivity open() throws Exception {
    TestStorage.reset();
    // The ROM reaches the activity as an ACTION_VIEW intent with a file URI.
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom("Game.gba", "AGME")), app, EmulatorActivity.class);
    controller = Robolectric.buildActivity(EmulatorActivity.class, view).setup();
    EmulatorActivity activity = controller.get();
    // Focus and a surface are given only after the link has an active console.
    await(() -> activity.link.activeConsole != null);
    controller.windowFocusChanged(true);
    // Robolectric's SurfaceView holder has no canvas. attach supplies one and fires its callbacks,
    // and two posted frames show rendering is running.
    surface = HostSurface.attach(activity.surfaceView);
    assertTrue(surface.awaitFrames(2, 5000));
    return activity;
  }

  /** Back opens the game menu; returns its titles after tapping the one showing the text, if any. */
  private static List<String> menu(EmulatorActivity activity, int item) {
    // Back opens the game menu; focus is then taken away as a shown dialog would. item 0 means
    // only collect the titles and dismiss.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    shadowOf(Looper.getMainLooper()).idle();
    activity.onWindowFocusChanged(false);
    return tap(activity, item == 0 ? null : activity.getString(item));
  }

  /**
   * Reads each list entry's text from the latest dialog. With null it dismisses; otherwise it
   * clicks the entry equal to text, and the failure message lists the titles.
   */
  private static List<String> tap(EmulatorActivity activity, String text) {
    AlertDialog dialog = alert();
    ListAdapter items = dialog.getListView().getAdapter();
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < items.getCount(); i++) {
      titles.add(String.valueOf(items.getItem(i)));
    }
    if (text == null) {
      dialog.dismiss();
    } else {
      assertTrue(titles + " has " + text, shadowOf(dialog.getListView()).performItemClick(titles.indexOf(text)));
    }
    shadowOf(Looper.getMainLooper()).idle();
    return titles;
  }

  /**
   * The latest dialog Robolectric recorded must be an AlertDialog that is still showing.
   */
  private static AlertDialog alert() {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return dialog;
  }

  private static String message(AlertDialog dialog) {
    return shadowOf(dialog).getMessage().toString();
  }

  /** A peer speaking the link protocol on its socket; its packets come through a reader thread. */
  private static final class Peer implements AutoCloseable {
    final Socket socket;
    /**
     * Each entry holds the 2-byte type then the body, with position left at the end; a lone type
     * -1 marks the end of the stream.
     */
    final LinkedBlockingQueue<ByteBuffer> packets = new LinkedBlockingQueue<>();

    Peer(Socket socket) {
      this.socket = socket;
      Thread reader = new Thread(() -> {
        try {
          DataInputStream in = new DataInputStream(socket.getInputStream());
          while (true) {
            // Wire form, big-endian as DataInputStream reads it: short type, int body length, then
            // the body.
            short type = in.readShort();
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            packets.add(ByteBuffer.allocate(2 + body.length).putShort(type).put(body));
          }
        } catch (IOException e) {
          // Any read error, including the socket closing, queues the -1 marker so read(-1) can see
          // the end.
          packets.add(ByteBuffer.allocate(2).putShort((short) -1));
        }
      });
      // Daemon, so a reader blocked on its socket does not keep the JVM alive.
      reader.setDaemon(true);
      reader.start();
    }

    void send(ByteBuffer packet) throws IOException {
      // Writes the backing array from 0 up to position, so the packet must be array-backed and
      // filled from its start.
      socket.getOutputStream().write(packet.array(), 0, packet.position());
    }

    /** The body of the next packet of this type (-1: the end), skipping the per-frame keys. */
    ByteBuffer read(int type) throws InterruptedException {
      // Up to 1000 polls of 10 ms, idling the main looper each time so the app's main-thread work
      // keeps sending.
      for (int i = 0; i < 1000; i++) {
        shadowOf(Looper.getMainLooper()).idle();
        ByteBuffer packet = packets.poll(10, TimeUnit.MILLISECONDS);
        if (packet != null && packet.getShort(0) == type) {
          // A view of just the body after the 2-byte type, starting at 0 for the caller's relative
          // gets.
          return ByteBuffer.wrap(packet.array(), 2, packet.capacity() - 2).slice();
        }
        // Only type-4 packets (per-frame keys) may be skipped; any other type arriving first fails
        // at once.
        assertTrue(packet == null || packet.getShort(0) == 4);
      }
      throw new AssertionError("no packet " + type);
    }

    void hello() throws Exception {
      // Hello is type 1 with a 5-byte body: the version int and one zero byte. The app must answer
      // with a type 1 that starts with the same version.
      send(LinkProtocol.newPacket((short) 1, 5).putInt(LinkProtocol.VERSION).put((byte) 0));
      assertEquals(LinkProtocol.VERSION, read(1).getInt());
    }

    @Override
    public void close() throws IOException {
      socket.close();
    }
  }

  @Test
  public void localLinkAddsAnotherGamesConsoleAndSwitchesConsoles() throws Exception {
    EmulatorActivity activity = open();
    menu(activity, R.string.link_local);
    // The neutral button of the local-link dialog starts the file browser for the second game.
    alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(3, pick.requestCode);
    assertEquals(FileBrowserActivity.class.getName(), pick.intent.getComponent().getClassName());
    // Resolving the intent checks the browser can actually be launched, which needs a manifest
    // entry.
    assertNotNull("declared in the manifest", app.getPackageManager().resolveActivity(pick.intent, 0));
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(rom("Other.gba", "BOTH"))));
    // The picked game becomes active, named after the file without .gba.
    await(() -> activity.link.consoles.size() == 2 && "Other".equals(activity.link.activeConsole.romName));

    // These titles are the game menu's: with two local consoles it no longer offers remote link.
    // The switch dialog then lists consoles by ROM name.
    List<String> titles = menu(activity, R.string.switch_console);
    assertFalse(titles.contains(activity.getString(R.string.link_remote)));
    tap(activity, "Game");
    assertEquals("Game", activity.link.activeConsole.romName);
    // Focus returns after the dialog, and emulation must post frames again.
    activity.onWindowFocusChanged(true);
    assertTrue(surface.awaitFrames(2, 5000));
  }

  @Test
  public void wifiServerLinksWithAPeerThatGetsKeysResetAndStateThenLeaves() throws Exception {
    EmulatorActivity activity = open();
    menu(activity, R.string.link_remote);
    tap(activity, activity.getString(R.string.wifi_server));
    // Without Wi-Fi connection info, starting the server only shows a toast and leaves no link
    // protocol.
    assertEquals(activity.getString(R.string.wifi_not_available), ShadowToast.getTextOfLatestToast());
    assertNull(activity.linkProtocol);

    // A fake Wi-Fi connection on loopback gives the server an address to listen on and announce.
    WifiInfo wifi = ShadowWifiInfo.newInstance();
    shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    menu(activity, R.string.link_remote);
    tap(activity, activity.getString(R.string.wifi_server));
    // The port the server socket bound, which the listening message must show with 127.0.0.1.
    int port = ((ServerSocket) ((SocketConnector) activity.linkProtocol.connectThread).endpoint).getLocalPort();
    assertEquals(activity.getString(R.string.wifi_server_listening, "127.0.0.1", port), message(alert()));

    try (Peer peer = new Peer(new Socket(InetAddress.getLoopbackAddress(), port))) {
      peer.hello();
      // Both send their game; each makes a console for the other's and says so, then sends its state.
      ByteBuffer game = peer.read(2);
      // Echoes the app's own game packet, so the peer claims the same ROM and the copy made for it
      // has the active console's hash.
      peer.send(LinkProtocol.newPacket((short) 2, game.capacity()).put(game));
      peer.read(3);
      peer.send(LinkProtocol.newPacket((short) 3, 0));
      peer.read(6);
      // Linking is treated as done once the progress dialog is gone.
      await(() -> activity.progressDialog == null);
      Console peerCopy = activity.linkProtocol.console;
      assertEquals(activity.link.activeConsole.getRomHash(), peerCopy.getRomHash());
      // The peer's console is kept out of the local console list.
      assertFalse(activity.link.consoles.contains(peerCopy));

      activity.onWindowFocusChanged(true);
      // Twenty key packets of 0x8; the peer console must come to hold 0x8 at byte 53 of its saved
      // state.
      for (int i = 0; i < 20; i++) {
        peer.send(LinkProtocol.newPacket((short) 4, 4).putInt(0x8));
      }
      await(() -> activity.session.linked && peerCopy.saveStateToMemory()[53] == 0x8);

      // While linked, the menu drops fast forward and cheats and offers disconnect.
      List<String> titles = menu(activity, 0);
      assertFalse(titles.contains(activity.getString(R.string.fast_forward)));
      assertFalse(titles.contains(activity.getString(R.string.cheats)));
      assertTrue(titles.contains(activity.getString(R.string.link_disconnect)));
      activity.prefs.edit().putBoolean("confirmOnClose", false).commit();
      menu(activity, R.string.reset_game);
      // Resetting sends a type 5 packet; saving and then loading a state sends the peer a type 6.
      peer.read(5);
      activity.saveState(activity.link.activeConsole, 3);
      activity.loadState(activity.link.activeConsole, 3);
      peer.read(6);
    }
    // Closing the peer socket ends the link: the protocol is dropped, a toast says so and the
    // session forgets its peer.
    await(() -> activity.linkProtocol == null);
    assertEquals(activity.getString(R.string.link_disconnected), ShadowToast.getTextOfLatestToast());
    assertNull(activity.session.linkPeer);
  }

  @Test
  public void wifiClientRefusesANonIpConnectsOnTheDefaultPortAndCancels() throws Exception {
    EmulatorActivity activity = open();
    menu(activity, R.string.link_remote);
    tap(activity, activity.getString(R.string.wifi_client));
    ((TextView) alert().findViewById(R.id.ip_address)).setText("peer.example");
    alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(activity.getString(R.string.invalid_ip_address), ShadowToast.getTextOfLatestToast());
    assertNull(activity.linkProtocol);

    // Loopback port 6374 plays the peer. The port field gets 70000, outside 0 to 65535, yet the
    // client still connects here.
    try (ServerSocket listening = new ServerSocket(6374, 1, InetAddress.getLoopbackAddress())) {
      menu(activity, R.string.link_remote);
      tap(activity, activity.getString(R.string.wifi_client));
      TextView address = alert().findViewById(R.id.ip_address);
      // The dialog keeps the address typed last time.
      assertEquals("peer.example", address.getText().toString());
      address.setText("127.0.0.1");
      ((TextView) alert().findViewById(R.id.port)).setText("70000");
      alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      try (Peer peer = new Peer(listening.accept())) {
        // The first packet from the app is its hello, type 1.
        peer.read(1);
        assertEquals(activity.getString(R.string.client_connecting), message(alert()));
        // Cancel in the connecting dialog drops the protocol and closes the socket, which the peer
        // sees as the -1 marker.
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.linkProtocol);
        peer.read(-1);
      }

      // A peer with a game this side has not loaded: "load this ROM first", and the link ends.
      menu(activity, R.string.link_remote);
      tap(activity, activity.getString(R.string.wifi_client));
      alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      try (Peer peer = new Peer(listening.accept())) {
        peer.hello();
        peer.read(2);
        // The game packet carries a hash of HASH_LENGTH '0' characters that matches no loaded ROM,
        // then a zero short.
        byte[] unknown = new byte[LinkProtocol.HASH_LENGTH];
        Arrays.fill(unknown, (byte) '0');
        peer.send(LinkProtocol.newPacket((short) 2, LinkProtocol.HASH_LENGTH + 2).put(unknown).putShort((short) 0));
        await(() -> activity.linkProtocol == null);
        assertEquals(activity.getString(R.string.link_load_rom_message), message(alert()));
      }

      // A peer without the BIOS when this side uses it: the BIOS error, and the link ends.
      activity.prefs.edit().putBoolean("useBios", true).commit();
      menu(activity, R.string.link_remote);
      tap(activity, activity.getString(R.string.wifi_client));
      alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      try (Peer peer = new Peer(listening.accept())) {
        peer.hello();
        // The peer only exchanges hellos; with useBios on, the link must still end with the BIOS
        // error dialog.
        await(() -> activity.linkProtocol == null);
        assertEquals(activity.getString(R.string.link_error_use_bios), message(alert()));
      }
    }
  }

  @Test
  public void bluetoothAsksPermissionsAndBluetoothThenServesDiscoverableAndConnectsToAPickedDevice() throws Exception {
    EmulatorActivity activity = open();
    // Bluetooth starts disabled, so the enable request is exercised.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    menu(activity, R.string.link_remote);
    tap(activity, activity.getString(R.string.bluetooth_server));
    // Grants whatever was asked and reports it granted (0 is PERMISSION_GRANTED); the two-element
    // result array assumes two permissions.
    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    shadowOf(app).grantPermissions(asked);
    activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, new int[] {0, 0});
    ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    // With the adapter now enabled, the server starts and shows its listening dialog.
    shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
    assertEquals(activity.getString(R.string.server_listening), message(alert()));
    // Neutral asks to become discoverable while the listening dialog stays up; negative then
    // cancels the server.
    alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(activity).getNextStartedActivity().getAction());
    assertTrue(alert().isShowing());
    alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(activity.linkProtocol);

    // With scan permission granted beforehand, the device list is the next activity started.
    shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN");
    menu(activity, R.string.link_remote);
    tap(activity, activity.getString(R.string.bluetooth_client));
    ShadowActivity.IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(BluetoothDeviceListActivity.class.getName(), list.intent.getComponent().getClassName());
    // Picking a device by address starts a connect thread and shows the connecting dialog.
    shadowOf(activity).receiveResult(list.intent, Activity.RESULT_OK, new Intent().putExtra("device_address", "00:11:22:33:44:55"));
    assertEquals(activity.getString(R.string.client_connecting), message(alert()));
    assertNotNull(activity.linkProtocol.connectThread);
  }
}
