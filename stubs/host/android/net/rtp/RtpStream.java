// Stands in for android.net.rtp.RtpStream (platform voip library), which android-all lacks.
package android.net.rtp;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * An RTP stream on a local UDP port. The port is a real bound socket until release(); no media
 * is sent.
 */
public class RtpStream {
    public static final int MODE_NORMAL = 0;
    public static final int MODE_SEND_ONLY = 1;
    public static final int MODE_RECEIVE_ONLY = 2;

    private final DatagramSocket mSocket;
    private InetAddress mRemoteAddress;
    private int mRemotePort = -1;
    private int mMode = MODE_NORMAL;

    RtpStream(InetAddress address) throws SocketException {
        mSocket = new DatagramSocket(new InetSocketAddress(address, 0));
    }

    public int getLocalPort() {
        return mSocket.getLocalPort();
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void associate(InetAddress address, int port) {
        mRemoteAddress = address;
        mRemotePort = port;
    }

    /** Closes the local port; the stream is not used after this. */
    public void release() {
        mSocket.close();
    }

    @Override
    public String toString() {
        return "RtpStream{local=" + mSocket.getLocalSocketAddress() + ", remote=" + mRemoteAddress
                + ":" + mRemotePort + ", mode=" + mMode + "}";
    }
}
