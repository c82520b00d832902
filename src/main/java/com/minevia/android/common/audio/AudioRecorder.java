/*
 * Records microphone audio to a 3GPP file with the AMR narrowband encoder, at the path given to
 * the constructor. start first checks that external storage is mounted and that the parent
 * directory exists or can be made, and returns quietly if either check fails. stop ends the
 * recording and always releases the MediaRecorder, so another recording needs a new instance.
 */
package com.minevia.android.common.audio;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {

    private final MediaRecorder recorder = new MediaRecorder();
    private final String outputPath;

    /**
     * 8000 Hz is the rate that AMR narrowband encodes at.
     */
    private static int sampleRate = 8000;

    public AudioRecorder(String path) {
        outputPath = path;
    }

    public void start() {
        String state = android.os.Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return;
        }
        File directory = new File(outputPath).getParentFile();
        if (!directory.exists() && !directory.mkdirs()) {
            return;
        }
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioSamplingRate(sampleRate);
            recorder.setOutputFile(outputPath);
            recorder.prepare();
            recorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void stop() {
        try {
            recorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            recorder.release();
        }
    }

    public double getAmplitude() {
        // getMaxAmplitude reports the largest absolute amplitude since the previous call, so
        // polling this gives the peak for each interval.
        return recorder != null ? recorder.getMaxAmplitude() : 0;
    }
}
