package com.zalvevik.gba;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.os.SystemVibrator;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.AbsListView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemVibrator;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import standin.DriveStandIn;
import unnamed.GoogleDriveSyncAdapter;
import unnamed.SyncSystem;

/**
 * Starts the app the way Android does, with Robolectric as the device (see README, "Start").
 * Not part of the test suite: its name matches no test pattern, and it runs only when named:
 *
 * <pre>mvn -o test -Dtest=StartRunner [-Drom=ROM file] [-Dsteps="step;step;..."]</pre>
 *
 * It does the system's part and no more: it starts the launcher activity, then the activities
 * and services the app asks for, hands results back, gives focus to the top window, gives a
 * SurfaceView its surface, and passes on the user's key presses, typing and taps. With a ROM it
 * types the ROM's folder into the browser's path field and taps the ROM, as a user would. Steps:
 * KEY*N holds KEYCODE_KEY (several joined by +) for N frames, wait*N lets N frames pass, tap:Text
 * taps the view or list entry showing Text (scrolling a list to it), long:Text long-presses the list
 * row showing Text, menu:Title picks an options menu item, type:Text types into the text field,
 * touch:X,Y*N holds a finger there for N frames, drag:X1,Y1,X2,Y2 moves one, trackball:DX,DY moves
 * the trackball, sensor:orientation|accelerometer|gyroscope|light=v1[,v2,v3] feeds that sensor,
 * pick:PATH answers the document picker, drive:Name changes that save on the Drive replacement as
 * another device would, link waits up to a minute for a link session and prints the consoles.
 * After each step it writes a PNG of the screen (Robolectric's native graphics draw the windows) to
 * target/start/ and prints what happened. The device has a Google account that granted Drive
 * access, and the Drive sync runs against the Drive replacement on loopback. Its Wi-Fi has the
 * loopback address, so two runners link over it. It has the four sensors, a vibrator that says
 * each vibration, Bluetooth (on, or off with -Dbluetooth=off) with one paired controller, a media
 * store, and it answers the permission, Bluetooth and document picker requests as a user tapping
 * Allow or OK would. With -Daction the launcher activity starts with that action, as the home
 * screen's shortcut picker starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp", shadows = {HostActivity.class, StartRunner.Vibrations.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {
  // Defaults to target/start. -Dout moves it.
  private final File out = new File(System.getProperty("out", "target/start"));
  private final Application app = RuntimeEnvironment.getApplication();
  /** Running activities, top last, each with the intent that started it and its request code. */
  private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
  private final List<Intent> starts = new ArrayList<>();
  private final List<Integer> requests = new ArrayList<>();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private HostSurface surface;
  private SurfaceView surfaceView;
  private boolean focused;
  private int shots;
  private String lastShot;
  private Object lastScreen;
  private int toasts;
  private final DriveStandIn drive = new DriveStandIn();
  /** The document picker the app opened, until a pick: step answers it. */
  private ShadowActivity.IntentForResult picker;
  /** When each running activity started: the files it wrote are printed when it finishes. */
  private final List<Long> since = new ArrayList<>();
  private final Map<File, Long> printed = new HashMap<>();
  private static File screens;
  private static final String DOCUMENTS = "com.android.externalstorage.documents";
  private static final Map<String, Integer> SENSORS = Map.of("orientation", Sensor.TYPE_ORIENTATION,
      "accelerometer", Sensor.TYPE_ACCELEROMETER, "gyroscope", Sensor.TYPE_GYROSCOPE, "light", Sensor.TYPE_LIGHT);

  @Test
  public void start() throws Exception {
    // Lets ImageIO and the AWT images below work without a display.
    System.setProperty("java.awt.headless", "true");
    out.mkdirs();
    // Shots are numbered from 01 each run, so files from an earlier run would mix with this one's.
    for (File old : out.listFiles()) {
      old.delete();
    }
    // Static because Robolectric builds MediaStoreProvider itself, and it needs the folder to
    // write into.
    screens = out;
    SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
    for (int type : SENSORS.values()) {
      shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
    }
    shadowOf((Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE)).setHasVibrator(true);
    bluetooth(!"off".equals(System.getProperty("bluetooth")));
    // Document ids are paths relative to this parent. pick() builds them the same way.
    HostDocuments.parent = new File("/");
    Robolectric.setupContentProvider(HostDocuments.class, DOCUMENTS);
    Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    say("Drive replacement at " + drive.start());
    SyncSystem.setUp(app, drive);
    WifiInfo wifi = ShadowWifiInfo.newInstance();
    shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
    shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setConnectionInfo(wifi);
    // Runs after the sync dialog's own handler for each progress message, so it reads what it shows.
    GoogleDriveSyncAdapter.getInstance(app).registerClient(new Messenger(new Handler(Looper.getMainLooper(), m -> {
      Dialog dialog = topDialog();
      TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
      // m.what indexes this array: 0 finished (with arg1), 1 started, 2 download, 3 upload. Any
      // other value throws here.
      say("sync " + new String[] {"finished " + m.arg1, "started", "download", "upload"}[m.what]
          + (m.getData().containsKey("file") ? " " + m.getData().getString("file") : "")
          + (message != null ? ", dialog: " + message.getText() : ""));
      return true;
    })));
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    String action = System.getProperty("action");
    if (action != null) {
      // The home screen's shortcut picker starts the activity for a result.
      launcher.setAction(action).removeCategory(Intent.CATEGORY_LAUNCHER);
    }
    // Request code -1 means no result is expected. With -Daction it is 0, so finishTop reports the
    // result to the home screen.
    startActivity(launcher, action == null ? -1 : 0);
    settle("launch");
    List<String> steps = new ArrayList<>();
    String rom = System.getProperty("rom");
    if (rom != null) {
      File file = new File(rom).getAbsoluteFile();
      // A dialog showing at launch (the first run's intro) would cover the path field, so it is
      // dismissed first.
      if (topDialog() != null) {
        steps.add("tap:" + app.getString(android.R.string.ok));
      }
      steps.add("type:" + file.getParent());
      steps.add("ENTER");
      steps.add("tap:" + file.getName());
    }
    // Steps are separated by ';'. Blank ones are skipped, and the ROM steps run before them.
    for (String step : System.getProperty("steps", "").split(";")) {
      if (!step.trim().isEmpty()) {
        steps.add(step.trim());
      }
    }
    for (String step : steps) {
      act(step);
      settle(step);
    }
    // Finishes every activity, top first, through system(), so each one's results and written
    // files are printed.
    while (!stack.isEmpty()) {
      top().finish();
      settle(null);
    }
    File[] saves = StoragePaths.getSaveDir().listFiles();
    say("save folder " + StoragePaths.getSaveDir() + ":");
    for (File save : saves) {
      // read gives null for a save that never reached Drive; only the local size is printed then.
      byte[] remote = drive.read(save.getName());
      say("  " + save.getName() + " (" + save.length() + " bytes"
          + (remote != null ? ", on Drive " + remote.length + " bytes)" : ")"));
    }
    drive.stop();
  }

  private Activity top() {
    return stack.get(stack.size() - 1).get();
  }

  private void act(String step) throws Exception {
    say("> " + step);
    if (step.startsWith("tap:")) {
      tap(step.substring(4));
    } else if (step.startsWith("long:")) {
      // Long-presses the row rather than its text, since a list opens its context menu from the
      // row.
      row(reveal(step.substring(5))).performLongClick();
    } else if (step.startsWith("menu:")) {
      menu(step.substring(5));
    } else if (step.startsWith("touch:") || step.startsWith("drag:")) {
      // touch:X,Y*N or drag:X1,Y1,X2,Y2. Only a touch takes the *N frame count.
      String[] parts = step.substring(step.indexOf(':') + 1).split("\\*");
      float[] xy = floats(parts[0]);
      // Every event of one gesture shares this down time, as a single finger's would.
      long down = SystemClock.uptimeMillis();
      touch(down, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
      if (xy.length == 4) {
        // Ten moves, 16 ms apart, along a straight line. For example, drag:0,0,100,50 passes
        // (10,5), (20,10) … (100,50).
        for (int i = 1; i <= 10; i++) {
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
          touch(down, MotionEvent.ACTION_MOVE, xy[0] + (xy[2] - xy[0]) * i / 10, xy[1] + (xy[3] - xy[1]) * i / 10);
        }
      } else {
        // A touch holds for N frames (default 1) and is shot while the finger is still down.
        frames(parts.length > 1 ? Integer.parseInt(parts[1]) : 1);
        shot(step);
      }
      // The finger lifts at the last point: the touch point, or the drag's end.
      touch(down, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    } else if (step.startsWith("trackball:")) {
      float[] d = floats(step.substring(10));
      // DX, DY are the trackball's relative motion, not a screen position.
      MotionEvent move = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
          MotionEvent.ACTION_MOVE, d[0], d[1], 0);
      move.setSource(InputDevice.SOURCE_TRACKBALL);
      top().dispatchTrackballEvent(move);
    } else if (step.startsWith("sensor:")) {
      String[] parts = step.substring(7).split("=");
      SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
      Sensor sensor = sensors.getDefaultSensor(SENSORS.get(parts[0]));
      // Pads missing values with zeros. For example, light=40 sends [40, 0, 0].
      float[] values = Arrays.copyOf(floats(parts[1]), 3);
      shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
    } else if (step.startsWith("pick:")) {
      pick(new File(step.substring(5)).getAbsoluteFile());
    } else if (step.startsWith("drive:")) {
      String name = step.substring(6);
      byte[] data = drive.read(name);
      // Needs a save already on the Drive replacement, because data[0] fails on a null read.
      // Changing one byte is enough to make the contents differ.
      data[0]++;
      // Dated a minute ahead of now, as a later write from another device would be.
      drive.write(name, data, System.currentTimeMillis() + 60_000);
      say("Drive: " + name + " changed, first byte now " + data[0]);
    } else if (step.equals("link")) {
      link();
    } else if (step.startsWith("type:")) {
      // Types into the first visible text field of the top window, dialog or activity.
      EditText field = find(window(), EditText.class, null);
      if (field == null) {
        throw new IllegalStateException("no text field shows");
      }
      field.requestFocus();
      field.setText(step.substring(5));
    } else {
      // KEY*N presses each name joined by + at once, lets N frames pass, then releases them in the
      // same order. wait*N presses nothing.
      String[] parts = step.split("\\*");
      int frames = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
      List<Integer> codes = new ArrayList<>();
      if (!parts[0].equals("wait")) {
        for (String name : parts[0].split("\\+")) {
          codes.add(KeyEvent.keyCodeFromString("KEYCODE_" + name));
        }
      }
      for (int code : codes) {
        key(new KeyEvent(KeyEvent.ACTION_DOWN, code));
      }
      frames(frames);
      // Only a hold on the game's surface is shot mid-press. settle() takes the picture after
      // release.
      if (frames > 1 && surface != null) {
        shot(step);
      }
      for (int code : codes) {
        key(new KeyEvent(KeyEvent.ACTION_UP, code));
      }
    }
  }

  /** Waits for the game screen's link session, then prints each console with its frame count. */
  private void link() throws Exception {
    EmulatorActivity game = (EmulatorActivity) top();
    // 3000 rounds of at least 20 ms each come to about a minute. The loop ends as soon as the
    // session is linked.
    for (int i = 0; i < 3000 && (game.linkProtocol == null || !game.session.linked); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      system();
      Thread.sleep(20);
    }
    // Copied so the peer's console can be added without changing the link's own list.
    List<Console> consoles = new ArrayList<>(game.link.consoles);
    if (game.linkProtocol != null) {
      consoles.add(game.linkProtocol.console);
    }
    for (Console console : consoles) {
      // The stand-in core's state holds the frame count at 49.
      say((console == null ? "no console" : (game.link.consoles.contains(console) ? "console " + console.romName
          : "peer's console " + console.getRomHash()) + ", frame " + ByteBuffer.wrap(console.saveStateToMemory(), 49, 4)
          .order(ByteOrder.LITTLE_ENDIAN).getInt()) + (console == game.link.activeConsole ? " (shown)" : ""));
    }
    say(game.linkProtocol == null ? "not linked" : game.session.linked ? "linked" : "still connecting");
  }

  private void key(KeyEvent event) {
    // A showing dialog has the focus, so it gets the key instead of the activity.
    Dialog dialog = topDialog();
    if (dialog != null) {
      dialog.dispatchKeyEvent(event);
    } else {
      top().dispatchKeyEvent(event);
    }
  }

  /** Lets frames pass on the game's surface, or the screen's animations and timers elsewhere. */
  private void frames(int count) throws InterruptedException {
    // Waits up to 5 s plus 100 ms a frame for the game's frames. Otherwise it advances the main
    // looper by count/60 s: 30 frames make 500 ms.
    if (surface == null || !surface.awaitFrames(count, 5000 + count * 100L)) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(count * 1000L / 60));
    }
  }

  private static float[] floats(String list) {
    String[] parts = list.split(",");
    float[] values = new float[parts.length];
    for (int i = 0; i < parts.length; i++) {
      values[i] = Float.parseFloat(parts[i]);
    }
    return values;
  }

  /** The list row that holds view, or null outside a list. */
  private static View row(View view) {
    // Climbs to the view directly under an AdapterView, which is the row the list knows a position
    // for.
    while (view != null && !(view.getParent() instanceof AdapterView)) {
      view = view.getParent() instanceof View ? (View) view.getParent() : null;
    }
    return view;
  }

  private void tap(String text) throws Exception {
    View row = row(reveal(text));
    if (row != null) {
      AdapterView<?> list = (AdapterView<?>) row.getParent();
      int position = list.getPositionForView(row);
      // A list entry is clicked through the list, with its position and id, as a real tap on the
      // row is.
      list.performItemClick(row, position, list.getItemIdAtPosition(position));
      return;
    }
    for (TextView shown : findAll(window(), TextView.class)) {
      View view = shown;
      // Outside lists, the tap goes to the nearest clickable ancestor of the text.
      while (view != null && !view.isClickable()) {
        view = view.getParent() instanceof View ? (View) view.getParent() : null;
      }
      // The text must be shown and uncovered; a hidden or overlaid match is passed over.
      if (view != null && shows(shown, text) && seen(shown)) {
        view.performClick();
        return;
      }
    }
    throw new IllegalStateException("nothing to tap shows \"" + text + "\"");
  }

  /**
   * The view showing text on the top window. Where none shows, the user scrolls each list from its
   * top, half a page at a time, until one does.
   */
  private View reveal(String text) throws Exception {
    View root = window();
    TextView shown = find(root, TextView.class, text);
    // Both kinds of scrolling list are searched, in tree order.
    List<ViewGroup> lists = new ArrayList<>(findAll(root, AbsListView.class));
    lists.addAll(findAll(root, RecyclerView.class));
    for (ViewGroup list : lists) {
      if (shown != null) {
        break;
      }
      // Scrolls to the top a full page at a time, so the search always starts from the first row.
      while (list.canScrollVertically(-1)) {
        scroll(list, -list.getHeight());
      }
      // Steps half a page down, so no row can slip past between two looks.
      for (shown = find(root, TextView.class, text); shown == null && list.canScrollVertically(1); ) {
        scroll(list, list.getHeight() / 2);
        shown = find(root, TextView.class, text);
      }
    }
    if (shown == null) {
      throw new IllegalStateException("nothing shows \"" + text + "\"");
    }
    return shown;
  }

  private static void scroll(ViewGroup list, int by) {
    if (list instanceof AbsListView) {
      ((AbsListView) list).scrollListBy(by);
    } else {
      list.scrollBy(0, by);
    }
    // Gives the list 20 ms to lay out the rows it scrolled into view.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
  }

  /** Opens the top screen's options menu (action bar and overflow) and picks the item titled title. */
  private void menu(String title) {
    Activity activity = top();
    // The menu is opened only from a bare screen, as the user cannot reach it behind a dialog.
    if (topDialog() != null) {
      throw new IllegalStateException("a dialog covers the action bar");
    }
    // Either the framework's or AppCompat's action bar counts.
    if (activity.getActionBar() == null
        && !(activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null)) {
      throw new IllegalStateException("the screen shows no action bar to open its menu from");
    }
    // A new menu, filled and prepared by the activity as its options panel would be.
    MenuBuilder menu = new MenuBuilder(activity);
    activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
    activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      // Matches only a visible, enabled item whose title is exactly title.
      if (item.isVisible() && item.isEnabled() && title.equals(String.valueOf(item.getTitle()))) {
        // Routes the picked item back to the activity, so its own handler runs, as for a real menu
        // tap.
        menu.setCallback(new MenuBuilder.Callback() {
          @Override
          public boolean onMenuItemSelected(MenuBuilder builder, MenuItem selected) {
            return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, selected);
          }

          @Override
          public void onMenuModeChange(MenuBuilder builder) {}
        });
        menu.performItemAction(item, 0);
        return;
      }
    }
    throw new IllegalStateException("the options menu has no \"" + title + "\"");
  }

  /** A finger on the top window at x, y (the screen's own coordinates). */
  private void touch(long down, int action, float x, float y) {
    // x and y are in window coordinates, passed unscaled.
    MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
    event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
    Dialog dialog = topDialog();
    if (dialog != null) {
      dialog.dispatchTouchEvent(event);
    } else {
      top().dispatchTouchEvent(event);
    }
  }

  /** The user picks path in the open document picker: a file, or a folder for a tree. */
  private void pick(File path) {
    // For example, /sdcard/Game.ips becomes the id "sdcard/Game.ips".
    String id = HostDocuments.parent.toPath().relativize(path.toPath()).toString();
    boolean tree = Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.intent.getAction());
    // A folder pick for an OPEN_DOCUMENT_TREE request gets a tree URI; a file pick gets a document
    // URI.
    Uri uri = tree ? DocumentsContract.buildTreeDocumentUri(DOCUMENTS, id) : DocumentsContract.buildDocumentUri(DOCUMENTS, id);
    // Grants read and persistable access, as the system picker does.
    shadowOf(top()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
    say("document picker: picked " + uri);
    // Cleared after use, so each pick: step needs a picker the app opened after the last pick.
    picker = null;
  }

  /** Runs what the app asked the system for until the screen is still, then takes its picture. */
  private void settle(String step) throws Exception {
    // quiet counts rounds in a row with no change. Any change starts the count over, and 10 quiet
    // rounds end the wait.
    for (int quiet = 0, round = 0; quiet < 10; round++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(20);
      boolean changed = system();
      // The display draws the window each frame, which runs the views' scroll animations; one
      // still animating after two seconds (a progress spinner) no longer holds the screen.
      if (!stack.isEmpty()) {
        View window = window();
        picture(window);
        changed |= round < 100 && window.isDirty();
      }
      quiet = changed ? 0 : quiet + 1;
    }
    if (surface != null) {
      // Waits up to 2 s for one more game frame, so the shot shows the current picture.
      surface.awaitFrames(1, 2000);
    }
    // The screen is identified by the top activity and the top dialog.
    Object screen = stack.isEmpty() ? null : Arrays.asList(top(), topDialog());
    // Skips a second shot when this step was already shot and the screen did not change since.
    if (step != null && !stack.isEmpty() && (!step.equals(lastShot) || !screen.equals(lastScreen))) {
      shot(step);
    }
    lastScreen = screen;
  }

  /** One round of the system's work; true when something changed. */
  private boolean system() throws Exception {
    boolean changed = false;
    // toasts counts those already printed.
    while (ShadowToast.shownToastCount() > toasts) {
      toasts++;
      say("toast: " + ShadowToast.getTextOfLatestToast());
    }
    Intent service;
    while ((service = shadowOf(app).getNextStartedService()) != null) {
      String name = service.getComponent().getClassName();
      ServiceController<? extends Service> controller = services.get(name);
      // One controller per service class: a later start reuses it and only runs startCommand
      // again.
      if (controller == null) {
        controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), service).create();
        services.put(name, controller);
      }
      controller.startCommand(0, 1);
      android.app.Notification n = shadowOf(controller.get()).getLastForegroundNotification();
      say("service " + service.getComponent().getShortClassName() + " started"
          + (n != null ? ", notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT) : ""));
    }
    // A stopped service is destroyed and forgotten, so its next start creates it anew.
    while ((service = shadowOf(app).getNextStoppedService()) != null) {
      ServiceController<? extends Service> controller = services.remove(service.getComponent().getClassName());
      if (controller != null) {
        controller.destroy();
        say("service " + service.getComponent().getShortClassName() + " stopped");
      }
    }
    if (!stack.isEmpty()) {
      // At most one activity request is handled per round; settle() loops for the rest.
      ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
      if (next != null && next.intent.getComponent() != null
          && next.intent.getComponent().getClassName().equals("android.accounts.ChooseTypeAndAccountActivity")) {
        // The system's account chooser: the user picks the device's Google account.
        shadowOf(top()).receiveResult(next.intent, Activity.RESULT_OK,
            new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, SyncSystem.ACCOUNT_NAME));
        say("account chooser: picked " + SyncSystem.ACCOUNT_NAME);
        changed = true;
      } else if (next != null && next.intent.getComponent() == null && request(next)) {
        changed = true;
      } else if (next != null) {
        changed = startActivity(next.intent, next.requestCode);
      } else if (top().isFinishing()) {
        finishTop();
        changed = true;
      }
    }
    if (SyncSystem.runRequested(app) != null) {
      changed = true;
    }
    // Only a SurfaceView of a top activity that is not finishing gets a surface. A new top or a
    // replaced view detaches the old one before attaching the new one.
    View surfaceNow = stack.isEmpty() || stack.get(stack.size() - 1).get().isFinishing() ? null
        : find(top().getWindow().getDecorView(), SurfaceView.class, null);
    if (surface != null && surfaceNow != surfaceView) {
      surface.detach();
      surface = null;
      say("surface destroyed");
    }
    if (surface == null && surfaceNow != null) {
      surfaceView = (SurfaceView) surfaceNow;
      surface = HostSurface.attach(surfaceView);
      say("surface created " + surface.image.getWidth() + "x" + surface.image.getHeight());
      changed = true;
    }
    // The top activity has window focus only while no dialog shows.
    boolean focus = !stack.isEmpty() && topDialog() == null;
    if (!stack.isEmpty() && focus != focused) {
      focused = focus;
      stack.get(stack.size() - 1).windowFocusChanged(focus);
      changed = true;
    }
    return changed;
  }

  /** Turns Bluetooth on or off; as on Android, an adapter that is off lists no paired devices. */
  private static void bluetooth(boolean on) {
    BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
    shadowOf(bluetooth).setEnabled(on);
    // The same paired controller, with a fixed address and name, each time this runs.
    BluetoothDevice controller = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    shadowOf(controller).setName("Pocket iCade Pad");
    shadowOf(bluetooth).setBondedDevices(on ? new HashSet<>(Arrays.asList(controller)) : new HashSet<>());
  }

  /**
   * The system's own screens for what the app asks by action: the permission dialog, Bluetooth's
   * enable and discoverable requests (the user taps Allow), the document picker (answered by a
   * pick: step) and the Files app. False for an action they do not take.
   */
  private boolean request(ShadowActivity.IntentForResult next) throws Exception {
    Intent intent = next.intent;
    String action = String.valueOf(intent.getAction());
    if (action.equals("android.content.pm.action.REQUEST_PERMISSIONS")) {
      String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
      // Every asked permission is granted. new int[] fills the results with zeros, which is
      // PERMISSION_GRANTED.
      shadowOf(app).grantPermissions(names);
      top().onRequestPermissionsResult(next.requestCode, names, new int[names.length]);
      say("permission dialog: allowed " + String.join(", ", names));
    } else if (action.equals(BluetoothAdapter.ACTION_REQUEST_ENABLE)) {
      bluetooth(true);
      shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, null);
      say("Bluetooth enable request: allowed, Bluetooth is on");
    } else if (action.equals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)) {
      // Defaults to 120 s without the extra. As on Android, the result code is the granted
      // duration in seconds.
      int seconds = intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
      shadowOf(BluetoothAdapter.getDefaultAdapter()).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
      // A request code below 0 means the app wants no result.
      if (next.requestCode >= 0) {
        shadowOf(top()).receiveResult(intent, seconds, null);
      }
      say("Bluetooth discoverable request: allowed for " + seconds + " s");
    } else if (action.equals(Intent.ACTION_OPEN_DOCUMENT) || action.equals(Intent.ACTION_OPEN_DOCUMENT_TREE)) {
      picker = next;
      say("document picker open (" + action + "), waiting for pick:");
    } else if (intent.getData() != null && "content".equals(intent.getData().getScheme())
        && intent.getData().getPathSegments().size() == 2 && "root".equals(intent.getData().getPathSegments().get(0))) {
      files(intent.getData());
    } else {
      return false;
    }
    return true;
  }

  /** The Files app opened on a documents root: prints the documents under it, as it lists them. */
  private void files(Uri root) {
    String authority = root.getAuthority();
    say("Files app: " + root);
    try (Cursor roots = app.getContentResolver().query(DocumentsContract.buildRootsUri(authority), null, (Bundle) null, null)) {
      while (roots.moveToNext()) {
        // Only the root whose id matches the URI's last segment is listed.
        if (root.getLastPathSegment().equals(roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_ROOT_ID)))) {
          list(authority, roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_DOCUMENT_ID)), "  ");
        }
      }
    }
  }

  private void list(String authority, String parent, String indent) {
    try (Cursor children = app.getContentResolver().query(
        DocumentsContract.buildChildDocumentsUri(authority, parent), null, (Bundle) null, null)) {
      while (children.moveToNext()) {
        String id = children.getString(children.getColumnIndexOrThrow(Document.COLUMN_DOCUMENT_ID));
        boolean folder = Document.MIME_TYPE_DIR.equals(children.getString(children.getColumnIndexOrThrow(Document.COLUMN_MIME_TYPE)));
        // The size column is optional: -1 when absent, and then no size is printed.
        int size = children.getColumnIndex(Document.COLUMN_SIZE);
        say(indent + children.getString(children.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME))
            + (folder ? "/" : size >= 0 ? " (" + children.getLong(size) + " bytes)" : ""));
        if (folder) {
          list(authority, id, indent + "  ");
        }
      }
    }
  }

  private boolean startActivity(Intent intent, int requestCode) throws Exception {
    ComponentName component = intent.getComponent();
    if (component == null) {
      // An implicit intent starts only an activity of this app. Others are just printed.
      ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
      if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
        say("no app here handles " + intent.getAction() + " " + intent.getDataString() + " (" + intent.getType() + ")");
        return false;
      }
      component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }
    try {
      // Like Android, an explicit component missing from the manifest does not start. The usual
      // ActivityNotFoundException text is printed instead.
      app.getPackageManager().getActivityInfo(component, 0);
    } catch (PackageManager.NameNotFoundException e) {
      say("ActivityNotFoundException: Unable to find explicit activity class {" + component.flattenToShortString()
          + "}; have you declared this activity in your AndroidManifest.xml?");
      return false;
    }
    // Android's order: pause the old activity, create and resume the new one, then stop the old.
    if (!stack.isEmpty()) {
      stack.get(stack.size() - 1).pause();
      focused = false;
    }
    Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
    if (!stack.isEmpty()) {
      stack.get(stack.size() - 1).stop();
    }
    // stack, starts, requests and since are parallel lists: the same index is the same activity,
    // and finishTop removes all four together.
    stack.add(controller);
    starts.add(intent);
    requests.add(requestCode);
    since.add(System.currentTimeMillis());
    say("started " + component.getShortClassName() + " (" + intent.getAction() + " " + intent.getData() + ")"
        + (requestCode >= 0 ? " for request " + requestCode : ""));
    return true;
  }

  private void finishTop() throws IOException {
    int index = stack.size() - 1;
    ActivityController<? extends Activity> controller = stack.remove(index);
    Intent start = starts.remove(index);
    int request = requests.remove(index);
    long started = since.remove(index);
    Activity finished = controller.get();
    // The surface is detached before the activity that owns it is destroyed.
    if (surface != null && find(finished.getWindow().getDecorView(), SurfaceView.class, null) == surfaceView) {
      surface.detach();
      surface = null;
      say("surface destroyed");
    }
    controller.pause().stop().destroy();
    focused = false;
    say("finished " + finished.getClass().getSimpleName());
    // Only files under the config folder changed since this activity started are printed.
    written(StoragePaths.getConfigDir(), started);
    int code = shadowOf(finished).getResultCode();
    Intent result = shadowOf(finished).getResultIntent();
    String outcome = "result " + (code == Activity.RESULT_OK ? "OK" : "CANCELED");
    // The bottom activity started for a result answers the home screen.
    if (stack.isEmpty() && request >= 0) {
      say(outcome + " for the home screen");
      if (result != null && result.hasExtra(Intent.EXTRA_SHORTCUT_INTENT)) {
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        say("shortcut \"" + result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME) + "\": " + shortcut.getAction() + " "
            + shortcut.getDataString() + " in " + shortcut.getComponent().flattenToShortString());
      }
    }
    if (!stack.isEmpty()) {
      ActivityController<? extends Activity> caller = stack.get(stack.size() - 1);
      // The caller gets the result after restart and before resume, as Android delivers
      // onActivityResult before onResume.
      caller.restart().start();
      if (request >= 0) {
        shadowOf(caller.get()).receiveResult(start, code, result);
        say(outcome + " for request " + request);
      }
      caller.resume();
    }
  }

  /** Prints each file under dir that changed since the given time, with its text, once for each change. */
  private void written(File dir, long since) throws IOException {
    for (File file : dir.listFiles()) {
      if (file.isDirectory()) {
        written(file, since);
      } else if (file.lastModified() >= since && !Long.valueOf(file.lastModified()).equals(printed.put(file, file.lastModified()))) {
        say("wrote " + file + ":\n" + new String(Files.readAllBytes(file.toPath())).trim());
      }
    }
  }

  private Dialog topDialog() {
    Dialog top = null;
    // The last dialog still showing, in the order shown, is taken as the top.
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog.isShowing()) {
        top = dialog;
      }
    }
    return top;
  }

  /** The view tree the user sees on top: a dialog, else the top activity. */
  private View window() {
    Dialog dialog = topDialog();
    return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
  }

  private static <T extends View> T find(View view, Class<T> type, String text) {
    List<T> all = findAll(view, type);
    for (T candidate : all) {
      // With text null, the first view of the type is found without the seen check.
      if (text == null || (candidate instanceof TextView
          && shows((TextView) candidate, text) && seen(candidate))) {
        return candidate;
      }
    }
    return null;
  }

  /** Whether the view is on screen and no view drawn after it (a pane slid over it) covers its centre. */
  private static boolean seen(View view) {
    Rect shown = new Rect();
    if (!view.getGlobalVisibleRect(shown)) {
      return false;
    }
    // At each level up, any visible sibling drawn later whose area holds the view's centre hides
    // it.
    for (View child = view; child.getParent() instanceof ViewGroup; child = (View) child.getParent()) {
      ViewGroup parent = (ViewGroup) child.getParent();
      for (int i = parent.indexOfChild(child) + 1; i < parent.getChildCount(); i++) {
        Rect over = new Rect();
        if (parent.getChildAt(i).getVisibility() == View.VISIBLE && parent.getChildAt(i).getGlobalVisibleRect(over)
            && over.contains(shown.centerX(), shown.centerY())) {
          return false;
        }
      }
    }
    return true;
  }

  /** Whether the view shows text: all its text, or one of its lines. */
  private static boolean shows(TextView view, String text) {
    // Text with no line breaks must match in full.
    return Arrays.asList(view.getText().toString().split("\n")).contains(text);
  }

  private static <T extends View> List<T> findAll(View view, Class<T> type) {
    List<T> found = new ArrayList<>();
    // A view that is not visible hides its whole subtree.
    if (view.getVisibility() != View.VISIBLE) {
      return found;
    }
    if (type.isInstance(view)) {
      found.add(type.cast(view));
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        found.addAll(findAll(group.getChildAt(i), type));
      }
    }
    return found;
  }

  /** The screen as the display shows it: the top activity, the game's surface, and any dialog over it. */
  private void shot(String step) throws Exception {
    BufferedImage image = picture(top().getWindow().getDecorView());
    Graphics2D g = image.createGraphics();
    if (surface != null) {
      int[] at = new int[2];
      surfaceView.getLocationInWindow(at);
      // The surface image is read under its own lock while it is copied onto the shot.
      synchronized (surface.image) {
        g.drawImage(surface.image, at[0], at[1], surfaceView.getWidth(), surfaceView.getHeight(), null);
      }
    }
    Dialog dialog = topDialog();
    if (dialog != null) {
      BufferedImage window = picture(dialog.getWindow().getDecorView());
      // Alpha 128 of 255 dims the screen by half under a centred dialog.
      g.setColor(new Color(0, 0, 0, 128));
      g.fillRect(0, 0, image.getWidth(), image.getHeight());
      g.drawImage(window, (image.getWidth() - window.getWidth()) / 2, (image.getHeight() - window.getHeight()) / 2, null);
    }
    g.dispose();
    lastShot = step;
    // For example, the 3rd shot for "tap:Load state" is named 03-tap_Load_state.png.
    String name = String.format("%02d-%s.png", ++shots, step.replaceAll("[^A-Za-z0-9]+", "_"));
    ImageIO.write(image, "png", new File(out, name));
    say("screen " + top().getClass().getSimpleName() + (dialog != null ? " + dialog" : "") + " -> " + new File(out, name));
  }

  /** What a window's views draw, with Robolectric's native graphics. */
  private static BufferedImage picture(View decor) {
    // At least 1x1, because Bitmap.createBitmap rejects a zero width or height before layout.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    BufferedImage image = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_ARGB);
    HostSurface.copy(bitmap, image);
    return image;
  }

  private static void say(String line) {
    System.out.println("[start] " + line);
  }

  /** The device's vibrator: says each vibration the app asks for, with its pattern. */
  @Implements(value = SystemVibrator.class, isInAndroidSdk = false)
  public static class Vibrations extends ShadowSystemVibrator {
    @Implementation(minSdk = 31)
    @Override
    protected void vibrate(int uid, String opPkg, @ClassName("android.os.VibrationEffect") Object effect, String reason,
        @ClassName("android.os.VibrationAttributes") Object attributes) {
      // Lets the base shadow record the effect first, so getPattern and getMilliseconds describe
      // this vibration.
      super.vibrate(uid, opPkg, effect, reason, attributes);
      say("vibration: " + (getPattern() != null ? "pattern " + Arrays.toString(getPattern()) : getMilliseconds() + " ms"));
    }

    @Implementation(minSdk = 34)
    protected void performHapticFeedback(int constant, boolean always, String reason, boolean fromIme) {
      say("vibration: haptic feedback " + constant + " (" + reason + ")");
    }
  }

  /**
   * The device's media store, as MediaStore.Images.Media.insertImage uses it: each image is kept
   * in the screen folder, as a PNG once its writer has finished it.
   */
  public static class MediaStoreProvider extends ContentProvider {
    private final List<String> names = new ArrayList<>();

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      // Ids are 1-based positions in names. update() subtracts 1 to find the display name.
      names.add(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
      return ContentUris.withAppendedId(uri, names.size());
    }

    private File file(Uri uri) {
      // The writer's JPEG goes to media-<id>.jpg until update() turns it into a PNG named after
      // the display name and deletes the JPEG.
      return new File(screens, "media-" + ContentUris.parseId(uri) + ".jpg");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      File jpeg = file(uri);
      File png = new File(screens, names.get((int) ContentUris.parseId(uri) - 1) + ".png");
      try {
        ImageIO.write(ImageIO.read(jpeg), "png", png);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      jpeg.delete();
      say("media store: " + uri + " kept as " + png);
      return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      return null;
    }

    @Override
    public String getType(Uri uri) {
      return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }
  }
}
