// The phone's microphone on the Robolectric host: a MediaRecorder that, when stopped, writes a
// real audio file (a 440 Hz tone, 8 kHz 8-bit mono WAV) as long as the recording lasted to the
// path the app gave it.
package com.syretro.stubs;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
    static final int RATE = 8000;
    private long startedAt;

    @Override
    @Implementation
    protected void start() {
        super.start();
        startedAt = System.nanoTime();
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        int samples = (int) ((System.nanoTime() - startedAt) / 1000000L * RATE / 1000);
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) {
            wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / RATE)));
        }
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(wav.array());
        } catch (IOException e) {
            throw new IllegalStateException("the recording could not be written", e);
        }
    }
}
