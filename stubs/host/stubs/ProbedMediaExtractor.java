/*
 * Stand-in for the device's media track reader, which Robolectric leaves empty: reads each track
 * of a file with this machine's ffprobe (Debian's ffmpeg), giving its MIME type, duration, frame
 * rate, colour transfer and range, H.264 profile and the time of its first sample. Registered in
 * robolectric.properties; used by the tests and the starter only.
 */
package stubs;

import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

/**
 * Gives each track a MediaFormat built from ffprobe's report. The format holds only the MIME type,
 * duration, frame rate, colour transfer and range, and H.264 profile, so it lacks keys the real
 * extractor reports, such as width, height or sample rate. A codec outside MIMES gets
 * "<codec_type>/<codec_name>" instead of Android's MIME name. No sample data is read:
 * getSampleTrackIndex and getSampleTime look only at each selected track's first-sample time, so
 * they do not step forward as they do after advance() on a device.
 */
@Implements(MediaExtractor.class)
public class ProbedMediaExtractor extends ShadowMediaExtractor {

    private static final Map<String, String> MIMES = Map.of(
        "h264", MediaFormat.MIMETYPE_VIDEO_AVC, "hevc", MediaFormat.MIMETYPE_VIDEO_HEVC, "aac", MediaFormat.MIMETYPE_AUDIO_AAC);

    private static final Map<String, Integer> AVC_PROFILES = Map.of(
        "Constrained Baseline", CodecProfileLevel.AVCProfileConstrainedBaseline, "Baseline", CodecProfileLevel.AVCProfileBaseline,
        "Main", CodecProfileLevel.AVCProfileMain, "Extended", CodecProfileLevel.AVCProfileExtended,
        "High", CodecProfileLevel.AVCProfileHigh, "High 10", CodecProfileLevel.AVCProfileHigh10,
        "High 4:2:2", CodecProfileLevel.AVCProfileHigh422, "High 4:4:4 Predictive", CodecProfileLevel.AVCProfileHigh444);

    private final List<MediaFormat> formats = new ArrayList<>();

    /** Each track's first sample time in microseconds; null for a track without samples. */
    private final List<Long> firstSamples = new ArrayList<>();

    private final BitSet selected = new BitSet();

    @Implementation
    @Override
    protected void setDataSource(final String path) {

        JSONArray streams = ProbedMediaMetadataRetriever.probe(path,
            "stream=codec_type,codec_name,profile,avg_frame_rate,duration,start_time,nb_frames,color_transfer,color_range")
            .optJSONArray("streams");
        for (int i = 0; streams != null && i < streams.length(); i++) {
            JSONObject stream = streams.optJSONObject(i);
            String codec = stream.optString("codec_name");
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, MIMES.getOrDefault(codec, stream.optString("codec_type") + "/" + codec));
            if (stream.has("duration")) {
                format.setLong(MediaFormat.KEY_DURATION, Math.round(stream.optDouble("duration") * 1_000_000));
            }
            String[] rate = stream.optString("avg_frame_rate", "0/0").split("/");
            double fps = rate.length == 2 && !rate[1].equals("0") ? Double.parseDouble(rate[0]) / Double.parseDouble(rate[1]) : 0;
            if (fps > 0 && fps == Math.rint(fps)) {
                format.setInteger(MediaFormat.KEY_FRAME_RATE, (int) fps);
            } else if (fps > 0) {
                format.setFloat(MediaFormat.KEY_FRAME_RATE, (float) fps);
            }
            switch (stream.optString("color_transfer")) {
                case "smpte2084" -> format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_ST2084);
                case "arib-std-b67" -> format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_HLG);
                case "bt709", "smpte170m", "bt470bg" -> format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO);
                default -> { }
            }
            switch (stream.optString("color_range")) {
                case "pc" -> format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_FULL);
                case "tv" -> format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
                default -> { }
            }
            if (codec.equals("h264") && AVC_PROFILES.containsKey(stream.optString("profile"))) {
                format.setInteger(MediaFormat.KEY_PROFILE, AVC_PROFILES.get(stream.optString("profile")));
            }
            formats.add(format);
            boolean samples = stream.has("start_time") && stream.optLong("nb_frames", 1) > 0;
            firstSamples.add(samples ? Math.round(stream.optDouble("start_time") * 1_000_000) : null);
        }

    }

    @Implementation
    @Override
    protected int getTrackCount() {

        return formats.size();

    }

    @Implementation
    @Override
    protected MediaFormat getTrackFormat(final int index) {

        return formats.get(index);

    }

    @Implementation
    @Override
    protected void selectTrack(final int index) {

        selected.set(index);

    }

    @Implementation
    @Override
    protected void unselectTrack(final int index) {

        selected.clear(index);

    }

    /** The selected track whose first sample comes first, or -1 when none has a sample. */
    @Implementation
    @Override
    protected int getSampleTrackIndex() {

        int next = -1;
        for (int index = selected.nextSetBit(0); index >= 0; index = selected.nextSetBit(index + 1)) {
            if (firstSamples.get(index) != null && (next < 0 || firstSamples.get(index) < firstSamples.get(next))) {
                next = index;
            }
        }
        return next;

    }

    @Implementation
    protected long getSampleTime() {

        int track = getSampleTrackIndex();
        return track < 0 ? -1 : firstSamples.get(track);

    }

}
