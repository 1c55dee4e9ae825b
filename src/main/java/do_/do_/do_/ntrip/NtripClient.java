/*
 * Holds the connection settings and retry state for an NTRIP caster session and starts an
 * NtripReader thread that does the socket work. The reader reads host, port, mountPoint, auth and
 * pendingCommands from this object, and it returns correction data or errors through listener.
 * running is shared with the reader: clearing it stops the read loop, and handleError uses it to
 * tell a deliberate close from a failure.
 */
package do_.do_.do_.ntrip;

import android.text.TextUtils;

import com.lanlanix.whand.Options;
import com.lanlanix.whand.listener.OnDataChangeListener;

import sdk.core.internal.util.DebugLog;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

public class NtripClient implements NtripTransport{

    public Socket socket;
    public boolean running;
    public int port = 8003;
    public String host = "rtk.ntrip.qxwz.com";
    public String mountPoint = "AUTO";
    public String auth;
    public final List<String> pendingCommands = new LinkedList<String>() ;
    /**
     * Counts down in handleError; the reader resets it to Options.retryTimes when the caster
     * answers with "200".
     */
    public int retriesLeft = Options.retryTimes;
    public OnDataChangeListener listener;

    public void setListener(OnDataChangeListener listener) {
        this.listener = listener;
    }

    /**
     * closeSocket clears running first, so a new reader starts whenever auth is non-empty, even if
     * a reader was active before.
     */
    public void connect(){
        closeSocket();
        if (!running && !TextUtils.isEmpty(auth)) {
            running = true;
            new NtripReader(this).start();
        }
    }

    public void closeSocket(){
        DebugLog.log("socketStop:");
        running = false;
        closeStreams(socket);
        socket = null;
    }
    private void closeStreams(Closeable... closeables){
        for (Closeable closeable: closeables) {
            if (closeable != null){
                try {
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * With retryTimes 3, the first two failures reconnect (2, then 1 left) and the third does not.
     * The listener is told of each failure unless auth is null while retries remain.
     */
    public static void handleError(NtripClient client,Exception e){
        if (!client.running) return;// closeSocket() 主动关闭, 不重连
        client.retriesLeft--;
        if (client.retriesLeft > 0){
            if (client.auth == null)return;
            client.connect();
        }
        if (client.listener != null)client.listener.onError(e);

    }
}
