/*
 * Stand-in for the device's microphone under Robolectric (a device is not rebuilt). An AudioRecord
 * starts only while the app holds RECORD_AUDIO, as on a device, and each read waits 10 ms and
 * fills the buffer with silence, or answers with the error code that a test sets in failingRead.
 */
package com.pridavik.device;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Arrays;

@Implements(AudioRecord.class)
public class ShadowMicrophone {
    public static int failingRead;

    @Resetter
    public static void reset() {
        failingRead = 0;
    }

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        // 20 ms of audio
        return sampleRate / 50 * channelCount * (audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        return RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED ? AudioRecord.SUCCESS : AudioRecord.ERROR;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        // isBlocking is ignored: every read waits 10 ms, where Android's non-blocking read returns
        // at once.
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            return 0;
        }
        if (failingRead != 0) {
            return failingRead;
        }
        Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
        return sizeInBytes;
    }
}
