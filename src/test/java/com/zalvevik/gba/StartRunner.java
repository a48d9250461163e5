package com.zalvevik.gba;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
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
 * taps the view or list entry showing Text, type:Text types into the text field, drive:Name
 * changes that save on the Drive replacement as another device would. After each step it writes a
 * PNG of the screen to target/start/ and prints what happened. The device has a Google account
 * that granted Drive access, and the Drive sync runs against the Drive replacement on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp", shadows = {HostBitmap.class, HostActivity.class})
public class StartRunner {
  private final File out = new File("target/start");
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

  @Test
  public void start() throws Exception {
    System.setProperty("java.awt.headless", "true");
    out.mkdirs();
    for (File old : out.listFiles()) {
      old.delete();
    }
    say("Drive replacement at " + drive.start());
    SyncSystem.setUp(app, drive);
    // Runs after the sync dialog's own handler for each progress message, so it reads what it shows.
    GoogleDriveSyncAdapter.getInstance(app).registerClient(new Messenger(new Handler(Looper.getMainLooper(), m -> {
      Dialog dialog = topDialog();
      TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
      say("sync " + new String[] {"finished " + m.arg1, "started", "download", "upload"}[m.what]
          + (m.getData().containsKey("file") ? " " + m.getData().getString("file") : "")
          + (message != null ? ", dialog: " + message.getText() : ""));
      return true;
    })));
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    startActivity(launcher, -1);
    settle("launch");
    List<String> steps = new ArrayList<>();
    String rom = System.getProperty("rom");
    if (rom != null) {
      File file = new File(rom).getAbsoluteFile();
      if (topDialog() != null) {
        steps.add("tap:" + app.getString(android.R.string.ok));
      }
      steps.add("type:" + file.getParent());
      steps.add("ENTER");
      steps.add("tap:" + file.getName());
    }
    for (String step : System.getProperty("steps", "").split(";")) {
      if (!step.trim().isEmpty()) {
        steps.add(step.trim());
      }
    }
    for (String step : steps) {
      act(step);
      settle(step);
    }
    while (!stack.isEmpty()) {
      top().finish();
      settle(null);
    }
    File[] saves = StoragePaths.getSaveDir().listFiles();
    say("save folder " + StoragePaths.getSaveDir() + ":");
    for (File save : saves) {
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
    } else if (step.startsWith("drive:")) {
      String name = step.substring(6);
      byte[] data = drive.read(name);
      data[0]++;
      drive.write(name, data, System.currentTimeMillis() + 60_000);
      say("Drive: " + name + " changed, first byte now " + data[0]);
    } else if (step.startsWith("type:")) {
      EditText field = find(window(), EditText.class, null);
      field.requestFocus();
      field.setText(step.substring(5));
    } else {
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
      if (frames > 1 && surface != null) {
        shot(step);
      }
      for (int code : codes) {
        key(new KeyEvent(KeyEvent.ACTION_UP, code));
      }
    }
  }

  private void key(KeyEvent event) {
    Dialog dialog = topDialog();
    if (dialog != null) {
      dialog.dispatchKeyEvent(event);
    } else {
      top().dispatchKeyEvent(event);
    }
  }

  /** Lets frames pass on the game's surface, or the screen's animations and timers elsewhere. */
  private void frames(int count) throws InterruptedException {
    if (surface == null || !surface.awaitFrames(count, 5000 + count * 100L)) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(count * 1000L / 60));
    }
  }

  private void tap(String text) {
    View root = window();
    for (AdapterView<?> list : findAll(root, AdapterView.class)) {
      for (int i = 0; i < list.getCount(); i++) {
        View row = list.getChildAt(i - list.getFirstVisiblePosition());
        boolean shows = row != null ? find(row, TextView.class, text) != null
            : text.equals(String.valueOf(list.getItemAtPosition(i)));
        if (shows) {
          list.performItemClick(row, i, list.getItemIdAtPosition(i));
          return;
        }
      }
    }
    if (find(root, TextView.class, text) == null) {
      for (RecyclerView list : findAll(root, RecyclerView.class)) {
        // A list longer than the screen (the settings headers): the user scrolls to its end.
        list.scrollBy(0, list.computeVerticalScrollRange());
      }
    }
    for (TextView label : findAll(root, TextView.class)) {
      View view = label;
      while (view != null && !view.isClickable()) {
        view = view.getParent() instanceof View ? (View) view.getParent() : null;
      }
      if (view != null && text.equals(label.getText().toString())) {
        view.performClick();
        return;
      }
    }
    throw new IllegalStateException("nothing to tap shows \"" + text + "\"");
  }

  /** Runs what the app asked the system for until the screen is still, then takes its picture. */
  private void settle(String step) throws Exception {
    for (int quiet = 0; quiet < 10; ) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(20);
      quiet = system() ? 0 : quiet + 1;
    }
    if (surface != null) {
      surface.awaitFrames(1, 2000);
    }
    Object screen = stack.isEmpty() ? null : Arrays.asList(top(), topDialog());
    if (step != null && !stack.isEmpty() && (!step.equals(lastShot) || !screen.equals(lastScreen))) {
      shot(step);
    }
    lastScreen = screen;
  }

  /** One round of the system's work; true when something changed. */
  private boolean system() throws Exception {
    boolean changed = false;
    while (ShadowToast.shownToastCount() > toasts) {
      toasts++;
      say("toast: " + ShadowToast.getTextOfLatestToast());
    }
    Intent service;
    while ((service = shadowOf(app).getNextStartedService()) != null) {
      String name = service.getComponent().getClassName();
      ServiceController<? extends Service> controller = services.get(name);
      if (controller == null) {
        controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), service).create();
        services.put(name, controller);
      }
      controller.startCommand(0, 1);
      android.app.Notification n = shadowOf(controller.get()).getLastForegroundNotification();
      say("service " + service.getComponent().getShortClassName() + " started"
          + (n != null ? ", notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT) : ""));
    }
    while ((service = shadowOf(app).getNextStoppedService()) != null) {
      ServiceController<? extends Service> controller = services.remove(service.getComponent().getClassName());
      if (controller != null) {
        controller.destroy();
        say("service " + service.getComponent().getShortClassName() + " stopped");
      }
    }
    if (!stack.isEmpty()) {
      ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
      if (next != null && next.intent.getComponent() != null
          && next.intent.getComponent().getClassName().equals("android.accounts.ChooseTypeAndAccountActivity")) {
        // The system's account chooser: the user picks the device's Google account.
        shadowOf(top()).receiveResult(next.intent, Activity.RESULT_OK,
            new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, SyncSystem.ACCOUNT_NAME));
        say("account chooser: picked " + SyncSystem.ACCOUNT_NAME);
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
    boolean focus = !stack.isEmpty() && topDialog() == null;
    if (!stack.isEmpty() && focus != focused) {
      focused = focus;
      stack.get(stack.size() - 1).windowFocusChanged(focus);
      changed = true;
    }
    return changed;
  }

  private boolean startActivity(Intent intent, int requestCode) throws Exception {
    ComponentName component = intent.getComponent();
    if (component == null) {
      ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
      if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
        say("no activity here handles " + intent);
        return false;
      }
      component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }
    if (!stack.isEmpty()) {
      stack.get(stack.size() - 1).pause();
      focused = false;
    }
    Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
    if (!stack.isEmpty()) {
      stack.get(stack.size() - 1).stop();
    }
    stack.add(controller);
    starts.add(intent);
    requests.add(requestCode);
    say("started " + component.getShortClassName() + " (" + intent.getAction() + " " + intent.getData() + ")"
        + (requestCode >= 0 ? " for request " + requestCode : ""));
    return true;
  }

  private void finishTop() {
    int index = stack.size() - 1;
    ActivityController<? extends Activity> controller = stack.remove(index);
    Intent start = starts.remove(index);
    int request = requests.remove(index);
    Activity finished = controller.get();
    if (surface != null && find(finished.getWindow().getDecorView(), SurfaceView.class, null) == surfaceView) {
      surface.detach();
      surface = null;
      say("surface destroyed");
    }
    controller.pause().stop().destroy();
    focused = false;
    say("finished " + finished.getClass().getSimpleName());
    if (!stack.isEmpty()) {
      ActivityController<? extends Activity> caller = stack.get(stack.size() - 1);
      caller.restart().start();
      if (request >= 0) {
        int code = shadowOf(finished).getResultCode();
        shadowOf(caller.get()).receiveResult(start, code, shadowOf(finished).getResultIntent());
        say("result " + (code == Activity.RESULT_OK ? "OK" : "CANCELED") + " for request " + request);
      }
      caller.resume();
    }
  }

  private Dialog topDialog() {
    Dialog top = null;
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
      if (text == null || (candidate instanceof TextView
          && text.equals(((TextView) candidate).getText().toString()))) {
        return candidate;
      }
    }
    return null;
  }

  private static <T extends View> List<T> findAll(View view, Class<T> type) {
    List<T> found = new ArrayList<>();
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

  /** The screen as the display shows it: the top activity, and any dialog over it. */
  private void shot(String step) throws Exception {
    View decor = top().getWindow().getDecorView();
    BufferedImage image = new BufferedImage(decor.getWidth(), decor.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    paint(decor, g, 0, 0);
    Dialog dialog = topDialog();
    if (dialog != null) {
      View view = dialog.getWindow().getDecorView();
      int x = (image.getWidth() - view.getWidth()) / 2;
      int y = (image.getHeight() - view.getHeight()) / 2;
      g.setColor(new Color(0, 0, 0, 128));
      g.fillRect(0, 0, image.getWidth(), image.getHeight());
      g.setColor(new Color(0xeeeeee));
      g.fillRect(x, y, view.getWidth(), view.getHeight());
      paint(view, g, x, y);
    }
    g.dispose();
    lastShot = step;
    String name = String.format("%02d-%s.png", ++shots, step.replaceAll("[^A-Za-z0-9]+", "_"));
    ImageIO.write(image, "png", new File(out, name));
    say("screen " + top().getClass().getSimpleName() + (dialog != null ? " + dialog" : "") + " -> " + new File(out, name));
  }

  private void paint(View view, Graphics2D g, int x, int y) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    int w = view.getWidth();
    int h = view.getHeight();
    if (view.getBackground() instanceof ColorDrawable) {
      g.setColor(new Color(((ColorDrawable) view.getBackground()).getColor(), true));
      g.fillRect(x, y, w, h);
    }
    if (view == surfaceView && surface != null) {
      synchronized (surface.image) {
        g.drawImage(surface.image, x, y, w, h, null);
      }
    } else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
      paint(((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap(), g, x, y, w, h);
    } else if (view instanceof TextView) {
      TextView text = (TextView) view;
      String shown = text.getText().length() > 0 ? text.getText().toString()
          : text.getHint() != null ? text.getHint().toString() : "";
      if (view instanceof CompoundButton) {
        shown = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + shown;
      }
      if (view instanceof EditText || view.isClickable() && !(view instanceof CompoundButton)) {
        g.setColor(Color.GRAY);
        g.drawRect(x, y, w - 1, h - 1);
      }
      g.setColor(new Color(text.getCurrentTextColor()));
      g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(8, (int) text.getTextSize())));
      // Robolectric measures text narrower than it is drawn here, so the text may pass the view's right edge.
      g.drawString(shown, x + text.getPaddingLeft(), y + (h + g.getFontMetrics().getAscent()) / 2 - 1);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        View child = group.getChildAt(i);
        paint(child, g, x + child.getLeft() - view.getScrollX(), y + child.getTop() - view.getScrollY());
      }
    }
  }

  private static void paint(Bitmap bitmap, Graphics2D g, int x, int y, int w, int h) {
    if (bitmap == null) {
      return;
    }
    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    try {
      bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    } catch (RuntimeException e) {
      return; // Robolectric's legacy graphics hold no pixels for this bitmap
    }
    BufferedImage picture = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_ARGB);
    picture.setRGB(0, 0, bitmap.getWidth(), bitmap.getHeight(), pixels, 0, bitmap.getWidth());
    g.drawImage(picture, x, y, w, h, null);
  }

  private static void say(String line) {
    System.out.println("[start] " + line);
  }
}
