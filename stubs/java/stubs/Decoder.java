// Stands in for the TV's MP3 decoder, which Robolectric's device lacks: an "audio/mpeg" MediaCodec
// that turns each MPEG-1 Layer III frame into 1152 silent samples of 16-bit PCM, so that ExoPlayer
// plays the stand-in media and lists its audio track. Its output must be whole PCM frames: ExoPlayer's
// audio sink reads it as 16-bit samples (Robolectric's asynchronous codec reports the configured
// format, without a PCM encoding), and a 417-byte MP3 frame passed through made it underflow.
package stubs;

import android.media.AudioFormat;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import java.nio.ByteBuffer;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

final class Decoder implements ShadowMediaCodec.CodecConfig.Codec {
    static final String NAME = "c2.android.mp3.decoder";
    private int channels = 2;

    /** Adds the decoder to the device's codec list; Robolectric clears it after each test. */
    static void install() {
        MediaFormat mp3 = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2);
        ShadowMediaCodec.addDecoder(NAME, new ShadowMediaCodec.CodecConfig(8192, 1152 * 2 * 2, new Decoder()));
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsSoftwareOnly(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build()).build());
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
