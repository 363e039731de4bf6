package net.valnoria.mobilecabinet.sip;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays a repeating tone on the given stream until stopTone(): the ringback on the voice-call
 * stream, a short warning beep on any other. One instance plays once.
 */
class TonePlayer extends Thread {
    private static final int VOLUME = 80;

    private final int mStreamType;
    private final Object mLock = new Object();
    private boolean mStopped;

    TonePlayer(int streamType) {
        mStreamType = streamType;
    }

    @Override
    public void run() {
        boolean ringback = mStreamType == AudioManager.STREAM_VOICE_CALL;
        // Ringback: 1 s on, 4 s off; warning: a beep every 2 s.
        int tone = ringback ? ToneGenerator.TONE_SUP_RINGTONE : ToneGenerator.TONE_PROP_BEEP2;
        int toneMs = ringback ? 1000 : 200;
        int periodMs = ringback ? 5000 : 2000;

        ToneGenerator generator;
        try {
            generator = new ToneGenerator(mStreamType, VOLUME);
        } catch (RuntimeException e) {
            // The platform refuses a generator when it has too many.
            e.printStackTrace();
            return;
        }
        synchronized (mLock) {
            while (!mStopped) {
                generator.startTone(tone, toneMs);
                try {
                    mLock.wait(periodMs);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        generator.stopTone();
        generator.release();
    }

    void stopTone() {
        synchronized (mLock) {
            mStopped = true;
            mLock.notifyAll();
        }
    }
}
