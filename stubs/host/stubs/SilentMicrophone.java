/*
 * Stand-in for the device's microphone behind MediaRecorder, which Robolectric leaves without
 * output: on stop it writes the time recorded (up to the maximum duration) as silence in the
 * format, channels, sample rate and bit rate that were set, with this machine's ffmpeg (Debian's).
 * Registered in robolectric.properties; used by the tests and the starter only.
 */
package stubs;

import android.media.MediaRecorder;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class SilentMicrophone extends ShadowMediaRecorder {

    private long started;

    @Implementation
    @Override
    protected void start() {

        super.start();
        started = System.nanoTime();

    }

    @Implementation
    @Override
    protected void stop() {

        super.stop();
        long millis = (System.nanoTime() - started) / 1_000_000;
        if (getMaxDuration() > 0) {
            millis = Math.min(millis, getMaxDuration());
        }
        int rate = getAudioSamplingRate() > 0 ? getAudioSamplingRate() : 44_100;
        String layout = getAudioChannels() == 1 ? "mono" : "stereo";
        try {
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "anullsrc=r=" + rate + ":cl=" + layout, "-t", String.valueOf(millis / 1000d), "-c:a", "aac",
                "-b:a", String.valueOf(getAudioEncodingBitRate() > 0 ? getAudioEncodingBitRate() : 64_000),
                "-f", getOutputFormat() == MediaRecorder.OutputFormat.MPEG_4 ? "mp4" : "adts", getOutputPath())
                .inheritIO().start();
            if (ffmpeg.waitFor() != 0) {
                throw new IllegalStateException("ffmpeg wrote no recording");
            }
        } catch (IOException error) {
            throw new IllegalStateException(error);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(error);
        }

    }

}
