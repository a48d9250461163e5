/*
 * Runs one emulation screen: it reads the user's settings, builds the input handlers and
 * peripherals, loads an optional BIOS and the ROM from the launching intent, and drives the
 * EmulationLoop session. Menu actions such as save and load state, fast forward, screenshots,
 * cheats, reset and close are turned into calls on the active Console and the session. Local and
 * remote link play (Wi-Fi or Bluetooth) is set up through LinkProtocol objects. Consoles live in a
 * process-wide Link singleton, so they survive activity recreation, and the static instanceCount
 * decides when battery saves and the final release happen. applyPreference reconciles one setting
 * key at a time with live objects. swapConsole moves sound and peripherals from one console to
 * another.
 */
package com.zalvevik.gba;

import android.Manifest;
import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zalvevik.gba.db.PatchDao;
import com.zalvevik.gba.db.PatchEntry;
import com.zalvevik.gba.db.RomDao;
import com.zalvevik.gba.db.RomDatabase;
import com.zalvevik.gba.input.InputHandler;
import com.zalvevik.gba.input.KeyController;
import com.zalvevik.gba.input.SensorController;
import com.zalvevik.gba.input.touch.TouchOverlay;
import com.zalvevik.gba.overlay.LayoutCache;
import com.zalvevik.gba.overlay.LayoutProvider;
import com.zalvevik.gba.peripheral.BrightnessButtonController;
import com.zalvevik.gba.peripheral.Detachable;
import com.zalvevik.gba.peripheral.GyroButtonController;
import com.zalvevik.gba.peripheral.GyroInput;
import com.zalvevik.gba.peripheral.RumbleController;
import com.zalvevik.gba.peripheral.SensitivityAware;
import com.zalvevik.gba.peripheral.SolarSensorController;
import com.zalvevik.gba.peripheral.TiltSensorController;
import com.zalvevik.gba.settings.EmulatorSettings;
import com.google.common.io.ByteStreams;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import unnamed.EmulatorHandler;
import unnamed.ServerDialogClickListener;
import unnamed.MenuItemListener;
import unnamed.BluetoothStateReceiver;
import unnamed.MogaControllerHandler;
import unnamed.Dispatcher;
import unnamed.RomSource;
import unnamed.MenuHost;
import unnamed.EmulatorCallback;
import unnamed.ConnectRunnable;
import unnamed.DialogActionListener;
import unnamed.DismissListener;
import unnamed.ToastRunnable;
import unnamed.MenuDialog;
import unnamed.SyncDialogFragment;
import unnamed.SocketConnector;
import unnamed.UriResolver;
import unnamed.LinkProtocol;
import unnamed.RomLoadTask;

public class EmulatorActivity extends FragmentActivity implements MenuItemListener, MenuHost {
    /**
     * Incremented in onCreate and decremented in onDestroy, so it counts activity objects not yet
     * destroyed. onStop writes battery saves when it is 1, onDestroy does the final release at 0,
     * and onCreate tears down a running game when it exceeds 1.
     */
    public static int instanceCount;
    public static boolean warningShown;
    /**
     * Static, so the missing-gyroscope alert appears at most once per process, however many
     * consoles or activities ask for a gyro device.
     */
    public static boolean gyroWarningShown;
    /**
     * Static one-time flag for the solar fallback alert, set the first time updateInputDevice
     * falls back to BrightnessButtonController.
     */
    public static boolean solarWarningShown;
    /**
     * Created in onCreate and kept for the activity's life; onKeyDown reads its key map to decide
     * what Back does.
     */
    public KeyController keyInput;
    /**
     * Null while the virtual keypad setting is off; applyPreference creates or releases it and
     * keeps inputHandlers in step.
     */
    public TouchOverlay virtualKeypad;
    /**
     * Null while the useSensor setting is "none"; applyPreference adds or removes it from
     * inputHandlers.
     */
    public SensorController sensorInput;
    /**
     * True when the configuration reports a hardware keyboard or navigation control that is not
     * hidden; a change triggers a viewport update on the surface callback.
     */
    public boolean hardwareKeys;
    /**
     * Null when no remote link exists; canLinkRemote, resetGame, handleActionFlags, populateMenu
     * and the enableCheats branch all branch on it.
     */
    public LinkProtocol linkProtocol; // Active link session.
    /**
     * At most one progress dialog is tracked: createProgressDialog dismisses the previous one and
     * stopLink dismisses the current one.
     */
    public ProgressDialog progressDialog;
    /**
     * Created in onCreate and stopped and cleared in onDestroy; its active flag is shared by
     * onPause, onResume and onWindowFocusChanged so pause and resume stay paired.
     */
    public EmulationLoop session;
    /**
     * Null when sound is off or the platform could not initialise a track; this activity releases
     * it on disable, frequency change or destroy.
     */
    public AudioTrack audioTrack;
    public SurfaceView surfaceView; // Display.
    public SharedPreferences prefs; // Cached app settings.
    /**
     * Set by loadGame when it reattaches to an already running console, so the save listener and
     * startup preferences are applied once per activity.
     */
    public boolean initialized;
    /**
     * Mirrors fullScreenMode so the window flags are rewritten only when the value actually
     * changes.
     */
    public boolean fullScreen;
    /**
     * Current fast-forward state, saved in the instance state bundle and restored in onCreate.
     */
    public boolean fastForward;
    /**
     * True when the fastForwardTrigger setting is "hold": the fast-forward key then acts while
     * held instead of toggling.
     */
    public boolean holdFastForward;
    /**
     * Process-wide Link holding every console and the active one; shared by all instances of this
     * activity.
     */
    public final Link link;
    /**
     * Keyed by addon name ("rumble", "gyro", "tilt" or "solar"); values are Detachable devices
     * bound to the session, cleared by swapConsole when the active console changes.
     */
    public final HashMap inputDevices; // Input devices by addon name.
    /**
     * Every entry got controllerCallback as its listener in addInputHandler; lifecycle calls
     * (start, pause, resume, destroy) are forwarded to each one.
     */
    public final ArrayList inputHandlers; // Input handlers.
    public final BluetoothStateReceiver bluetoothReceiver;
    public final EmulatorHandler linkHandler;
    public final InputStateListener controllerCallback;
    public final VideoSurface surfaceCallback;
    public final PrefsChangeListener preferenceListener;
    /**
     * Both launchers are registered in the constructor because AndroidX requires
     * registerForActivityResult before the activity reaches the started state.
     */
    public final ActivityResultLauncher<String[]> bluetoothClientPermissions;
    public final ActivityResultLauncher<String[]> bluetoothServerPermissions;

    public EmulatorActivity() {
        // Created by the first activity and reused by later ones, so loaded consoles outlive a
        // recreated activity.
        Link instance = Link.instance;
        if (instance == null) {
            instance = new Link();
            Link.instance = instance;
        }
        this.link = instance;
        this.inputDevices = new HashMap<>();
        this.inputHandlers = new ArrayList<>();
        this.bluetoothReceiver = new BluetoothStateReceiver(this, 2);
        this.linkHandler = new EmulatorHandler(this);
        this.controllerCallback = new InputStateListener(this);
        this.surfaceCallback = new VideoSurface(this);
        this.preferenceListener = new PrefsChangeListener(this);
        this.bluetoothClientPermissions = this.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new EmulatorCallback(this, 0));
        this.bluetoothServerPermissions = this.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new EmulatorCallback(this, 2));
    }

    /**
     * Reconciles live objects with one changed setting key; keys it does not know are ignored. The
     * session must already exist, since several branches call it directly, and the rumble and
     * solar branches also need an active console.
     */
    public final void applyPreference(SharedPreferences prefs, String key) {
        if ("maxFrameSkips".equals(key)) {
            session.setFrameDropLimit(prefs.getInt(key, 0));
        } else if ("enableSound".equals(key)) {
            boolean enabled = prefs.getBoolean(key, true);
            // Builds a track only when sound is wanted and none exists, releases it when sound is
            // turned off, and otherwise keeps the current one. createAudioTrack can return null,
            // which leaves sound off.
            if (this.audioTrack == null && enabled) {
                this.audioTrack = createAudioTrack(prefs);
            } else if (!enabled && this.audioTrack != null) {
                this.audioTrack.release();
                this.audioTrack = null;
            }
            this.session.setAudioTrack(this.audioTrack);
            // Integer.MIN_VALUE equals AudioManager.USE_DEFAULT_STREAM_TYPE, so the volume keys go
            // back to the default stream when there is no track.
            this.setVolumeControlStream(this.audioTrack != null ? AudioManager.STREAM_MUSIC : Integer.MIN_VALUE);

            Console console = this.link.activeConsole;
            if (console != null) {
                console.enableSound(this.audioTrack != null);
            }

        } else if ("soundVolume".equals(key)) {
            if (this.audioTrack != null) {
                // The setting is a percentage: 75 gives a gain of 0.75f, and the default of 100
                // gives 1.0f.
                float volume = prefs.getInt("soundVolume", 100) / 100.0f;
                this.audioTrack.setVolume(volume);
            }
        } else if ("soundFrequency".equals(key)) {
            // The sample rate is fixed when an AudioTrack is built, so a new frequency needs a new
            // track. With sound off nothing is rebuilt, and the next enableSound change reads the
            // new frequency.
            if (prefs.getBoolean("enableSound", true)) {
                if (this.audioTrack != null) {
                    this.audioTrack.release();
                }
                this.audioTrack = createAudioTrack(prefs);
                this.session.setAudioTrack(this.audioTrack);
                this.setVolumeControlStream(this.audioTrack != null ? AudioManager.STREAM_MUSIC : Integer.MIN_VALUE);

                Console console = this.link.activeConsole;
                if (console != null) {
                    console.enableSound(this.audioTrack != null);
                }
            }

        } else if ("useSensor".equals(key)) {
            // Null or "none" removes the sensor handler. Any other value only ensures one exists,
            // so switching between two non-"none" values keeps the same handler.
            String useSensor = prefs.getString(key, null);
            if (useSensor == null || useSensor.equals("none")) {
                if (this.sensorInput != null) {
                    this.sensorInput.release();
                    this.inputHandlers.remove(this.sensorInput);
                    this.sensorInput = null;
                }
            } else {
                if (this.sensorInput == null) {
                    this.sensorInput = new SensorController(this);
                    this.addInputHandler(this.sensorInput);
                }
            }

        } else if ("enableVKeypad".equals(key)) {
            // The keypad draws on and reads touches from surfaceView, so onCreate must set
            // surfaceView before this branch can create it.
            boolean enableVKeypad = prefs.getBoolean(key, true);
            if (!enableVKeypad) {
                if (this.virtualKeypad != null) {
                    this.virtualKeypad.release();
                    this.inputHandlers.remove(this.virtualKeypad);
                    this.virtualKeypad = null;
                }
            } else {
                if (this.virtualKeypad == null) {
                    this.virtualKeypad = new TouchOverlay(this.surfaceView);
                    this.addInputHandler(this.virtualKeypad);
                }
            }

        } else if ("enableRumble".equals(key)) {
            // Rumble is rebuilt only for a console that declares the rumble addon;
            // updateInputDevice detaches the old device and builds a new one only if enableRumble
            // is on.
            if (this.link.activeConsole.addons.contains("rumble")) {
                this.updateInputDevice(prefs, "rumble");
            }

        } else if ("gyroSensitivity".equals(key)) {
            // Pushes the new sensitivity (default 5) to the devices that accept it, without
            // rebuilding them.
            for (Object o : this.inputDevices.values()) {
                Detachable device = (Detachable) o;
                if (device instanceof SensitivityAware) {
                    ((SensitivityAware)device).setSensitivity(prefs.getInt(key, 5));
                }
            }
        } else if ("solarEmulation".equals(key)) {
            if (this.link.activeConsole.addons.contains("solar")) {
                this.updateInputDevice(prefs, "solar");
            }

        } else if ("fullScreenMode".equals(key)) {
            boolean fullScreen = prefs.getBoolean("fullScreenMode", true);
            if (this.fullScreen != fullScreen) {
                this.fullScreen = fullScreen;
                WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
                // Sets or clears FLAG_FULLSCREEN on the existing attributes, so other window flags
                // are kept.
                attributes.flags = this.fullScreen ? attributes.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN : attributes.flags & ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                this.getWindow().setAttributes(attributes);
            }

        } else {
            // Keys other than the two orientation keys are handled here and return early. The
            // orientation keys fall through to the shared orientation logic below.
            if (!"screenOrientation".equals(key) && !"lockScreenOrientation".equals(key)) {
                if ("enableCheats".equals(key)) {
                    // While a link session runs, cheats are left alone; stopLink calls
                    // refreshCheats so the setting takes effect once the link ends.
                    if (this.linkProtocol == null) {
                        this.refreshCheats();
                    }
                } else if ("fastForwardSpeed".equals(key)) {
                    // A new speed is applied at once only while fast forward is on; otherwise
                    // updateFastForwardSpeed reads it the next time fast forward starts.
                    if (this.fastForward) {
                        this.updateFastForwardSpeed();
                    }
                } else if ("fastForwardTrigger".equals(key)) {
                    // Switching to hold mode while a toggled fast forward is on turns it off, so
                    // the next press and release start from normal speed.
                    this.holdFastForward = "hold".equals(prefs.getString(key, null));
                    if (this.holdFastForward && this.fastForward) {
                        this.setFastForward(false);
                    }
                }
                return;
            }

            String orientation = prefs.getString("screenOrientation", "sensor");
            int ideal = EmulatorSettings.parseOrientation(orientation);
            // Fixed orientations are requested directly. Others, such as the "sensor" default, may
            // be locked below.
            if (ideal == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || ideal == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || ideal == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                this.setRequestedOrientation(ideal);
                return;
            }

            // A SensitivityAware device means a gyro-style peripheral, where rotating the phone
            // should move the game instead of turning the screen.
            boolean hasGyro = false;
            for (Object o : this.inputDevices.values()) {
                Detachable inputDevice = (Detachable) o;
                if (inputDevice instanceof SensitivityAware) {
                    hasGyro = true;
                    break;
                }
            }

            // Keep the current orientation while a motion sensor is in use.
            if (hasGyro && prefs.getBoolean("lockScreenOrientation", false)) {
                int screenOrientation = this.getResources().getConfiguration().orientation;
                if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    // The current configuration gives portrait or landscape, and the display
                    // rotation tells upright from flipped: landscape with ROTATION_270 requests
                    // REVERSE_LANDSCAPE, and portrait with ROTATION_0 requests PORTRAIT.
                    boolean reverse = this.getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_180 || this.getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_270;
                    this.setRequestedOrientation(reverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    return;
                } else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    boolean reverse = this.getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_180 || this.getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_270;
                    this.setRequestedOrientation(reverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    return;
                }
            }

            // No lock applies, so the parsed orientation from the setting is requested as is.
            this.setRequestedOrientation(ideal);
        }
    }

    /**
     * Replaces the device for one addon key. The old device is first removed and detached, so
     * repeated calls do not leave two devices on the session. An unknown key only removes. Each
     * new device also gets the current gyroSensitivity if it accepts one.
     */
    public final void updateInputDevice(SharedPreferences prefs, String key) {
        Detachable device = (Detachable)this.inputDevices.remove(key);
        if (device != null) {
            device.detach();
            device = null;
        }

        if ("rumble".equals(key)) {
            // Rumble needs both the enableRumble setting (default on) and a device vibrator;
            // otherwise no rumble device is registered.
            if (prefs.getBoolean("enableRumble", true)) {
                Vibrator vibrator = (Vibrator)this.getSystemService(VIBRATOR_SERVICE);
                if (vibrator.hasVibrator()) {
                    device = new RumbleController(vibrator, this.session);
                }
            }
        } else if ("gyro".equals(key)) {
            SensorManager sensorManager = (SensorManager)this.getSystemService(SENSOR_SERVICE);
            // Without a gyroscope the gyro addon falls back to GyroButtonController, and the
            // warning is shown once per process.
            if (sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE).size() > 0) {
                device = new GyroInput(sensorManager, this.session);
            } else {
                if (!gyroWarningShown) {
                    gyroWarningShown = true;
                    this.showAlert(R.string.gyro_warning);
                }
                device = new GyroButtonController(this.session);
            }
        } else if ("tilt".equals(key)) {
            SensorManager sensorManager = (SensorManager)this.getSystemService(SENSOR_SERVICE);
            // Tilt has no fallback: without an accelerometer no device is registered and the
            // warning is shown on every call.
            if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0) {
                device = new TiltSensorController(sensorManager, this.getWindowManager(), this.session);
            } else {
                this.showAlert(R.string.tilt_warning);
            }
        } else if ("solar".equals(key)) {
            // The light sensor is used only when solarEmulation is "light_sensor" and the device
            // has one. Any other value, or a missing sensor, leaves device null and reaches the
            // brightness button fallback below.
            if ("light_sensor".equals(prefs.getString("solarEmulation", null))) {
                SensorManager sensorManager = (SensorManager)this.getSystemService(SENSOR_SERVICE);
                if (sensorManager.getSensorList(Sensor.TYPE_LIGHT).size() > 0) {
                    device = new SolarSensorController(sensorManager, this.session);
                }
            }

            // The fallback alert also appears, once per process, when the user chose a mode other
            // than the light sensor.
            if (device == null) {
                device = new BrightnessButtonController(this.session);
                if (!solarWarningShown) {
                    solarWarningShown = true;
                    this.showAlert(R.string.solar_warning);
                }
            }
        }

        if (device != null) {
            this.inputDevices.put(key, device);

            if (device instanceof SensitivityAware) {
                ((SensitivityAware)device).setSensitivity(prefs.getInt("gyroSensitivity", 5));
            }
        }

    }

    /**
     * Creates and remembers an indeterminate progress dialog that Back cannot cancel; its Cancel
     * button is the way out. The caller must call show, and any previous dialog is dismissed first
     * so only one is tracked.
     */
    public final ProgressDialog createProgressDialog(CharSequence title, CharSequence message) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        ProgressDialog dialog = new ProgressDialog(this);
        this.progressDialog = dialog;
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getText(android.R.string.cancel), new DialogActionListener(this, 0));
        return dialog;
    }

    /**
     * Builds a 16-bit stereo streaming track at the configured frequency. A missing or non-numeric
     * soundFrequency falls back to 44100, so "22050" gives 22050 and "abc" gives 44100.
     */
    public static AudioTrack createAudioTrack(SharedPreferences prefs) {
        int frequency;
        try {
            String freqStr = prefs.getString("soundFrequency", null);
            frequency = (freqStr != null) ? Integer.parseInt(freqStr) : 44100;
        } catch (NumberFormatException e) {
            frequency = 44100;
        }
        int bufferSize = AudioTrack.getMinBufferSize(frequency, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // The platform minimum buffer size is raised to at least 8820 bytes when it reports less.
        if (bufferSize < 8820) {
            bufferSize = 8820;
        }
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        // A track that fails to initialise is released at once and null is returned; callers treat
        // null as sound off.
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            audioTrack.release();
            return null;
        }
        // Gain is applied here too, so a fresh track starts at the configured volume without a
        // separate soundVolume event.
        float volume = prefs.getInt("soundVolume", 100) / 100.0f;
        audioTrack.setVolume(volume);
        return audioTrack;
    }

    /**
     * Builds a link session bound to linkHandler and the ROM database. useBios is copied now, so
     * changing it later does not affect a running link.
     */
    public final LinkProtocol createLink() {
        RomDao romDao = RomDatabase.getInstance(this).romDao();
        LinkProtocol protocol = new LinkProtocol(this.linkHandler, romDao);
        protocol.useBios = this.prefs.getBoolean("useBios", false);
        return protocol;
    }

    /**
     * Swaps the active console; passing the same console does nothing and passing null just
     * detaches. The old console loses keys, screen buffer, sound and every peripheral. The new
     * console gets sound and one device per declared addon.
     */
    public final void swapConsole(Console console) {
        Console activeConsole = this.link.activeConsole;
        if (activeConsole != console) {
            if (activeConsole != null) {
                activeConsole.setKeys(0);
                activeConsole.setScreenBuffer(null);
                activeConsole.enableSound(false);

                for (Object inputDevice : this.inputDevices.values()) {
                    Detachable device = (Detachable) inputDevice;
                    device.detach();
                }

                this.inputDevices.clear();
            }

            this.link.activeConsole = console;

            if (console != null) {
                console.enableSound(this.audioTrack != null);
                if (this.audioTrack != null) {
                    // Flushing drops samples still queued from the previous console so they do not
                    // play over the new one.
                    this.audioTrack.flush();
                }

                for (String addon : (HashSet<String>) console.addons) {
                    this.updateInputDevice(this.prefs, addon);
                }
            }

        }
    }

    /**
     * fastForward is set before updateFastForwardSpeed reads it, and the session is paused around
     * the speed change.
     */
    public final void setFastForward(boolean enabled) {
        this.fastForward = enabled;
        this.session.pause();
        this.updateFastForwardSpeed();
        this.session.resume();
    }

    /**
     * The toast shows the 1-based number only for consoles after the first: index 1 shows 2. The
     * first console (index 0) and a console not in the list (-1) show nothing.
     */
    public final void showConsoleNumber(Console console) {
        int index = this.link.consoles.indexOf(console);
        if (index > 0) {
            Toast.makeText(this, getString(R.string.console_number, Integer.valueOf(index + 1)), Toast.LENGTH_SHORT).show();
        }
    }

    public final void showDialog(DialogFragment dialog) {
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Plain OK alert; showAlert is called from updateInputDevice to report missing sensors.
     */
    public final void showAlert(int messageId) {
        new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title)
                .setIcon(android.R.drawable.ic_dialog_alert).setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * cheats.consoles lists the consoles that currently have cheats applied, so a non-empty
     * list means "on". Cheats are only cleared and reapplied when the wanted state differs from
     * that. Calling this twice in the same state does nothing. An active console is required.
     */
    public final void refreshCheats() {
        CheatFile cheats = this.link.activeConsole.cheatStore;
        boolean enabled = this.prefs.getBoolean("enableCheats", true);
        ArrayList applied = cheats.consoles;
        // Example: cheats enabled with an empty list applies the active console's cheat store to
        // every console in the link and records each one. Cheats disabled with two applied
        // consoles clears both and empties the list.
        if (enabled != (applied.size() > 0)) {
            for (Object console : applied) {
                ((Console) console).clearCheats();
            }
            applied.clear();
            if (enabled) {
                for (Object o : this.link.consoles) {
                    Console console = (Console) o;
                    applied.add(console);
                    cheats.applyCheats(console);
                }
            }
        }
    }

    /**
     * Sets session speed from the fastForwardSpeed setting while fast forward is on, or 1.0
     * otherwise.
     */
    public final void updateFastForwardSpeed() {
        String speed = this.prefs.getString("fastForwardSpeed", null);
        float value;
        if (this.fastForward) {
            if (speed != null && speed.length() > 0) {
                // The setting ends with a suffix character, e.g. "8x".
                try {
                    // Drops the last character before parsing: "4x" gives 4.0. A null, empty or
                    // unparsable value gives 8.0.
                    value = Float.parseFloat(speed.substring(0, speed.length() - 1));
                } catch (NumberFormatException e) {
                    value = 8.0F;
                }
            } else {
                value = 8.0F;
            }
        } else {
            value = 1.0F;
        }
        this.session.setSpeed(value);
    }

    @Override
    public final void loadGame() {
        if (link.activeConsole != null) {
            if (this.initialized) {
                return;
            }
            Console.setGameSaveListener(new EmulatorCallback(this, 1));
            this.applyPreferences();
            this.initialized = true;
            return;
        }
        byte[] bios = null;
        // The BIOS is read only when useBios is on and a biosUri was stored.
        String biosUri = this.prefs.getBoolean("useBios", false) ? this.prefs.getString("biosUri", null) : null;
        if (biosUri != null) {
            Uri uri = Uri.parse(biosUri);
            ContentResolver resolver = getContentResolver();
            try {
                byte[] data;
                try (InputStream stream = UriResolver.openInputStream(resolver, UriResolver.toRomSource(resolver, uri))) {
                    // The BIOS must supply 16384 bytes. The loop reads until the buffer is full or
                    // the stream ends, and a short stream raises IOException so bios stays null.
                    // Bytes beyond 16384 are not read.
                    data = new byte[16384];
                    int total;
                    int read;
                    for (total = 0; total < 16384; total += read) {
                        read = stream.read(data, total, 16384 - total);
                        if (read <= 0) {
                            break;
                        }
                    }
                    if (total != 16384) {
                        throw new IOException();
                    }
                }
                bios = data;
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bios == null) {
                // A failed BIOS read is reported, but loading continues and loadBios receives
                // null.
                Toast.makeText(this, R.string.load_bios_failed, Toast.LENGTH_SHORT).show();
            }
        }
        link.loadBios(bios);
        new RomLoadTask(this).execute(new Uri[]{getIntent().getData()});
    }

    /**
     * The listener is set before the handler joins the list, so every handler in inputHandlers
     * reports through controllerCallback.
     */
    public final void addInputHandler(InputHandler inputHandler) {
        inputHandler.setListener(this.controllerCallback);
        this.inputHandlers.add(inputHandler);
    }

    /**
     * Prepares a freshly created local console. Order matters: ROM config from assets first, then
     * cheats, then options, and reset comes last after all options are set.
     */
    public final void configureConsole(Console console) {
        console.loadRomConfig(this.getAssets());

        if (prefs.getBoolean("enableCheats", true)) {
            CheatFile cheats = console.cheatStore;
            // Registering the console in cheats.consoles keeps refreshCheats' bookkeeping right,
            // since a non-empty list counts as cheats on.
            cheats.consoles.add(console);
            cheats.applyCheats(console);
        }

        console.setOption("cpuCore", prefs.getString("cpuCore", "auto"));
        console.setOption("forceSaveType", prefs.getString("saveType", "auto"));
        // The stored setting is offset by 8 before it is passed on: the default 2 becomes the
        // string "10".
        console.setOption("smcCheck", Integer.toString(prefs.getInt("smcCheck", 2) + 8));
        // Boolean settings are passed to the console as the strings "true" or "false".
        console.setOption("speedHack", prefs.getBoolean("speedHack", true) ? "true" : "false");
        console.setOption("enableMosaic", prefs.getBoolean("enableMosaic", true) ? "true" : "false");

        console.reset(this.prefs.getBoolean("bootBios", false));
    }

    /**
     * A remote link is allowed only with exactly one console loaded and no link session already
     * open.
     */
    public final boolean canLinkRemote() {
        return this.link.consoles.size() == 1 && this.linkProtocol == null;
    }

    /**
     * Returns true when Bluetooth is on. Otherwise it asks the user to enable it, and
     * onActivityResult continues with the same request code: 4 for the server, 5 for the client. A
     * device with no adapter also reaches the request.
     */
    public final boolean ensureBluetoothEnabled(int requestCode) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            return true;
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            this.startActivityForResult(enableBtIntent, requestCode);
            return false;
        }
    }

    /**
     * With one console or none, closing means leaving the activity. Otherwise the active console
     * is detached before it is removed, and the first remaining console becomes active.
     */
    public final void closeRom() {
        if (link.consoles.size() <= 1) {
            finish();
            return;
        }
        Console console = link.activeConsole;
        swapConsole(null);
        link.removeConsole(console);
        swapConsole((Console) link.consoles.get(0));
    }

    /**
     * Creates the console for a remote peer, slot 1 on the server and 0 on the client, and returns
     * null if creation fails. The console is reset without BIOS boot and with speedHack forced on.
     * The peer is then told with a type 3 packet, and a protocol waiting in state 4 is woken. A
     * send failure is ignored and the console is still returned.
     */
    public final Console createRemoteConsole(String romPath) {
        Console console = this.link.createConsole(this.linkProtocol.isServer ? 1 : 0, romPath);
        if (console != null) {
            console.loadRomConfig(getAssets());
            console.setOption("speedHack", "true");
            console.reset(false);

            try {
                LinkProtocol protocol = this.linkProtocol;
                protocol.console = console;
                ByteBuffer packet = LinkProtocol.newPacket((short) 3, 0);
                protocol.sendThread.send(packet);
                // notify needs the protocol's monitor, so the state check and wake-up share one
                // synchronized block; without it notify throws IllegalMonitorStateException.
                synchronized (protocol) {
                    if (protocol.state == 4) {
                        protocol.state = 0;
                        protocol.notify();
                    }
                }
            } catch (IOException e) {
                // Ignored.
            }
        }

        return console;
    }

    /**
     * An upload sync is asked for only when both enableSyncNew and syncOnChanges are on; the
     * extras flag upload as true.
     */
    public final void requestSyncUpload() {
        if (this.prefs.getBoolean("enableSyncNew", false) && this.prefs.getBoolean("syncOnChanges", false)) {
            Bundle extras = new Bundle();
            extras.putBoolean("upload", true);
            ContentResolver.requestSync(new Account("default", "com.zalvevik.gba"),
                    "com.zalvevik.sync.provider", extras);
        }
    }

    /**
     * Loads slot saveSlot for the console if its file exists; a missing file does nothing and the
     * session is not paused.
     */
    public final void loadState(Console console, int saveSlot) {
        File file = SaveSlotsActivity.slotFile(StoragePaths.getDirectory("save"), console.romName, saveSlot);
        if (file.exists()) {
            this.session.pause();
            // Zero means success; the negative codes below pick a specific message and anything
            // else gets the generic error.
            int result = console.loadState(file.getAbsolutePath());

            if (result == 0) {
                LinkProtocol protocol = this.linkProtocol;

                if (protocol != null) {
                    // Send the loaded state to the link peer.
                    try {
                        byte[] data = console.saveStateToMemory();
                        // Payload is a 4-byte length then the state bytes, so a 1000-byte state
                        // gives a 1004-byte type 6 packet that keeps the peer in sync.
                        ByteBuffer buffer = LinkProtocol.newPacket((short) 6, data.length + 4).putInt(data.length).put(data);
                        protocol.sendThread.send(buffer);
                    } catch (IOException e) {
                        // Ignored.
                    }
                }

                if (this.audioTrack != null) {
                    // Flushing drops audio produced before the state jump.
                    this.audioTrack.flush();
                }

            } else {
                int message;
                switch (result) {
                    case -5:
                        message = R.string.savestate_error_use_bios;
                        break;
                    case -4:
                        message = R.string.savestate_error_rom_mismatch;
                        break;
                    case -3:
                        message = R.string.savestate_error_version;
                        break;
                    default:
                        message = R.string.savestate_error;
                }

                // Posted through runOnUiThread so the toast can be raised even when loadState runs
                // on another thread.
                this.runOnUiThread(new ToastRunnable(message, 0, this));
            }

            // The session resumes after failures too, so each pause above is matched.
            this.session.resume();
        }
    }

    /**
     * Saves the console state to the slot file with the session paused, and resumes even when
     * saving fails.
     */
    public final void saveState(Console console, int saveSlot) {
        File file = SaveSlotsActivity.slotFile(StoragePaths.getDirectory("save"), console.romName, saveSlot);
        this.session.pause();
        String path = file.getAbsolutePath();

        if (console.saveState(path) == 0) {
            // Store a thumbnail of the screen next to the state.
            String thumbnailPath = path + ".png";
            // 240 by 160 in RGB_565 is 76800 bytes, matching the screen buffer.
            Bitmap bitmap = this.session.captureFrame();

            try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(thumbnailPath))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                bitmap.recycle();
            } catch (Exception ignore) {}
            // Failures writing the thumbnail are ignored, so a saved state still triggers the sync
            // request.
            this.requestSyncUpload();
        }

        this.session.resume();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Read before the switch because both state cases act on the active console.
        Console activeConsole = this.link.activeConsole;

        switch (requestCode) {
            case 1: // Load state from the chosen slot
                if (resultCode == RESULT_OK) {
                    int saveSlot = data.getIntExtra("saveSlot", 0);
                    loadState(activeConsole, saveSlot);
                }
                break;

            case 2: // Save state to the chosen slot
                if (resultCode == RESULT_OK) {
                    int saveSlot = data.getIntExtra("saveSlot", 0);
                    saveState(activeConsole, saveSlot);
                }
                break;

            case 3: // Load the chosen ROM
                if (resultCode == RESULT_OK) {
                    new RomLoadTask(this).execute(new Uri[]{data.getData()});
                }
                break;

            case 4: // Bluetooth enabled for the server
                if (resultCode == RESULT_OK) {
                    this.startBluetoothServer();
                }
                break;

            case 5: // Bluetooth enabled for the client
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(this, BluetoothDeviceListActivity.class);
                    // Once Bluetooth is on, the client continues to device selection, whose result
                    // comes back as request code 6.
                    this.startActivityForResult(intent, 6);
                }
                break;

            case 6: // Bluetooth device chosen
                if (resultCode == RESULT_OK) {
                    String deviceAddress = data.getStringExtra("device_address");

                    // The chosen device is used only when a remote link is still allowed;
                    // otherwise the result is dropped.
                    if (this.canLinkRemote()) {
                        this.linkProtocol = createLink();

                        try {
                            this.linkProtocol.isServer = false;
                            this.linkProtocol.connect(new ConnectRunnable(this.linkProtocol, deviceAddress));
                        } catch (IOException e) {
                            // If connecting throws, the half-built protocol is discarded so
                            // canLinkRemote allows a new try.
                            this.linkProtocol = null;
                            break;
                        }

                        ProgressDialog dialog = createProgressDialog(this.getText(R.string.bluetooth_client),
                                this.getText(R.string.client_connecting));
                        dialog.show();
                    }
                }
                break;

            default:
                break;
        }

    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        boolean keysAvailable = newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO
                || newConfig.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO;
        if (this.hardwareKeys != keysAvailable) {
            this.hardwareKeys = keysAvailable;
            this.surfaceCallback.updateViewport();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Counted before the checks below, and onDestroy decrements for finished instances too, so
        // the count stays balanced.
        ++instanceCount;

        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) { // Only handle view intents that carry a ROM
            this.prefs = PreferenceManager.getDefaultSharedPreferences(this); // Get user preferences
            prefs.registerOnSharedPreferenceChangeListener(this.preferenceListener);

            // Another instance already runs a game, so its batteries are written and the link
            // released before this intent's ROM is loaded.
            if (this.link.activeConsole != null && instanceCount > 1) {
                ArrayList consoles = this.link.consoles;

                for (Object console : consoles) {
                    ((Console) console).saveBattery();
                }

                this.link.activeConsole = null;
                this.link.release();
            }

            // Create the emulator session.
            if (this.session == null) {
                this.session = new EmulationLoop(this.link);
            }
            // The "app running" notification stays while a game runs.
            this.startService(new Intent(this, EmulatorService.class));

            // Restore fast forward state.
            if (savedInstanceState != null) {
                this.fastForward = savedInstanceState.getBoolean("inFastForward", false);
                this.updateFastForwardSpeed();
            }

            // Check whether a hardware keyboard or navigation is available.
            Configuration configuration = this.getResources().getConfiguration();
            // Same test as onConfigurationChanged, used to set the initial hardwareKeys value.
            this.hardwareKeys = (configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO
                    || configuration.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO);

            this.setContentView(R.layout.emulator);

            ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.content), new Dispatcher(17));

            // Find layout views.
            this.surfaceView = this.findViewById(R.id.emulator);
            this.surfaceView.getHolder().addCallback(this.surfaceCallback);
            this.surfaceView.setKeepScreenOn(true);
            this.surfaceView.setFocusableInTouchMode(true);
            this.surfaceView.requestFocus();

            // Event handlers.
            this.keyInput = new KeyController(this.surfaceView); // Keys
            // The key controller is added unconditionally, so keyInput is non-null for onKeyDown.
            this.addInputHandler(this.keyInput);

            if (prefs.getBoolean("enableVKeypad", true)) { // Virtual keypad
                this.virtualKeypad = new TouchOverlay(this.surfaceView);
                this.addInputHandler(this.virtualKeypad);
            }

            boolean useSensors = !"none".equals(prefs.getString("useSensor", "none"));
            if (useSensors) { // Sensor input
                this.sensorInput = new SensorController(this);
                this.addInputHandler(this.sensorInput);
            }

            // Any Throwable is caught, so a missing controller library only logs instead of
            // stopping the activity.
            try { // MOGA controller
                this.addInputHandler(new MogaControllerHandler(this));
            } catch (Throwable ex) {
                Log.d("myboy", "Cannot create MOGA controller: " + ex.getMessage());
            }

            // Apply initial preferences.
            this.applyPreferences();

            // Example: no active console with enableSyncNew and syncOnStart both on shows the sync
            // dialog instead of loading. If either setting is off, or a console already runs, the
            // game loads now.
            if (this.link.activeConsole != null || !prefs.getBoolean("enableSyncNew", false) || !prefs.getBoolean("syncOnStart", false)) {
                this.loadGame();

            } else {
                SyncDialogFragment dialogFragment = new SyncDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("downloadOnly", true);
                dialogFragment.setArguments(bundle);
                this.showDialog(dialogFragment);
            }

        } else {
            this.finish();
        }

    }

    @Override
    public final void onDestroy() {
        --instanceCount;

        super.onDestroy();

        for (Object o : this.inputHandlers) {
            ((InputHandler) o).release();
        }

        // Check for link session.
        if (this.linkProtocol != null) {
            this.stopLink();
        }

        // Release the surface explicitly.
        if (this.surfaceView != null) {
            // The surface teardown runs here directly before the session is stopped.
            this.surfaceCallback.surfaceDestroyed(this.surfaceView.getHolder());
        }

        // Stop the emulator thread.
        if (this.session != null) {
            this.session.stop();
            this.session = null;
        }

        // Release audio track.
        if (this.audioTrack != null) {
            this.audioTrack.release();
            this.audioTrack = null;
        }

        // Final closing of emulator.
        if (this.isFinishing() && instanceCount == 0) {
            // Detaching first turns off sound and peripherals before the consoles are released.
            this.swapConsole(null);
            this.link.release();
            this.stopService(new Intent(this, EmulatorService.class));
        }

        // Unregister listeners.
        Console.setGameSaveListener(null);

        if (this.surfaceView != null)
            this.surfaceView.getHolder().removeCallback(this.surfaceCallback);

        if (this.prefs != null) {
            this.prefs.unregisterOnSharedPreferenceChangeListener(this.preferenceListener);
        }

    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            if (keyCode != KeyEvent.KEYCODE_CAMERA && keyCode != KeyEvent.KEYCODE_SEARCH) {
                return super.onKeyDown(keyCode, event);
            }
        } else if (this.virtualKeypad == null || !this.virtualKeypad.active) {
            // Back opens the menu unless another key is bound to it.
            KeyController input = this.keyInput;
            SparseIntArray keyMap = input.keyMasks;
            int index = keyMap.size();
            // Scans mappings from the last one down; the first one carrying the menu flag 0x100000
            // decides. A non-MENU key, or MENU on a device with a permanent menu key, means the
            // menu is reachable and Back does nothing. A soft MENU mapping, or no mapping at all,
            // lets Back open the menu.
            while (--index >= 0) {
                if ((keyMap.valueAt(index) & 0x100000) == 0) {
                    continue;
                }
                if (keyMap.keyAt(index) != KeyEvent.KEYCODE_MENU
                        || ViewConfiguration.get(input.view.getContext()).hasPermanentMenuKey()) {
                    return true;
                }
                break;
            }
            this.openOptionsMenu();
            return true;
        }
        return true;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getData() != null) {
            if (this.link.activeConsole != null && !intent.getData().equals(this.getIntent().getData())) {
                this.swapConsole(null);
                this.link.release();
                this.setIntent(intent);
                new RomLoadTask(this).execute(new Uri[]{intent.getData()});
            }

        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Pause the emulator.
        if (this.session.active) {
            this.session.active = false;
            this.session.pause();
        }

        // Pause input handlers.
        for (Object o : this.inputHandlers) {
            ((InputHandler) o).onPause();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Resume input handlers.
        for (Object o : this.inputHandlers) {
            ((InputHandler) o).onResume();
        }

        // Resume the emulator.
        if (this.hasWindowFocus() && !this.session.active) {
            this.session.active = true;
            this.session.resume();
        }

    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("inFastForward", this.fastForward);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Pass the preferences to all input handlers.
        // Handlers get the preferences on every start, so settings changed elsewhere reach them.
        for (Object o : this.inputHandlers) {
            ((InputHandler) o).loadSettings(prefs);
        }

    }

    @Override
    public final void onStop() {
        super.onStop();

        // Write battery saves when this is the last instance.
        if (instanceCount == 1) {
            for (Object console : this.link.consoles) {
                ((Console) console).saveBattery();
            }
        }

        // Auto save state to the last slot.
        Console activeConsole = this.link.activeConsole;
        // Autosave uses slot 10, and only with a single console so linked games are not saved
        // here.
        if (activeConsole != null && this.link.consoles.size() == 1 && this.prefs.getBoolean("autoSave", false)) {
            saveState(activeConsole, 10);
        }

    }

    @Override
    public final boolean onTrackballEvent(MotionEvent event) {
        // Scale trackball motion for the session.
        this.session.trackballX = (int) (event.getX() * 60.0f);
        this.session.trackballY = (int) (event.getY() * 60.0f);
        return true;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            UriResolver.setImmersiveMode(this.surfaceView, this.fullScreen && this.prefs.getBoolean("fullScreenImmersive", true));
        }

        if (this.session != null) {

            boolean active = this.session.active;
            if (hasFocus) {
                if (!active) {
                    // Resume emulator.
                    this.session.active = true;
                    this.session.resume();
                }
            } else if (active) {
                // Pause emulator.
                this.session.active = false;
                this.session.pause();
            }
        }
    }

    @Override
    public final void openOptionsMenu() {
        Console console = this.link.activeConsole;
        if (console != null) {
            this.session.pause();
            this.showDialog(MenuDialog.newInstance(0));
        }
    }

    /**
     * Reads the ROM into a direct buffer from Link, capped at 33554432 bytes, optionally applies a
     * stored IPS patch, and hands the result to link.loadRom.
     */
    public final String readRom(RomSource romSource) throws IOException {
        ByteBuffer buffer;
        int totalRead;
        try (InputStream in = UriResolver.openInputStream(getContentResolver(), romSource)) {
            // Bytes past the buffer capacity are dropped: the last chunk is cut to fit and the
            // loop stops once the buffer is full.
            buffer = Link.allocateBuffer(33554432);
            try {
                byte[] bytesIn = new byte[4096];
                int read;
                for (totalRead = 0; totalRead < buffer.capacity(); totalRead += read) {
                    read = in.read(bytesIn);
                    if (read <= 0) {
                        break;
                    }
                    if (totalRead + read > buffer.capacity()) {
                        read = buffer.capacity() - totalRead;
                    }
                    buffer.put(bytesIn, 0, read);
                }
            } catch (IOException e) {
                // On a read error the native buffer is freed before rethrowing, so only a
                // successful read passes it on to loadRom.
                Link.deallocateBuffer(buffer);
                throw e;
            }
            ((Buffer) buffer).rewind();
        }

        // Apply a stored IPS patch matching the ROM name.
        if (this.prefs.getBoolean("autoIPS", true) && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            PatchDao patchDao = RomDatabase.getInstance(this).patchDao();
            String fileName = romSource.name;
            int lastDot = fileName.lastIndexOf('.');
            // The patch is looked up by the file name without its last extension: "game.v2.gba"
            // looks up "game.v2", and a name without a dot is used whole.
            String baseName = lastDot >= 0 ? fileName.substring(0, lastDot) : fileName;

            PatchEntry patchEntry = patchDao.findByName(baseName);
            if (patchEntry != null) {
                try (InputStream patchIn = this.getContentResolver().openInputStream(patchEntry.uri)) {
                    int patchSize = Link.patch(buffer, totalRead, ByteStreams.toByteArray(patchIn));
                    Log.d("myboy", "Patch ROM: " + patchSize);
                    // The patcher returns the patched size; a positive value replaces the ROM
                    // length, and otherwise the unpatched length is kept.
                    if (patchSize > 0) {
                        totalRead = patchSize;
                    }
                } catch (IOException | SecurityException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return this.link.loadRom(buffer, totalRead);
    }

    public final void applyPreferences() {
        // The five startup keys, applied in this order; screenOrientation also covers the lock
        // setting. Immersive mode is set afterwards because it depends on the fullScreen value set
        // here.
        String[] keys = {"maxFrameSkips", "fullScreenMode", "screenOrientation", "enableSound", "fastForwardTrigger"};
        for (int index = 0; index < 5; index++) {
            applyPreference(prefs, keys[index]);
        }
        UriResolver.setImmersiveMode(this.surfaceView, this.fullScreen && this.prefs.getBoolean("fullScreenImmersive", true));
    }

    /**
     * Opens a Bluetooth server link, or returns if a remote link is not allowed. A connection
     * failure clears linkProtocol. On success a progress dialog with a make-discoverable button is
     * shown, and scan-mode changes are received while it is open.
     */
    public final void startBluetoothServer() {
        if (!canLinkRemote()) {
            return;
        }
        LinkProtocol protocol = createLink();
        this.linkProtocol = protocol;
        try {
            protocol.isServer = true;
            protocol.connect(new SocketConnector(protocol));
        } catch (IOException e) {
            this.linkProtocol = null;
            return;
        }
        ProgressDialog dialog = createProgressDialog(getText(R.string.bluetooth_server),
                getText(R.string.server_listening));
        // The button is declared with a null listener so it exists; its real listener is set after
        // show.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getText(R.string.make_discoverable), (DialogInterface.OnClickListener) null);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        registerReceiver(this.bluetoothReceiver, filter);
        dialog.setOnDismissListener(new DismissListener(this));
        dialog.show();
        // AlertDialog buttons exist only after show, and a listener set on the button view keeps
        // the dialog open when it is pressed.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new ServerDialogClickListener(this, 2));
    }

    /**
     * Ends the link session. connectThread must still be set, or IllegalStateException is thrown.
     * The stopped flag is set before the interrupt so the thread sees it when it wakes.
     */
    public final void stopLink() {
        if (this.linkProtocol == null) {
            return;
        }
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        LinkProtocol protocol = this.linkProtocol;
        Thread connectThread = protocol.connectThread;
        if (connectThread == null) {
            throw new IllegalStateException();
        }
        protocol.stopped = true;
        connectThread.interrupt();
        protocol.connectThread.close();
        try {
            // The thread reference is cleared only after join returns; an interrupted join leaves
            // it set.
            protocol.connectThread.join();
            protocol.connectThread = null;
        } catch (InterruptedException e) {
            // Ignored.
        }
        Thread sendThread = protocol.sendThread;
        if (sendThread != null) {
            sendThread.interrupt();
            try {
                protocol.sendThread.join();
                protocol.sendThread = null;
            } catch (InterruptedException e) {
                // Ignored.
            }
        }
        // The peer's console is removed from the link so only local consoles remain.
        Console console = protocol.console;
        if (console != null) {
            this.link.removeConsole(console);
            protocol.console = null;
        }
        this.linkProtocol = null;
        // Clears the session's link fields so the emulation loop runs unlinked.
        session.linkPeer = null;
        session.linked = false;
        session.linkState = 5;
        // Cheats were frozen during the link, so the current enableCheats value is applied now.
        refreshCheats();
    }

    @Override
    public final void populateMenu(MenuDialog menuDialog, int menuItem) {
        if (menuItem == R.id.menu_link_remote) {
            menuDialog.addItem(R.id.menu_wifi_server, R.string.wifi_server);
            menuDialog.addItem(R.id.menu_wifi_client, R.string.wifi_client);
            // Bluetooth entries appear only when the device has an adapter.
            if (BluetoothAdapter.getDefaultAdapter() != null) {
                menuDialog.addItem(R.id.menu_bluetooth_server, R.string.bluetooth_server);
                menuDialog.addItem(R.id.menu_bluetooth_client, R.string.bluetooth_client);
            }
        } else {
            int consoleSize = this.link.consoles.size();
            boolean isLinked = this.linkProtocol != null;
            if (consoleSize > 1) {
                menuDialog.addItem(R.id.menu_switch_console, R.string.switch_console);
            }

            menuDialog.addItem(R.id.menu_load_state, R.string.load_state);
            menuDialog.addItem(R.id.menu_save_state, R.string.save_state);
            if (!isLinked) {
                menuDialog.addItem(R.id.menu_fast_forward, this.fastForward ? R.string.no_fast_forward : R.string.fast_forward);
                menuDialog.addItem(R.id.menu_cheats, R.string.cheats);
            }

            menuDialog.addItem(R.id.menu_settings, R.string.settings);
            if (this.canLinkRemote()) {
                menuDialog.addItem(R.id.menu_link_remote, R.string.link_remote);
            }

            if (consoleSize < 4 && !isLinked) {
                menuDialog.addItem(R.id.menu_link_local, R.string.link_local);
            }

            menuDialog.addItem(R.id.menu_screenshot, R.string.screenshot);
            menuDialog.addItem(R.id.menu_reset, R.string.reset_game);
            if (isLinked) {
                menuDialog.addItem(R.id.menu_link_disconnect, R.string.link_disconnect);
            }

            menuDialog.addItem(R.id.menu_close, R.string.close);
            if (consoleSize > 1) {
                menuDialog.addItem(R.id.menu_close_all, R.string.close_all);
            }
        }
    }

    @Override
    public final void onMenuItemSelected(int menuItem) {
        if (menuItem == R.id.menu_settings) {
            this.startActivity(new Intent(this, EmulatorSettings.class));
            return;
        }
        if (menuItem == R.id.menu_reset) {
            // Reset asks first while confirmOnClose is on; otherwise it resets at once.
            if (prefs.getBoolean("confirmOnClose", true)) {
                showDialog(new ResetDialog());
                return;
            }
            resetGame();
            return;
        }
        if (menuItem == R.id.menu_load_state) {
            String romName = link.activeConsole.romName;
            File dir = StoragePaths.getDirectory("save");
            int[] slots = SaveSlotsActivity.loadSlotOrder;
            // The slot picker opens only if at least one of the 11 slots in loadSlotOrder has a
            // file; otherwise a toast says no state exists.
            for (int index = 0; index < 11; index++) {
                if (SaveSlotsActivity.slotFile(dir, romName, slots[index]).exists()) {
                    this.startActivityForResult(new Intent(this, SaveSlotsActivity.class).putExtra("romName", romName), 1);
                    return;
                }
            }
            Toast.makeText(this, R.string.savestate_not_avail, Toast.LENGTH_SHORT).show();
            return;
        }
        if (menuItem == R.id.menu_save_state) {
            String romName = link.activeConsole.romName;
            this.startActivityForResult(new Intent(this, SaveSlotsActivity.class).putExtra("romName", romName)
                    .putExtra("saveMode", true), 2);
            return;
        }
        if (menuItem == R.id.menu_fast_forward) {
            this.setFastForward(!this.fastForward);
            return;
        }
        if (menuItem == R.id.menu_cheats) {
            this.startActivity(new Intent(this, CheatsActivity.class));
            return;
        }
        if (menuItem == R.id.menu_screenshot) {
            this.takeScreenshot();
            return;
        }
        if (menuItem == R.id.menu_link_remote) {
            this.showDialog(MenuDialog.newInstance(R.id.menu_link_remote));
            return;
        }
        if (menuItem == R.id.menu_wifi_server) {
            // Opens a Wi-Fi server on the phone's Wi-Fi address when a remote link is allowed, and
            // shows a toast when no socket could be opened.
            if (this.canLinkRemote()) {
                ServerSocket serverSocket = null;
                WifiInfo wifiInfo = ((WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE))
                        .getConnectionInfo();
                if (wifiInfo != null) {
                    int ip = wifiInfo.getIpAddress();
                    // A zero address means Wi-Fi has no address, so no socket is tried and the
                    // toast follows.
                    if (ip != 0) {
                        InetAddress address = null;
                        try {
                            // The int holds the address lowest byte first: 0x0101A8C0 becomes
                            // 192.168.1.1.
                            address = InetAddress.getByAddress(new byte[]{(byte) ip, (byte) (ip >> 8),
                                    (byte) (ip >> 16), (byte) (ip >> 24)});
                        } catch (UnknownHostException ex) {
                            // Ignored.
                        }
                        // Fall back to any free port when the default one is taken.
                        try {
                            // Port 6374 with a backlog of 1, bound to the Wi-Fi address, or to
                            // every local address if address stayed null. Port 0 lets the system
                            // pick a free port.
                            serverSocket = new ServerSocket(6374, 1, address);
                        } catch (IOException ex) {
                            try {
                                serverSocket = new ServerSocket(0, 1, address);
                            } catch (IOException ex2) {
                                // Ignored.
                            }
                        }
                    }
                }

                if (serverSocket == null) {
                    Toast.makeText(this, R.string.wifi_not_available, Toast.LENGTH_SHORT).show();
                } else {
                    LinkProtocol protocol = createLink();
                    this.linkProtocol = protocol;
                    protocol.isServer = true;
                    protocol.connect(new SocketConnector(protocol, serverSocket));
                    // The dialog shows the address and the actual port, so the client can enter a
                    // port chosen by the system.
                    createProgressDialog(getText(R.string.wifi_server),
                            getString(R.string.wifi_server_listening, serverSocket.getInetAddress().getHostAddress(),
                                    Integer.valueOf(serverSocket.getLocalPort()))).show();
                }
            }
            return;
        }
        if (menuItem == R.id.menu_wifi_client) {
            this.showDialog(new WifiClientDialog());
            return;
        }
        if (menuItem == R.id.menu_bluetooth_server) {
            String[] permissions = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE};
            // Runtime Bluetooth permissions are checked only on API level 31 and up. If either is
            // missing, both are requested and the launcher's callback takes over.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                for (int index = 0; index < 2; index++) {
                    if (this.checkSelfPermission(permissions[index]) != PackageManager.PERMISSION_GRANTED) {
                        this.bluetoothServerPermissions.launch(permissions);
                        return;
                    }
                }
            }
            // Request code 4 lets onActivityResult start the server once the user turns Bluetooth
            // on.
            if (this.ensureBluetoothEnabled(4)) {
                this.startBluetoothServer();
            }
            return;
        }
        if (menuItem == R.id.menu_bluetooth_client) {
            String[] permissions = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                for (int index = 0; index < 2; index++) {
                    if (this.checkSelfPermission(permissions[index]) != PackageManager.PERMISSION_GRANTED) {
                        this.bluetoothClientPermissions.launch(permissions);
                        return;
                    }
                }
            }
            // If Bluetooth was off, request code 5 leads onActivityResult to the device list.
            if (ensureBluetoothEnabled(5)) {
                this.startActivityForResult(new Intent(this, BluetoothDeviceListActivity.class), 6);
            }
            return;
        }
        if (menuItem == R.id.menu_link_local) {
            // Lists the loaded consoles by their string form, with a neutral button for loading
            // another game.
            ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, link.consoles);
            new AlertDialog.Builder(this).setTitle(R.string.load_rom)
                    .setAdapter(adapter, new DialogActionListener(this, 2))
                    .setNeutralButton(R.string.another_game, new DialogActionListener(this, 3))
                    .setNegativeButton(android.R.string.cancel, null).create().show();
            return;
        }
        if (menuItem == R.id.menu_link_disconnect) {
            this.stopLink();
            return;
        }
        if (menuItem == R.id.menu_switch_console) {
            ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice, link.consoles);
            // Pre-selects the active console so the current choice is marked.
            new AlertDialog.Builder(this).setTitle(R.string.switch_console)
                    .setSingleChoiceItems(adapter, link.consoles.indexOf(link.activeConsole), new DialogActionListener(this, 1))
                    .setNegativeButton(android.R.string.cancel, null).create().show();
            return;
        }
        if (menuItem == R.id.menu_close) {
            // While confirmOnClose is on, the close dialog asks first and can turn the setting
            // off.
            if (prefs.getBoolean("confirmOnClose", true)) {
                showDialog(new CloseDialog());
                return;
            }
            closeRom();
            return;
        }
        if (menuItem == R.id.menu_close_all) {
            // Closing all consoles asks for confirmation whatever the setting says.
            this.showDialog(new CloseAllDialog());
        }
    }

    public final void resetGame() {
        // Without a link, reset follows bootBios. With a link, the console resets without BIOS
        // boot and a type 5 packet tells the peer to reset too. A send failure is ignored.
        if (this.linkProtocol == null) {
            this.link.activeConsole.reset(this.prefs.getBoolean("bootBios", false));
        } else {
            this.link.activeConsole.reset(false);

            // Tell the link peer to reset as well.
            try {
                LinkProtocol protocol = this.linkProtocol;
                ByteBuffer packet = LinkProtocol.newPacket((short) 5, 0);
                protocol.sendThread.send(packet);
            } catch (IOException e) {
                // Ignored.
            }
        }

    }

    /**
     * Saves the current frame to the media store under the ROM name plus a millisecond timestamp,
     * then opens it in a viewer if one exists. Any failure while capturing or inserting is
     * swallowed, and nothing is opened.
     */
    public final void takeScreenshot() {
        String imageUri = null;
        try {
            ContentResolver resolver = getContentResolver();
            Bitmap bitmap = this.session.captureFrame();
            imageUri = MediaStore.Images.Media.insertImage(resolver, bitmap,
                    this.link.activeConsole.romName + "_" + System.currentTimeMillis(), null);
        } catch (Exception e) {
            // Ignored.
        }
        if (imageUri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(imageUri), "image/*");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Ignored.
            }
        }
    }

    /**
     * The screen layout of the video and the on-screen keys, from the chosen layout profile.
     */
    public final LayoutProvider createScreenLayout() {
        // Falls back to the "Default" profile when none is stored.
        return new LayoutCache(this.prefs.getString("layoutProfile", "Default"), this);
    }

    /**
     * OpenGL ES when "Use OpenGL" (enableGl) is on and the surface gets a hardware GL
     * configuration, else drawing on its canvas.
     */
    public final Renderer createRenderer(SurfaceHolder holder) {
        if (!this.prefs.getBoolean("enableGl", true)) {
            return new SurfaceRenderer(holder);
        }
        try {
            GlRenderer renderer = new GlRenderer(holder);
            // A renderer reporting a software GL implementation is released and canvas drawing is
            // used instead.
            if (!renderer.isSoftwareRenderer()) {
                return renderer;
            }
            renderer.release();
        } catch (RuntimeException | LinkageError e) {
            // No GL library, or no GL configuration matches this surface.
        }
        return new SurfaceRenderer(holder);
    }

    /**
     * Function keys in the upper 16 bits, pressed on a mapped key or an on-screen button: 0x10000
     * quick load, 0x20000 quick save (slot 0), 0x40000 fast forward (held or toggled, never while
     * linked), 0x80000 screenshot, 0x100000 menu.
     */
    public final void handleActionFlags(int keys, int changed) {
        Console console = this.link.activeConsole;
        if (console == null) {
            return;
        }
        // pressed holds the bits that went from 0 to 1 in this event. Example: keys 0x40000 with
        // changed 0x40000 turns fast forward on in hold mode or flips it in toggle mode. keys 0
        // with changed 0x40000 turns it off in hold mode and does nothing in toggle mode.
        int pressed = keys & changed;
        if ((pressed & 0x10000) != 0) {
            loadState(console, 0);
        }
        if ((pressed & 0x20000) != 0) {
            saveState(console, 0);
        }
        if ((changed & 0x40000) != 0 && this.linkProtocol == null) {
            if (this.holdFastForward) {
                setFastForward((keys & 0x40000) != 0);
            } else if ((pressed & 0x40000) != 0) {
                setFastForward(!this.fastForward);
            }
        }
        if ((pressed & 0x80000) != 0) {
            takeScreenshot();
        }
        if ((pressed & 0x100000) != 0) {
            openOptionsMenu();
        }
    }

    /**
     * Confirmation before reset; the positive button calls resetGame on the hosting activity.
     */
    public static class ResetDialog extends DialogFragment implements DialogInterface.OnClickListener {

        @Override
        public final void onClick(final DialogInterface dialogInterface, final int which) {
            ((EmulatorActivity) this.requireActivity()).resetGame();
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(this.requireContext()).setTitle(R.string.reset)
                    .setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.confirm_reset)
                    .setPositiveButton(R.string.reset, this)
                    .setNegativeButton(android.R.string.cancel, null).create();
        }
    }

    /**
     * Asks for a host address and port and opens a Wi-Fi client link. The static fields keep the
     * last entries so the next dialog starts filled in.
     */
    public static class WifiClientDialog extends DialogFragment implements DialogInterface.OnClickListener {

        public static CharSequence ipAddress;
        public static CharSequence port;

        @Override
        public final void onClick(final DialogInterface dialogInterface, final int which) {
            Dialog dialog = (Dialog) dialogInterface;
            WifiClientDialog.ipAddress = ((TextView) dialog.findViewById(R.id.ip_address)).getText();
            CharSequence portText = WifiClientDialog.port = ((TextView) dialog.findViewById(R.id.port)).getText();
            int portNumber = 0;
            try {
                // An empty or non-numeric port leaves 0, which later selects the default port.
                portNumber = Integer.parseInt(portText.toString());
            } catch (NumberFormatException ex) {
                // Ignored.
            }
            EmulatorActivity activity = (EmulatorActivity) this.requireActivity();
            String host = WifiClientDialog.ipAddress.toString();
            // If a remote link is no longer allowed the click does nothing.
            if (activity.canLinkRemote()) {
                InetAddress address;
                // Only a literal IP address passes; host names are rejected with the
                // invalid-address toast.
                if (Patterns.IP_ADDRESS.matcher(host).matches()) {
                    try {
                        address = InetAddress.getByName(host);
                    } catch (UnknownHostException ex) {
                        address = null;
                    }
                } else {
                    address = null;
                }
                if (address == null) {
                    Toast.makeText(activity, R.string.invalid_ip_address, Toast.LENGTH_SHORT).show();
                } else {
                    // Ports outside 1 to 65535 fall back to 6374: "70000" and "" both connect to
                    // 6374.
                    int connectPort = portNumber <= 0 || portNumber > 65535 ? 6374 : portNumber;
                    LinkProtocol protocol = activity.createLink();
                    activity.linkProtocol = protocol;
                    protocol.isServer = false;
                    protocol.connect(new SocketConnector(protocol, address, connectPort));
                    activity.createProgressDialog(activity.getText(R.string.wifi_client),
                            activity.getText(R.string.client_connecting)).show();
                }
            }
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            View view = this.requireActivity().getLayoutInflater().inflate(R.layout.wifi_connect, null);
            TextView portView = view.findViewById(R.id.port);
            // The hint shows the default port used when the field is left empty.
            portView.setHint(getString(R.string.port_hint, Integer.valueOf(6374)));

            if (WifiClientDialog.ipAddress != null) {
                ((TextView) view.findViewById(R.id.ip_address)).setText(WifiClientDialog.ipAddress);
            }
            if (WifiClientDialog.port != null) {
                portView.setText(WifiClientDialog.port);
            }
            return new AlertDialog.Builder(this.requireContext()).setTitle(R.string.wifi_client)
                    .setView(view).setPositiveButton(R.string.connect, this)
                    .setNegativeButton(android.R.string.cancel, null).create();
        }
    }

    /**
     * Confirmation before closing the active ROM. Unchecking the box turns confirmOnClose off for
     * future closes.
     */
    public static class CloseDialog extends DialogFragment implements DialogInterface.OnClickListener {

        @Override
        public final void onClick(final DialogInterface dialogInterface, final int which) {
            boolean checked = ((CheckBox) ((Dialog) dialogInterface).findViewById(R.id.confirm_on_close)).isChecked();
            EmulatorActivity activity = (EmulatorActivity) this.requireActivity();
            if (!checked) {
                activity.prefs.edit().putBoolean("confirmOnClose", false).apply();
            }
            activity.closeRom();
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(this.requireContext()).setTitle(R.string.close)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setView(this.requireActivity().getLayoutInflater().inflate(R.layout.close_rom_dialog, null))
                    .setPositiveButton(R.string.close, this)
                    .setNegativeButton(android.R.string.cancel, null).create();
        }
    }

    /**
     * Finishing the activity closes every console through onDestroy's final release, provided no
     * other instance remains.
     */
    public static class CloseAllDialog extends DialogFragment implements DialogInterface.OnClickListener {

        @Override
        public final void onClick(final DialogInterface dialogInterface, final int which) {
            this.requireActivity().finish();
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(this.requireContext())
                    .setTitle(R.string.close_all)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.confirm_close_all)
                    .setPositiveButton(R.string.close_all, this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }

    /**
     * Message dialog that Back and outside touches cannot dismiss; only its OK button closes it.
     */
    public static class LinkLoadRomDialog extends DialogFragment {

        @Override
        public final void onCreate(final Bundle bundle) {
            super.onCreate(bundle);
            this.setCancelable(false);
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(this.requireContext()).setTitle(R.string.link_remote)
                    .setIcon(R.drawable.app_icon).setMessage(R.string.link_load_rom_message)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
    }
}
