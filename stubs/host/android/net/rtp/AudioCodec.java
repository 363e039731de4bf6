// Stands in for android.net.rtp.AudioCodec (platform voip library), which android-all lacks.
package android.net.rtp;

/**
 * An RTP audio codec: payload type, SDP rtpmap and fmtp.
 */
public class AudioCodec {
    public static final AudioCodec PCMU = new AudioCodec(0, "PCMU/8000", null);
    public static final AudioCodec PCMA = new AudioCodec(8, "PCMA/8000", null);
    public static final AudioCodec GSM = new AudioCodec(3, "GSM/8000", null);
    public static final AudioCodec GSM_EFR = new AudioCodec(96, "GSM-EFR/8000", null);
    public static final AudioCodec AMR = new AudioCodec(97, "AMR/8000", null);

    public final int type;
    public final String rtpmap;
    public final String fmtp;

    private AudioCodec(int type, String rtpmap, String fmtp) {
        this.type = type;
        this.rtpmap = rtpmap;
        this.fmtp = fmtp;
    }
}
