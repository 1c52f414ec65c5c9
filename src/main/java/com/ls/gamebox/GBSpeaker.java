/*
 * Controls microphone capture for native code. open maps the requested format, refuses a second
 * open and tests recording with a throwaway recorder, then starts a GBRecordThread that feeds
 * onMicOpen, onMicData and onMicClose. close only tells that thread to stop. init must run first,
 * because playVoice and the permission dialog use the stored activity and resource ids.
 */
package com.ls.gamebox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.IOException;

public class GBSpeaker {

    /**
     * Set only after the permission probe succeeds, and cleared by close at once, without waiting
     * for the recording thread to finish.
     */
    private static boolean mIsMicOpen = false;
    private static int mIconId = 0;
    private static int mTitleId = 0;

    private static GBRecordThread mRecordThread = null;
    private static GBActivity mAct;

    /**
     * iconId and titleId are used only by the permission dialog that hasPermission shows.
     */
    public static void init(GBActivity act, int iconId, int titleId) {
        mAct                = act;
        mIconId             = iconId;
        mTitleId            = titleId;
    }

    /**
     * Any sampleBits other than 16 selects 8-bit PCM, and any channelNumber other than 1 selects
     * stereo, so (44100, 16, 2) records 16-bit stereo and (8000, 8, 1) records 8-bit mono.
     */
    public static boolean open( int sampleRate, short sampleBits, short channelNumber ) {
        int format = AudioFormat.ENCODING_PCM_16BIT;
        int channel = AudioFormat.CHANNEL_IN_MONO;
        if (sampleBits != 16) {
            format = AudioFormat.ENCODING_PCM_8BIT;
        }
        if (channelNumber != 1) {
            channel = AudioFormat.CHANNEL_IN_STEREO;
        }
        // Checked before the probe, so a repeated open never creates a test recorder.
        if (mIsMicOpen) {
            return false;
        }
        if (!hasPermission(sampleRate, format, channel)) {
            return false;
        }

        mIsMicOpen = true;

        // The thread builds its own recorder; the probe's recorder has already been released by
        // this point.
        mRecordThread = new GBRecordThread(sampleRate, format, channel);
        mRecordThread.start();

        return true;
    }

    /**
     * The loop ends after its current read returns, and onMicClose then fires from the recording
     * thread, not from this call.
     */
    public static boolean close() {
        if (!mIsMicOpen) {
            return false;
        }
        mIsMicOpen = false;
        mRecordThread.stopRecord();

        return true;
    }

    /**
     * Called from GBRecordThread on the recording thread, not on the UI or GL thread.
     */
    public static native void onMicOpen();
    public static native void onMicData(byte[] data);
    public static native void onMicClose();

    /**
     * Returns at once; prepare runs synchronously on the UI thread, so a slow data source holds
     * that thread until it finishes.
     */
    public static void playVoice(final String path) {
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                // The player is local, so it is not reachable from outside once playback has
                // started; it releases itself when playback completes.
                MediaPlayer mediaPlayer = null;
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Tests permission by starting a real recorder: if it does not reach RECORDSTATE_RECORDING, it
     * shows a dialog and returns false; otherwise it stops and releases the recorder so the
     * recording thread can take the microphone.
     */
    public static boolean hasPermission(int sampleRate, int format, int channel) {
        try {
            final int bufferLen = AudioRecord.getMinBufferSize(sampleRate, channel, format);
            final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channel, format, bufferLen);
            try {
                // A failed start is caught so that the recording-state check below decides the
                // outcome.
                audioRecord.startRecording();
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // When the check fails, the test recorder is released, and the dialog offers a way to
            // the permission settings.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.release();
                mAct.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
                    builder.setIcon(mIconId);
                    builder.setTitle(mTitleId);
                    builder.setMessage(R.string.no_record_permission);
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                    });
                    builder.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Each goto method throws when its screen is absent, so the vendor
                            // screens are tried in turn, ending at the standard app-details page.
                            try {
                                GBActivity.gotoMiuiPermission();//MIUI更改麦克风权限
                            } catch (Exception e) {
                                try {
                                    GBActivity.gotoMeizuPermission();//meizu更改麦克风权限
                                } catch (Exception ee){
                                    GBActivity.gotoAppDetailSettingIntent();//android 默认麦克风操作
                                }
                            }
                        }
                    });
                    builder.show();
                }
                });
                return false;
            }
            audioRecord.stop();
            audioRecord.release();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
