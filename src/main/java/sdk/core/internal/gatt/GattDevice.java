/*
 * Connects a device's GATT session to an NTRIP client. Correction data from the client is split
 * into "$D," packets and queued on the session. JSON frames from the device are parsed into a
 * WHandInfo and reported to connectListener. Position sentences from the device either feed the
 * running client or trigger its first connect. Command methods build strings and put them on the
 * same queue, which a CommandWriter sends in order.
 */
package sdk.core.internal.gatt;

import android.bluetooth.BluetoothGatt;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.lanlanix.whand.WHandInfo;
import com.lanlanix.whand.device.IDevice;
import com.lanlanix.whand.listener.OnConnectListener;
import com.lanlanix.whand.listener.OnConnectionStateChangeListener;
import com.lanlanix.whand.listener.OnDataChangeListener;

import sdk.core.internal.util.CommandBuilder;
import sdk.core.internal.util.DebugLog;
import do_.do_.do_.ntrip.NtripClient;
import do_.do_.do_.ntrip.NtripTransport;

import org.json.JSONObject;

public class GattDevice implements IDevice {
    public GattSession session = new GattSession();
    /**
     * The constructor assigns an NtripClient, and every cast to NtripClient in this class relies
     * on that.
     */
    public NtripTransport writer;

    public OnConnectListener connectListener;

    /**
     * Static, so it is shared by every instance. disconnect uses this field, while enqueue and the
     * NTRIP listener check session.gatt.
     */
    public static BluetoothGatt gatt;
    /**
     * Holds Base64 of "user:pwd", or null when either part is blank. It is handed to the client
     * only when a GGA sentence arrives while the client is stopped and has no auth.
     */
    public String authToken;
    /**
     * Stays null until the first frame and is then replaced as a whole, never edited in place.
     */
    public WHandInfo info;

    public GattDevice() {
        NtripClient client;
        writer = client = new NtripClient();
        client.setListener(new OnDataChangeListener() {

            @Override
            public void onDataChange(String hex) {
                DebugLog.log(hex);
                // getBytes uses the platform default charset.
                byte[] bytes = hex.getBytes();
                // Correction data arriving with no GATT connection, or while the session is
                // stopped, is discarded rather than buffered.
                if (session.gatt != null && session.running) {
                    // 分包发送: "$D," + 最多200字节数据 + "\n"
                    int chunk;
                    // Packets are the data plus 4 bytes. For 450 bytes of input, the chunks are
                    // 200, 200 and 50, giving packets of 204, 204 and 54 bytes.
                    for (int offset = 0; offset < bytes.length; offset += chunk) {
                        chunk = Math.min(bytes.length - offset, 200);
                        byte[] packet = new byte[chunk + 4];
                        packet[0] = '$';
                        packet[1] = 'D';
                        packet[2] = ',';
                        packet[packet.length - 1] = '\n';
                        System.arraycopy(bytes, offset, packet, 3, chunk);
                        session.writeQueue.offer(packet);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                // NTRIP failures are reported through the device's connect listener.
                if (connectListener != null) {
                    connectListener.onError(e);
                }
            }
        });

        session.setListener(new OnDataChangeListener() {

            @Override
            public void onDataChange(String data) {
                DebugLog.log(data);
                if (info == null) {
                    info = new WHandInfo();
                }
                // Updates are applied to a copy that replaces info only when the whole frame
                // parses, and setting pending to null suppresses the change callback. Frames
                // carrying a password, a name, or no GCC field never report a change.
                Parcel parcel = Parcel.obtain();
                // The read position must be reset to 0 before createFromParcel, or it would read
                // past the written data. recycle returns the Parcel to the pool once the copy
                // exists.
                info.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                WHandInfo pending = WHandInfo.CREATOR.createFromParcel(parcel);
                parcel.recycle();
                try {
                    JSONObject json = new JSONObject(data);
                    // optString returns an empty string for a missing key, so each isEmpty test
                    // treats an absent key and an empty value alike.
                    String pwd = json.optString("pswd");
                    if (TextUtils.isEmpty(pwd)) {
                        String btid = json.optString("btid");
                        if (!TextUtils.isEmpty(btid)) {
                            if (connectListener != null) {
                                connectListener.onNameChanged(btid);
                            }
                            pending = null;
                        } else {
                            String NEMA = json.optString("NEMA");
                            if (!TextUtils.isEmpty(NEMA)) {
                                if (connectListener != null) {
                                    connectListener.onNMEAReceive(NEMA);
                                }
                                // Only GGA sentences of at least 50 characters matter here. If the
                                // client is running, the sentence is queued for it. If the client
                                // is stopped with no auth, authToken is installed and a connect
                                // starts. If the client is stopped but already has auth, nothing
                                // happens.
                                if (NEMA.startsWith("$GNGGA") && NEMA.length() >= 50) {
                                    if (((NtripClient) writer).running) {
                                        ((NtripClient) writer).pendingCommands.add(NEMA);
                                    } else if (TextUtils.isEmpty(((NtripClient) writer).auth)) {
                                        NtripClient ntripClient = (NtripClient) writer;
                                        ntripClient.auth = authToken;
                                        ntripClient.connect();
                                    }
                                }

                                String GCC = json.optString("GCC");
                                if (!TextUtils.isEmpty(GCC)) {
                                    String[] gccArray = GCC.split(",");
                                    // Parsing a GCC value with fewer than three fields throws. The
                                    // catch block then drops the whole frame and info is unchanged.
                                    pending.setAccelerationX(Long.parseLong(gccArray[0]));
                                    pending.setAccelerationY(Long.parseLong(gccArray[1]));
                                    pending.setAccelerationZ(Long.parseLong(gccArray[2]));
                                    // Gyroscope values are set only when there are exactly six
                                    // fields; otherwise the previous spin values carried in the
                                    // copy remain.
                                    if (gccArray.length == 6) {
                                        pending.setSpinX(Long.parseLong(gccArray[3]));
                                        pending.setSpinY(Long.parseLong(gccArray[4]));
                                        pending.setSpinZ(Long.parseLong(gccArray[5]));
                                    }
                                    // A sentence containing ",,," is treated as having no fix. STA
                                    // and LOC are not read in that branch, so battery, laser and
                                    // satellite values keep their previous values.
                                    if (NEMA.contains(",,,")) {
                                        pending.setRtkType(-1);
                                        pending.setLatitude(0);
                                        pending.setLongitude(0);
                                        pending.setAltitude(0);
                                        pending.setAltitudeErr(0);
                                    } else {
                                        // Reads GGA fields by index: 2 and 4 through
                                        // toDecimalDegrees, 6 as rtkType, 9 as altitude and 11 as
                                        // altitudeErr.
                                        String[] nmeaArray = NEMA.split(",");
                                        pending.setLatitude(toDecimalDegrees(Double.parseDouble(nmeaArray[2])));
                                        pending.setLongitude(toDecimalDegrees(Double.parseDouble(nmeaArray[4])));
                                        pending.setRtkType(Integer.parseInt(nmeaArray[6]));
                                        pending.setAltitude(Double.parseDouble(nmeaArray[9]));
                                        pending.setAltitudeErr(Double.parseDouble(nmeaArray[11]));
                                        String STA = json.optString("STA");
                                        // A missing STA becomes "", which splits to one empty
                                        // field, so parseInt throws and the whole frame is
                                        // dropped. A missing LOC fails the same way.
                                        String[] staArray = STA.split(",");
                                        pending.setPower(Integer.parseInt(staArray[0]));
                                        pending.setLaserDistance(Integer.parseInt(staArray[1]));
                                        pending.setAccelerationLaser(Integer.parseInt(staArray[2]));
                                        String LOC = json.optString("LOC");
                                        String[] locArray = LOC.split(",");
                                        pending.setGpsNum(Integer.parseInt(locArray[0]));
                                        pending.setAccuracyFlat(Integer.parseInt(locArray[1]));
                                        pending.setAccuracyAlt(Integer.parseInt(locArray[2]));
                                    }
                                } else {
                                    pending = null;
                                }
                            } else {
                                pending = null;
                            }
                        }
                    } else {
                        pending = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    pending = null;
                }
                if (pending == null) return;
                info = pending;
                DebugLog.log(info.toString());
                if (connectListener != null) {
                    connectListener.onDeviceChanged(info);
                }
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    /**
     * ddmm.mmmm 格式转换为十进制度
     */
    public static double toDecimalDegrees(double ddmMmmm) {
        // For example, 3130.5 gives scaled 31.305 and degrees 31, and the remainder of about 0.305
        // times 100 over 60 adds about 0.50833, for about 31.50833.
        double scaled = ddmMmmm / 100.0;
        double degrees = (int) scaled;
        return degrees + (scaled - degrees) / 60.0 * 100.0;
    }

    @Override
    public void setOnConnectListener(OnConnectListener listener) {
        connectListener = listener;
    }

    @Override
    public void setOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        session.connectionStateListener = listener;
    }

    @Override
    public void reStartSocket() {
        // Reconnects with whatever host, port, mount and auth the client currently holds.
        if (writer != null) {
            ((NtripClient) writer).connect();
        }
    }

    @Override
    public void setNtripConfig(@NonNull String server, int port, String mount, String userId, String pwd) {
        NtripClient client = (NtripClient) writer;
        client.host = server;
        client.port = port;
        client.mountPoint = mount;
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(pwd)) {
            authToken = null;
            return;
        }
        String auth = userId + ":" + pwd;
        authToken = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
    }


    @Override
    public void getAccount() {
        // GATT模式不支持
    }

    @Override
    public void setAccount(String userId, String pwd) {
        // Blank credentials clear the token and return without touching the client.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(pwd)) {
            authToken = null;
            return;
        }
        String auth = userId + ":" + pwd;
        authToken = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        // 重新认证
        NtripClient client = (NtripClient) writer;
        // Clearing the client's auth before connect makes the client start again without its
        // previous credentials.
        client.auth = "";
        client.connect();
    }

    @Override
    public void sendBluetoothName(String name) {
        // Sent as "$C,B,<name>\n" through the same queue as the other commands.
        enqueue("$C,B," + name + "\n");
    }

    @Override
    public void showLaser(boolean show) {
        // Sends "$C,L,1\n" to show the laser and "$C,L,0\n" to hide it.
        enqueue("$C,L," + (show ? 1 : 0) + "\n");
    }

    @Override
    public void setAngle(int angle) {
        // The angle occupies index 14, and index 7 is set to 1 before CommandBuilder turns the
        // array into the command string.
        int[] data = new int[]{0xb5, 0x62, 0x06, 0x8a, 0x09, 0x00, 0x00, 0x00, 0x00, 0x00,
                0xa4, 0x00, 0x11, 0x20, angle};
        data[7] = 1;
        String command = CommandBuilder.build(data, false);
        enqueue(command);
    }

    @Override
    public void setInterval(@IntRange(from = 1, to = 65535) int interval) {
        int[] data = new int[]{0xb5, 0x62, 0x06, 0x8a, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x01, 0x00, 0x21, 0x30, 0x00, 0x00};
        // The interval goes low byte first into indexes 14 and 15. For 300 (0x12C), that is 0x2C
        // then 0x01; for 200, index 14 is 200 and index 15 stays 0.
        if (interval > 0xff) {
            data[14] = interval & 0xff;
            data[15] = interval >> 8;
        } else {
            data[14] = interval;
        }
        data[7] = 1;
        String command = CommandBuilder.build(data, false);
        enqueue(command);
    }


    @Override
    public void disconnect() {
        // Closes both links independently, so the socket is closed even when the static gatt is
        // null.
        if (gatt != null)
            gatt.disconnect();
        if (writer != null)
            ((NtripClient) writer).closeSocket();
    }

    public final void enqueue(String cmd) {
        // Commands issued before session.gatt is set are dropped, not queued for later.
        if (session.gatt != null)
            session.writeQueue.offer(cmd.getBytes());
    }

}
