/*
 * Sets up and tears down drawing for the emulator surface. Setup picks a renderer from the
 * enableGl preference and creates a context using linearFiltering. It may then load a shader
 * description, parsed as XML from another package's assets, and publishes context and handler to
 * the EmulatorThread last. Teardown clears those same thread fields before the renderer is
 * destroyed.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.view.SurfaceHolder;

import com.zalvevik.gba.EmulatorActivity;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

// Runnable fragments for the emulator's surface.
//
// kind 0: clear the emulator's render state and destroy the renderer.
// other kinds: create a GL or software renderer for the surface holder, load the
//         optional shader from the shader pack, and hand the result to the emulator.
public final class EmulatorTask implements Runnable {
    public final int kind;
    public final SurfaceHandler holder;

    public EmulatorTask(SurfaceHandler holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                EmulatorActivity activity = holder.activity;
                EmulatorThread renderThread = activity.emulatorThread;
                // Thread fields are cleared before destroy(), the reverse of setup, where they are
                // assigned last.
                renderThread.renderContext = null;
                renderThread.attachment = null;
                renderThread.surfaceHandler = null;
                VirtualKeypad keypad = activity.virtualKeypad;
                // The keypad can be absent; when present, its touch regions and touch state are
                // reset.
                if (keypad != null) {
                    keypad.regions.clear();
                    keypad.touchState = null;
                }
                holder.renderer.destroy();
                return;
            }
            default: {
                EmulatorActivity activity = holder.activity;
                Renderer renderer;
                try {
                    SurfaceHolder surface = holder.surfaceHolder;
                    // GL is chosen when the preference was never stored.
                    if (activity.preferences.getBoolean("enableGl", true)) {
                        renderer = new GlRenderer(surface);
                    } else {
                        SoftRenderer softRenderer = new SoftRenderer(0);
                        renderer = softRenderer;
                        softRenderer.surfaceHolder = surface;
                    }
                    holder.renderer = renderer;
                } catch (Throwable e) {
                    e.printStackTrace();
                    return;
                }
                EmulatorThread renderThread = activity.emulatorThread;
                // The context is created whether or not a shader loads later; filtering defaults
                // to linear.
                RenderContext rendererContext = renderer.createContext(activity.preferences.getBoolean("linearFiltering", true));
                ShaderPass pass = renderer.shaderPass();
                // A null shader pass means the renderer takes no shader, and loading is skipped.
                if (pass != null) {
                    String shader = activity.preferences.getString("shader", "none");
                    // The preference value serves as an asset path inside the shader package; the
                    // literal "none" turns loading off.
                    if (!"none".equals(shader)) {
                        try {
                            // If that package is not installed, NameNotFoundException is logged
                            // and setup continues without a shader.
                            AssetManager assets = activity.createPackageContext("com.zalvevik.shaderpack", 0).getAssets();
                            try {
                                InputStream stream = assets.open(shader);
                                try {
                                    org.w3c.dom.Document document = DocumentBuilderFactory
                                            .newInstance()
                                            .newDocumentBuilder()
                                            .parse(stream);
                                    pass.loadPass(rendererContext, document.getDocumentElement(), assets);
                                } finally {
                                    // The stream closes even when parsing or loadPass throws; such
                                    // failures are logged and the unshaded context is still
                                    // published.
                                    stream.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Published only after shader loading, so the thread never gets a context that is
                // still being configured.
                renderThread.renderContext = rendererContext;
                renderThread.surfaceHandler = holder;
                return;
            }
        }
    }
}
