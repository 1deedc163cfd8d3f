/*
 * Robolectric tests of ToneSynth's effects. They swap the private track field for an AudioTrack
 * subclass whose short-array write copies each block into a queue. record runs after init, so the
 * recorder is the track the synth uses. Tests wait on the queue with a timeout instead of reading
 * it at once. MainActivityTest reuses record and next for the synth inside the activity.
 */
package com.dallanix.helldefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToneSynthTest {

  private ToneSynth synth;
  private BlockingQueue<short[]> written;

  /** Puts a track in the synth that keeps every block of samples written to it. */
  static BlockingQueue<short[]> record(ToneSynth synth) throws Exception {
    // A blocking queue, so a block written on another thread can be polled here.
    BlockingQueue<short[]> written = new LinkedBlockingQueue<>();
    // A 44100 Hz, 16-bit mono stream track. Only its write method matters to the tests.
    AudioTrack track = new AudioTrack(new AudioAttributes.Builder().build(),
        new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(44100)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
        4096, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE) {
      @Override public int write(short[] data, int offset, int size) {
        // Copies the range because the caller may reuse its array.
        written.add(java.util.Arrays.copyOfRange(data, offset, offset + size));
        // Reports every sample as written.
        return size;
      }
    };
    Field f = ToneSynth.class.getDeclaredField("track");
    f.setAccessible(true);
    f.set(synth, track);
    return written;
  }

  static short[] next(BlockingQueue<short[]> written) throws InterruptedException {
    // Waits up to 2 seconds and gives null if nothing arrives.
    return written.poll(2, TimeUnit.SECONDS);
  }

  @Before
  public void start() throws Exception {
    synth = new ToneSynth();
    synth.init();
    written = record(synth);
  }

  /**
   * Returns the length of the first block only, so each effect is expected to arrive as one block.
   */
  private int length(Runnable effect) throws InterruptedException {
    effect.run();
    return next(written).length;
  }

  @Test
  public void eachEffectWritesItsWholeTone() throws Exception {
    assertEquals(1411, length(synth::shoot));
    assertEquals(1985, length(synth::hit));
    // Multi-part effects write their segments as one block, so the length is the sum of the parts.
    // Win and rebirth have the same length.
    assertEquals(3087 + 4410 + 5292, length(synth::merge));
    assertEquals(24255, length(synth::boss));
    assertEquals(3 * 4410 + 3 * 14994, length(synth::win));
    assertEquals(3 * 4410 + 3 * 14994, length(synth::rebirth));
    assertEquals(573, length(synth::tap));
    assertEquals(3969 + 6174, length(synth::fail));
    assertEquals(1544 + 2205, length(synth::coin));
    assertEquals(3749, length(synth::zap));
    assertEquals(18522, length(synth::fever));
  }

  @Test
  public void tonesRiseFromSilenceStayBelowFullScaleAndFadeOut() throws Exception {
    synth.tap();
    short[] tap = next(written);
    int peak = 0;
    for (short s : tap) peak = Math.max(peak, Math.abs(s));
    // The tone starts at 0, peaks between 2000 and the gain bound, and ends under 100, so it
    // starts and stops without a click.
    assertEquals(0, tap[0]);
    // Gain 0.22 at volume 0.6 with the 0.18 harmonic bounds the tap at about 5100 of 32767.
    assertTrue("peak " + peak, peak > 2000 && peak < 0.22 * 0.6 * 1.18 * 32767);
    assertTrue(Math.abs(tap[tap.length - 1]) < 100);
    synth.hit();
    short[] first = next(written);
    synth.hit();
    // Two hits give identical samples, so the effect is deterministic.
    assertEquals(java.util.Arrays.toString(first), java.util.Arrays.toString(next(written)));
  }

  @Test
  public void soundsAreDroppedWhenOffTooSoonOrReleased() throws Exception {
    // Two shoots in a row; the first block is 1411 samples long.
    synth.shoot();
    synth.shoot();
    assertEquals(1411, next(written).length);
    synth.setEnabled(false);
    synth.coin();
    // While disabled, coin writes nothing within 300 ms. After release, re-enabling still writes
    // nothing.
    assertNull(written.poll(300, TimeUnit.MILLISECONDS));
    synth.setEnabled(true);
    synth.release();
    synth.coin();
    assertNull(written.poll(300, TimeUnit.MILLISECONDS));
  }
}
