/*
 * Checks that the "controlsTransparency" preference changes the alpha of the keypad sheet the
 * TouchOverlay uploads. A renderer proxy catches the uploaded bitmap, and one pixel of its A cell
 * is read: value 0 leaves it opaque (255) and 10 gives 55.
 */
package com.zalvevik.gba.input.touch;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;

import com.zalvevik.gba.Renderer;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Real pixels need the native graphics; this class loads no native core (one class loader only). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeypadTextureTest {
    /** A renderer that hands the uploaded bitmap to the sink and gives out placeholder handles. */
    static Renderer renderer(Bitmap[] sink) {
        // Every call returns null, except a method whose return type is an interface, which gets a
        // fresh proxy of that type so the overlay can hold the handle; uploadBitmap also stores
        // its bitmap in sink[0] when a sink is given.
        return (Renderer) Proxy.newProxyInstance(Renderer.class.getClassLoader(),
                new Class<?>[]{Renderer.class}, (p, m, args) -> {
                    if (sink != null && m.getName().equals("uploadBitmap")) sink[0] = (Bitmap) args[0];
                    Class<?> type = m.getReturnType();
                    return type.isInterface() ? Proxy.newProxyInstance(type.getClassLoader(),
                            new Class<?>[]{type}, (q, n, a) -> null) : null;
                });
    }

    private static int alphaOfA(int transparency) {
        // commit() writes at once, so the overlay built next sees the value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("controlsTransparency", transparency).commit();
        Bitmap[] uploaded = new Bitmap[1];
        // Only the a region is laid out; updateRegions builds the sheet and uploads it through the
        // renderer.
        new TouchOverlay(new View(RuntimeEnvironment.getApplication())).updateRegions(
                renderer(uploaded), Collections.singletonMap("a", new Rect(0, 0, 48, 48)));
        return Color.alpha(uploaded[0].getPixel(232, 24));           // the A cell of the sheet
    }

    @Test
    public void transparencyPreferenceFadesTheKeypadSheet() {
        assertEquals(255, alphaOfA(0));
        assertEquals(55, alphaOfA(10));
    }
}
