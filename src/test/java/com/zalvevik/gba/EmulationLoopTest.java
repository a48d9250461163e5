/*
 * Runs the emulation loop on its own thread for a few frames. It uses an AudioTrack subclass that
 * counts written samples and a renderer with no surface. It checks the audio output, the trackball
 * drain and the order of pause listener calls. It checks that posted work runs on another thread
 * and that a renderer without a ready surface can still go through a frame. HostBitmap is
 * installed as a shadow for the whole class.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostBitmap.class)
public class EmulationLoopTest {
  /**
   * Records start and stop events in order, tagged with the listener's name, so a swap of
   * listeners can be traced.
   */
  private static PauseListener recorder(String name, List<String> events) {
    return new PauseListener() {
      @Override public void onStart() { events.add(name + " start"); }
      @Override public void onStop() { events.add(name + " stop"); }
    };
  }

  @Test
  public void sessionRunsTheActiveConsoleWithAudioTrackballAndPauseListeners() throws Exception {
    TestStorage.reset();
    Link link = new Link();
    link.activeConsole = TestRoms.open(link, TestRoms.rom("AXVE"), "Loop.gba");
    link.activeConsole.enableSound(true);
    int[] written = new int[1];
    EmulationLoop loop = new EmulationLoop(link);
    loop.setAudioTrack(new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
        AudioFormat.ENCODING_PCM_16BIT, 8192, AudioTrack.MODE_STREAM) {
      @Override
      public int write(short[] audio, int offset, int size) {
        // Counts samples instead of playing them, so the test can see that the loop wrote audio.
        written[0] += size;
        return size;
      }
    });
    Renderer renderer = new SurfaceRenderer(null);
    // resume returns before frames are drawn, so the latch waits for three of them.
    CountDownLatch frames = new CountDownLatch(3);
    loop.attachRenderer(renderer, frames::countDown, false);
    loop.updateLayer(renderer, new Rect(0, 0, 240, 160));
    List<String> events = new ArrayList<>();
    loop.setPauseListener(recorder("a", events));
    // A trackball value set before running; it must have dropped below 1000 by the time the loop
    // pauses.
    loop.trackballX = 1000;

    loop.resume();
    assertTrue(frames.await(5, TimeUnit.SECONDS));
    CountDownLatch frameStarts = new CountDownLatch(2);
    loop.setFrameStartListener(frameStarts::countDown);               // an addon attached while running
    assertTrue(frameStarts.await(5, TimeUnit.SECONDS));
    // Swapping listeners while running stops a and starts b; the pause then stops b, giving the
    // four events in that order.
    loop.setPauseListener(recorder("b", events));
    loop.pause();
    assertEquals(List.of("a start", "a stop", "b start", "b stop"), events);
    assertTrue(written[0] > 0);
    assertTrue(loop.trackballX < 1000);
    // The stand-in's state keeps the keys of the last frame at offset 53: Right is held.
    assertEquals(0x10, link.activeConsole.saveStateToMemory()[53] & 0xF0);
    Thread[] ranOn = new Thread[1];
    // ranOn is read right after the call, so the task must have run before runOnEmulationThread
    // returned.
    loop.runOnEmulationThread(() -> ranOn[0] = Thread.currentThread());
    assertNotSame(Thread.currentThread(), ranOn[0]);
    // A surface that is not ready gives no canvas to draw on: the frame is dropped.
    Renderer notReady = new SurfaceRenderer(new SurfaceView(RuntimeEnvironment.getApplication()).getHolder());
    notReady.beginFrame(true);
    loop.drawFrame(notReady);
    notReady.present();
    loop.stop();
  }
}
