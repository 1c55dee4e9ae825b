/*
 * Runs one NTRIP session on its own thread. It opens a socket to the client's caster, sends an
 * HTTP/1.0 GET for the mount point with Basic authorization, and then loops while client.running
 * is set. The loop writes queued commands and reads whatever bytes are available. A chunk
 * containing "401" counts as an authentication failure, and one containing "200" resets the retry
 * count. Any other chunk goes to the listener as an uppercase-or-lowercase hex string, depending
 * on CommandBuilder.HEX_DIGITS. IOExceptions go to NtripClient.handleError only if this thread's
 * socket is still the client's current one.
 */
package do_.do_.do_.ntrip;

import android.os.Build;
import android.text.TextUtils;

import com.lanlanix.whand.Options;

import sdk.core.internal.util.CommandBuilder;
import sdk.core.internal.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class NtripReader extends Thread {
    public final NtripClient client;

    public NtripReader(NtripClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        super.run();
        // A second reader started while a live socket exists ends at once instead of opening
        // another connection.
        if (client.socket != null && client.socket.isConnected())return;
        String host = client.host;
        String mountPoint = client.mountPoint;
        int port = client.port;
            OutputStream outStream;
            InputStream inStream;
            Socket socket = null;
            try {
                // The socket is kept in a local as well, so the catch block can tell whether
                // connect() has since replaced it.
                client.socket = socket = new Socket(host, port);
                client.socket.setSoTimeout(10000);
                if (!client.socket.isConnected())return;
                outStream = client.socket.getOutputStream();
                inStream = client.socket.getInputStream();
                if (outStream == null || inStream == null)return;
                if (!TextUtils.isEmpty(client.auth)) {
                    // The request is sent only when auth is set, and an extra CRLF is appended
                    // after the blank line that already ends the headers.
                    String httpOut = "GET /" + mountPoint + " HTTP/1.0\r\n" +"User-Agent: NTRIP GNSSInternetRadio/1.4.10\r\n"+"Accept: */*\r\n"+
                            "Connection: close\r\n" + "Authorization: Basic " + client.auth + "\r\n\r\n";
                    if (Build.VERSION.SDK_INT < 19){
                        outStream.write((httpOut + "\r\n").getBytes(Charset.forName("UTF-8")));
                    }else
                    outStream.write((httpOut + "\r\n").getBytes(StandardCharsets.UTF_8));
                    outStream.flush();
                }
                // Commands queued before this connection existed are discarded rather than sent to
                // the new caster.
                client.pendingCommands.clear();
                while (client.running) {
                    int len;
                    // Poll until data arrives, sending queued commands meanwhile
                    do {
                        if (client.pendingCommands.size() > 0) {
                            String cmd = client.pendingCommands.remove(0);
                            if (Build.VERSION.SDK_INT < 19){
                                outStream.write((cmd + "\r\n").getBytes(Charset.forName("UTF-8")));
                            }else
                            outStream.write((cmd + "\r\n").getBytes(StandardCharsets.UTF_8));
                            outStream.flush();
                        }
                        len = inStream.available();
                    } while (len == 0);
                    // The buffer is sized to the bytes available at that moment, so one read may
                    // hold a partial or several RTCM frames.
                    byte[] line = new byte[len];
                    if (inStream.read(line, 0, len) != -1) {
                        String data = new String(line);
                        if (data.contains("401")) {
                            if (client.retriesLeft <= 1) client.auth = null;// 次数由 handleError 扣减, 最后一次时清除 auth
                            NtripClient.handleError(client,new Exception("连接失败，错误码:401"));
                            DebugLog.log("socketData:"+data);
                            continue;
                        }else if (data.contains("200")){
                            client.retriesLeft = Options.retryTimes;
                            DebugLog.log("socketData:"+"OK");
                            continue;
                        }
                        if (client.listener != null) {
                            StringBuilder builder = new StringBuilder();
                            for (int i = 0; i < len; i++) {
                                byte b = line[i];
                                // Masking with 0xf keeps each index in 0–15 even for negative
                                // bytes; for example, byte -45 (0xD3) yields index 13, then index
                                // 3.
                                builder.append(CommandBuilder.HEX_DIGITS[b >> 4 & 0xf]);
                                builder.append(CommandBuilder.HEX_DIGITS[b & 0xf]);
                            }
                            client.listener.onDataChange(builder.toString());
                        }
                    }
                }
            } catch (IOException e) {
                DebugLog.log("socketException:" + e.getMessage());
                if (socket == client.socket) NtripClient.handleError(client,e);// 旧连接已被 connect() 替换时不重连
                e.printStackTrace();
            }


    }
}
