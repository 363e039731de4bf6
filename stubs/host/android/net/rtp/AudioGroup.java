// Stands in for android.net.rtp.AudioGroup (platform voip library), which android-all lacks.
package android.net.rtp;

/**
 * The hub that joined AudioStreams belong to. Only its mode is kept.
 */
public class AudioGroup {
    public static final int MODE_ON_HOLD = 0;
    public static final int MODE_MUTED = 1;
    public static final int MODE_NORMAL = 2;
    public static final int MODE_ECHO_SUPPRESSION = 3;

    private int mMode = MODE_ON_HOLD;

    public AudioGroup() {
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    @Override
    public String toString() {
        return "AudioGroup{mode=" + mMode + "}";
    }
}
