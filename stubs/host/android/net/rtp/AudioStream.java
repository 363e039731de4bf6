// Stands in for android.net.rtp.AudioStream (platform voip library), which android-all lacks.
package android.net.rtp;

import android.util.Log;

import java.net.InetAddress;
import java.net.SocketException;

/**
 * An audio RTP stream with its codec and the group it has joined. The device's audio path is not
 * rebuilt: joining and leaving are only logged.
 */
public class AudioStream extends RtpStream {
    private AudioCodec mCodec;
    private AudioGroup mGroup;

    public AudioStream(InetAddress address) throws SocketException {
        super(address);
    }

    public void setCodec(AudioCodec codec) {
        mCodec = codec;
    }

    /** Leaves the current group, if any, and joins the given one; null only leaves. */
    public void join(AudioGroup group) {
        if (mGroup == group) {
            return;
        }
        mGroup = group;
        Log.i("RTP", (group != null ? "join " : "leave ") + this + " codec="
                + (mCodec != null ? mCodec.rtpmap : null) + (group != null ? " " + group : ""));
    }
}
