/*
 * Generates each effect once as a 16-bit mono sample array in init, then streams the arrays to one
 * AudioTrack. Every effect method calls play, which drops the sound when it is disabled, not ready
 * or too many writes are queued. Otherwise play hands the array to a single worker thread that
 * writes it to the track. init must succeed before any sound plays. release stops the worker and
 * frees the track, and no new worker is ever created afterward. The shoot effect also has a 25 ms
 * rate limit.
 */
package com.dallanix.helldefense;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 디펜스 효과음 합성기. 에셋 파일 없이 PCM 16-bit 사인/노이즈로 만든다
 * (shoot/hit/merge/boss/win/rebirth/tap/fail/coin/zap/fever).
 *
 * <p>재생은 단일 소비자 executor에서 하고, 펜딩이 3개를 넘으면 새 소리는 버린다(잼 방지).
 * setEnabled(false)면 아무것도 쓰지 않는다(침묵).
 */
public final class ToneSynth {

    /**
     * Used by both the track and every synthesis loop, so a duration in seconds times RATE gives
     * the sample count; 0.032 s gives 1411 samples.
     */
    private static final int RATE = 44100;
    private static final double VOLUME = 0.6;          // 전체 음량(클리핑 회피 헤드룸)

    /**
     * With one thread, writes happen in submission order. A blocking write on the streaming track
     * paces the queue to playback speed.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Counts writes that were submitted but have not finished. play compares it to 3 and
     * decrements it after each write or after a failed submission.
     */
    private final AtomicInteger pending = new AtomicInteger();
    private final AtomicLong lastShoot = new AtomicLong();
    /**
     * Volatile because callers on any thread and the worker read these flags without locking.
     */
    private volatile boolean enabled = true;
    private volatile boolean ready;
    /**
     * Assigned only inside the synchronized init and release, and read by the worker thread.
     */
    private AudioTrack track;

    private short[] shootTone, hitTone, mergeTone, bossTone, winTone, rebirthTone,
            tapTone, failTone, coinTone, zapTone, feverTone;

    public synchronized void init(){
        // Returns early once ready. If building the track failed, a later call regenerates the
        // tones and tries again.
        if(ready) return;
        shootTone = tone(1180, 0.032, 0.34, 120);
        hitTone = noiseHit(0.045, 0.42);
        mergeTone = mergeArpeggio();
        bossTone = bossRumble();
        winTone = fanfare(523.25, 659.25, 783.99, 1046.50);
        rebirthTone = fanfare(392.00, 523.25, 659.25, 783.99);
        tapTone = tone(700, 0.013, 0.22, 150);
        failTone = join(tone(320, 0.09, 0.42, 26), tone(210, 0.14, 0.38, 18));
        coinTone = join(tone(1320, 0.035, 0.26, 90), tone(1760, 0.050, 0.22, 80));
        zapTone = zapSound();
        feverTone = feverRise();

        int min = 0;
        try{ min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT); }
        catch(Exception ignore){}
        // Twice the platform minimum, limited to 2048..8192 bytes: a minimum of 3528 gives 7056,
        // 5000 gives 8192, and an unknown minimum gives 4096.
        int buf = Math.max(2048, Math.min(8192, (min > 0 ? min : 2048) * 2));
        try{
            AudioTrack t = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(buf)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            // A track that did not initialize is freed and ready stays false, so every later play
            // call returns at once.
            if(t.getState() != AudioTrack.STATE_INITIALIZED){ t.release(); return; }
            // Started before any data arrives, so in stream mode each later write plays as soon as
            // it is queued.
            t.play();
            track = t;
            ready = true;
        }catch(Exception e){
            ready = false;
        }
    }

    /** 효과음 켜기/끄기. */
    public void setEnabled(boolean on){ enabled = on; }
    public boolean isEnabled(){ return enabled; }

    public synchronized void release(){
        // Cleared first so that new play calls stop submitting before the track is torn down.
        ready = false;
        try{ worker.shutdownNow(); }catch(Exception ignore){}
        if(track != null){
            try{ track.pause(); track.flush(); track.release(); }catch(Exception ignore){}
            track = null;
        }
    }

    public void shoot(){
        long t = System.currentTimeMillis();
        long last = lastShoot.get();
        // Calls within 25 ms of the last accepted shot are dropped silently.
        if(t - last < 25) return;          // 25ms 디바운스
        lastShoot.set(t);
        play(shootTone);
    }
    public void hit(){ play(hitTone); }
    public void merge(){ play(mergeTone); }
    public void boss(){ play(bossTone); }
    public void win(){ play(winTone); }
    public void rebirth(){ play(rebirthTone); }
    public void tap(){ play(tapTone); }
    public void fail(){ play(failTone); }
    public void coin(){ play(coinTone); }
    public void zap(){ play(zapTone); }
    public void fever(){ play(feverTone); }

    private void play(short[] wave){
        if(!enabled || !ready || wave == null || wave.length == 0) return;
        // The check and the increment are separate steps, so a few writes can still be queued.
        if(pending.get() > 3) return;      // 펜딩 제한(잼 방지)
        pending.incrementAndGet();
        try{
            worker.execute(() -> {
                try{
                    // Read once into a local so that release clearing the field cannot cause a
                    // null value between the check and the write.
                    AudioTrack t = track;
                    if(t != null) t.write(wave, 0, wave.length);
                }
                catch(Exception ignore){}
                finally{ pending.decrementAndGet(); }
            });
        }catch(Exception e){
            // Reached when execute rejects the task, for example after release, and it undoes the
            // increment.
            pending.decrementAndGet();
        }
    }

    // ===== 합성기 =====

    /** 지수 감쇠 사인(기본음 + 0.18배 2배음) + 3ms 어택/약 6ms 끝 페이드. */
    private static short[] tone(double hz, double sec, double gain, double decay){
        // tapTone lasts 0.013 s, which is 573 samples, and its attack ramp is 132 samples.
        int n = (int) Math.max(1, Math.round(sec * RATE));
        short[] out = new short[n];
        int attack = Math.max(1, (int)(RATE * 0.003));
        for(int i = 0; i < n; i++){
            double t = (double) i / RATE;
            double env = Math.exp(-decay * t);
            double atk = Math.min(1, (double) i / attack);
            // Linear ramp to zero over the last 265.6 samples, ending each tone without a click.
            double fade = Math.min(1, (n - i) / 265.6);
            double s = Math.sin(2 * Math.PI * hz * t) * env * atk * fade;
            s += Math.sin(2 * Math.PI * hz * 2 * t) * 0.18 * env * atk * fade;
            // The harmonic lifts the peak to about 1.18. With shootTone's gain of 0.34 that gives
            // about 1.18 × 0.204 × 32767 ≈ 7888, well below full scale.
            out[i] = clamp(s * gain * VOLUME * 32767);
        }
        return out;
    }

    /** 노이즈 + 저역 감쇠 사인 = 피탄 임팩트. */
    private static short[] noiseHit(double sec, double gain){
        int n = (int) Math.max(1, Math.round(sec * RATE));
        short[] out = new short[n];
        // A fixed seed makes the noise the same on every init.
        Random r = new Random(20261210L);
        for(int i = 0; i < n; i++){
            double t = (double) i / RATE;
            double env = Math.exp(-55 * t);
            double s = (r.nextDouble() * 2 - 1) * 0.6 + Math.sin(2 * Math.PI * 220 * t) * 0.4 * Math.exp(-30 * t);
            out[i] = clamp(s * env * gain * VOLUME * 32767);
        }
        return out;
    }

    private static short[] mergeArpeggio(){
        return join(tone(659.25, 0.070, 0.34, 24),
                    tone(987.77, 0.100, 0.36, 18),
                    tone(1318.5, 0.120, 0.30, 14));
    }

    private static short[] bossRumble(){
        double sec = 0.55;
        // Truncation gives 24255 samples.
        int n = (int)(RATE * sec);
        short[] out = new short[n];
        Random r = new Random(777L);
        double lp = 0;
        for(int i = 0; i < n; i++){
            double t = (double) i / RATE;
            // Linear rise over 882 samples (20 ms), multiplied by a slow exponential decay.
            double env = Math.min(1, (double) i / (RATE * 0.02)) * Math.exp(-1.8 * t);
            double nz = r.nextDouble() * 2 - 1;
            // One-pole low-pass: each sample keeps 93% of the previous value, which removes most
            // high-frequency noise.
            lp = lp * 0.93 + nz * 0.07;                       // 저역통과 노이즈
            // The frequency wobbles between 46 and 70 Hz three times per second.
            double fm = Math.sin(2 * Math.PI * (58 + 12 * Math.sin(2 * Math.PI * 3 * t)) * t);
            double s = fm * 0.75 + lp * 0.5;
            out[i] = clamp(s * env * 0.5 * VOLUME * 32767);
        }
        return out;
    }

    /** 4음 팡파르(승리/환생). */
    private static short[] fanfare(double h1, double h2, double h3, double h4){
        // The notes play one after another, not as a chord: three 0.1 s notes, then h4, h3 and h2
        // at 0.34 s each, about 1.32 s in total.
        return join(tone(h1, 0.10, 0.46, 13),
                    tone(h2, 0.10, 0.48, 13),
                    tone(h3, 0.10, 0.50, 13),
                    join(tone(h4, 0.34, 0.32, 6),
                         tone(h3, 0.34, 0.24, 7),
                         tone(h2, 0.34, 0.20, 7)));
    }

    /** 번개음: 2.6kHz→1.1kHz 하강 사인 + 노이즈 스파크. */
    private static short[] zapSound(){
        double sec = 0.085;
        int n = (int) Math.max(1, Math.round(RATE * sec));
        short[] out = new short[n];
        Random r = new Random(4242L);
        double phase = 0;
        for(int i = 0; i < n; i++){
            double t = (double) i / RATE;
            double env = Math.exp(-38 * t);
            double f = 2600 - (1500 * (t / sec));
            // Accumulating phase from the current frequency gives a smooth linear drop from 2600
            // Hz to 1100 Hz.
            phase += 2 * Math.PI * f / RATE;
            double tri = Math.sin(phase);
            double nz = r.nextDouble() * 2 - 1;
            double s = tri * 0.55 + nz * 0.45;
            out[i] = clamp(s * env * 0.5 * VOLUME * 32767);
        }
        return out;
    }

    /** 피버 상승음: 300→1200Hz 스윕. */
    private static short[] feverRise(){
        double sec = 0.42;
        int n = (int)(RATE * sec);
        short[] out = new short[n];
        double phase = 0;
        for(int i = 0; i < n; i++){
            double t = (double) i / RATE;
            double f = 300 + 900 * (t / sec);
            // The same phase accumulation as in zapSound, rising linearly from 300 Hz to 1200 Hz
            // over 0.42 s.
            phase += 2 * Math.PI * f / RATE;
            double env = Math.min(1, (double) i / (RATE * 0.02)) * Math.exp(-2.2 * t);
            double s = Math.sin(phase) * 0.6 + Math.sin(phase * 2) * 0.20;
            out[i] = clamp(s * env * 0.55 * VOLUME * 32767);
        }
        return out;
    }

    /**
     * Concatenates the parts in argument order, and the output length is the sum of theirs.
     */
    private static short[] join(short[]... parts){
        int total = 0;
        for(short[] p : parts) total += p.length;
        short[] out = new short[total];
        int o = 0;
        for(short[] p : parts){ System.arraycopy(p, 0, out, o, p.length); o += p.length; }
        return out;
    }

    /**
     * Saturates instead of wrapping, so 40000 becomes 32767 where a plain cast would wrap to a
     * negative value.
     */
    private static short clamp(double v){
        if(v > Short.MAX_VALUE) return Short.MAX_VALUE;
        if(v < Short.MIN_VALUE) return Short.MIN_VALUE;
        return (short) Math.round(v);
    }
}
