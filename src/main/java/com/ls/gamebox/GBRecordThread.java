package com.ls.gamebox;

import android.media.AudioRecord;
import android.media.MediaRecorder;

public class GBRecordThread extends Thread {

    private int mBufferLen;
    private AudioRecord mAudioRecord;
    private boolean mIsRun = true;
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
            // mIsRun is neither volatile nor synchronized, so stopRecord may not be seen by this
            // thread right away.
            while (mIsRun) {
                int len = mAudioRecord.read(buffer, 0, mBufferLen);
                // Only ERROR_INVALID_OPERATION is skipped; any other negative error code would
                // make new byte[len] throw.
                if (len != AudioRecord.ERROR_INVALID_OPERATION) {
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
            // recorder is neither stopped nor released.
            GBSpeaker.onMicClose();
            mAudioRecord.stop();
            mAudioRecord.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void stopRecord() {
        mIsRun = false;
    }
}
