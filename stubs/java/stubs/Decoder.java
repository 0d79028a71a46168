// Stands in for the TV's MP3 and MPEG-2 video decoders, which Robolectric's device lacks. The MP3 one
// is an "audio/mpeg" MediaCodec that turns each MPEG-1 Layer III frame into 1152 silent samples of
// 16-bit PCM, so that ExoPlayer plays the stand-in media and lists its audio track. Its output must be
// whole PCM frames: ExoPlayer's audio sink reads it as 16-bit samples (Robolectric's asynchronous
// codec reports the configured format, without a PCM encoding), and a 417-byte MP3 frame passed
// through made it underflow. The video one is a "video/mpeg2" MediaCodec that gives an output frame
// for each picture; ExoPlayer renders these to the display surface, so their buffers stay empty, as
// a real decoder's are when it has a surface.
package stubs;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import java.nio.ByteBuffer;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

final class Decoder implements ShadowMediaCodec.CodecConfig.Codec {
    static final String NAME = "c2.android.mp3.decoder", VIDEO = "c2.android.mpeg2.decoder";
    private int channels = 2;

    /** Adds the decoders to the device's codec list; Robolectric clears it after each test. */
    static void install() {
        MediaFormat mp3 = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2);
        ShadowMediaCodec.addDecoder(NAME, new ShadowMediaCodec.CodecConfig(8192, 1152 * 2 * 2, new Decoder()));
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsSoftwareOnly(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build()).build());
        // Main profile at high level, as a TV's: ExoPlayer checks the picture size against it.
        MediaCodecInfo.CodecProfileLevel main = new MediaCodecInfo.CodecProfileLevel();
        main.profile = MediaCodecInfo.CodecProfileLevel.MPEG2ProfileMain;
        main.level = MediaCodecInfo.CodecProfileLevel.MPEG2LevelHL;
        MediaFormat mpeg2 = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_MPEG2, 1920, 1080);
        ShadowMediaCodec.addDecoder(VIDEO, new ShadowMediaCodec.CodecConfig(65536, 0, (in, out) -> in.position(in.limit())));
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(VIDEO).setIsSoftwareOnly(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mpeg2)
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {main})
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
    }

    @Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_RAW);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
    }

    /** A frame in, its silence out; an empty buffer (the end of stream) gives nothing. */
    @Override public void process(ByteBuffer in, ByteBuffer out) {
        if (!in.hasRemaining()) return;
        in.position(in.limit());
        out.put(new byte[1152 * channels * 2]);
    }
}
