/*
 * Stand-in for the device's media metadata reader, which Robolectric leaves empty: reads a file's
 * duration, frame size, rotation, audio and colour transfer with this machine's ffprobe (Debian's
 * ffmpeg). Registered in robolectric.properties; used by the tests and the starter only.
 */
package stubs;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Answers extractMetadata from the single ffprobe run made in setDataSource, and only for
 * duration, audio presence, video width, height, rotation and colour transfer. Every other key
 * gives null, including the MIME type and bit rate that the real retriever reports. A video whose
 * transfer is neither PQ nor HLG, or has none given, is reported as SDR video.
 */
@Implements(MediaMetadataRetriever.class)
public class ProbedMediaMetadataRetriever extends ShadowMediaMetadataRetriever {

    private JSONObject probe;

    @Implementation
    @Override
    protected void setDataSource(final String path) {

        probe = probe(path, "format=duration:stream=codec_type,width,height,color_transfer:stream_side_data=rotation");

    }

    /** ffprobe's JSON of the given entries of a file; unreadable files throw IllegalArgumentException. */
    static JSONObject probe(final String path, final String entries) {

        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-of", "json", "-show_entries", entries, path).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = process.getInputStream()) {
                input.transferTo(output);
            }
            if (process.waitFor() != 0) {
                throw new IllegalArgumentException("ffprobe cannot read " + path);
            }
            return new JSONObject(output.toString(StandardCharsets.UTF_8));
        } catch (IOException | JSONException error) {
            throw new IllegalArgumentException(error);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(error);
        }

    }

    @Implementation
    @Override
    protected String extractMetadata(final int key) {

        JSONObject video = stream("video");
        switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                double seconds = probe.optJSONObject("format").optDouble("duration", 0);
                return String.valueOf(Math.round(seconds * 1000));
            case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO:
                return stream("audio") == null ? null : "yes";
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return video == null ? null : String.valueOf(video.optInt("width"));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return video == null ? null : String.valueOf(video.optInt("height"));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                JSONArray side = video == null ? null : video.optJSONArray("side_data_list");
                int rotation = side == null ? 0 : side.optJSONObject(0).optInt("rotation");
                return video == null ? null : String.valueOf(((-rotation) % 360 + 360) % 360);
            case MediaMetadataRetriever.METADATA_KEY_COLOR_TRANSFER:
                String transfer = video == null ? "" : video.optString("color_transfer");
                return video == null ? null : String.valueOf(transfer.equals("smpte2084") ? MediaFormat.COLOR_TRANSFER_ST2084
                    : transfer.equals("arib-std-b67") ? MediaFormat.COLOR_TRANSFER_HLG : MediaFormat.COLOR_TRANSFER_SDR_VIDEO);
            default:
                return null;
        }

    }

    private JSONObject stream(final String type) {

        JSONArray streams = probe.optJSONArray("streams");
        for (int i = 0; streams != null && i < streams.length(); i++) {
            if (type.equals(streams.optJSONObject(i).optString("codec_type"))) {
                return streams.optJSONObject(i);
            }
        }
        return null;

    }

}
