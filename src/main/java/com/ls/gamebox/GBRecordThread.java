package com.ls.gamebox;

import android.media.AudioRecord;
import android.media.MediaRecorder;

public class GBRecordThread extends Thread {

    private int mBufferLen;
    private AudioRecord mAudioRecord;
    private volatile boolean mIsRun = true;
    /**
     * The argument order differs from getMinBufferSize, which takes channel before format.
     */
    public GBRecordThread( int sampleRate, int format, int channel) {
        mBufferLen = AudioRecord.getMinBufferSize(sampleRate, channel, format);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channel, format, mBufferLen);
    }

    public void run() {
        try {
            mAudioRecord.startRecording();
            GBSpeaker.onMicOpen();
            final byte[] buffer = new byte[mBufferLen];
            // mIsRun is volatile, so stopRecord is seen by this thread at the next read.
            while (mIsRun) {
                int len = mAudioRecord.read(buffer, 0, mBufferLen);
                // Negative error codes are skipped.
                if (len >= 0) {
                    // A fresh copy sized to the bytes actually read is handed to native code, so
                    // the reused buffer can be overwritten safely.
                    byte[] data = new byte[len];
                    for (int i=0; i<len; ++i) {
                        data[i] = buffer[i];
                    }
                    GBSpeaker.onMicData(data);
                }
            }
            // Runs only when the loop exits normally; if an IllegalStateException is thrown, the
            // recorder is released in the catch block.
            GBSpeaker.onMicClose();
            mAudioRecord.stop();
            mAudioRecord.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mAudioRecord.release();
        }
    }

    public void stopRecord() {
        mIsRun = false;
    }
}
