/*
 * Serves as the connectGatt callback for one device link. A connection stores the gatt here and in
 * GattDevice's static field, then starts service discovery. Discovery takes the first
 * characteristic that can both notify and be written, enables notifications on it, marks the
 * session running and starts a CommandWriter with this session. Notification bytes are buffered
 * until a newline, and each non-empty trimmed line goes to listener.
 */
package sdk.core.internal.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.lanlanix.whand.listener.OnConnectionStateChangeListener;
import com.lanlanix.whand.listener.OnDataChangeListener;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * GATT会话: 交给 connectGatt 的回调. 找到可通知且可写的特征值, 开启通知, 启动 CommandWriter,
 * 并把设备发来的每一行JSON交给监听器.
 */
public class GattSession extends BluetoothGattCallback {
    /**
     * Standard Client Characteristic Configuration descriptor; writing it is what makes the remote
     * device actually send notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Volatile so a value set on the Bluetooth callback thread is visible to other threads that
     * read it.
     */
    public volatile boolean running;
    /**
     * Unbounded queue of outgoing byte packets, so offer never fails for lack of room.
     */
    public final BlockingQueue<byte[]> writeQueue = new LinkedBlockingQueue<>();
    public volatile BluetoothGatt gatt;
    public BluetoothGattCharacteristic characteristic;
    public OnConnectionStateChangeListener connectionStateListener;
    public OnDataChangeListener listener;
    // 一帧JSON以 '\n' 结尾, 会分成多次通知到达
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public void setListener(OnDataChangeListener listener) {
        this.listener = listener;
    }

    public static void setRunning(GattSession session, boolean running) {
        session.running = running;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            this.gatt = gatt;
            GattDevice.gatt = gatt;
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            setRunning(this, false);
            this.gatt = null;
            // 唤醒阻塞在 take() 的 CommandWriter
            writeQueue.offer(new byte[0]);
        }
        // Every state is passed on after the session has updated itself, including states such as
        // connecting that neither branch handles.
        if (connectionStateListener != null) connectionStateListener.onConnectionStateChange(newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                int properties = c.getProperties();
                // A candidate needs notify plus at least one of the two write kinds, so a
                // read-only characteristic is skipped.
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0 || (properties & write) == 0) continue;
                // This only enables delivery on the phone side. If the descriptor is absent, the
                // characteristic is still chosen, but without the remote write.
                gatt.setCharacteristicNotification(c, true);
                BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CONFIG);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
                // running is set before the writer starts, and the return ends the search after
                // the first match.
                characteristic = c;
                setRunning(this, true);
                new CommandWriter(this).start();
                return;
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (value == null) return;
        for (byte b : value) {
            if (b != '\n') {
                received.write(b);
                continue;
            }
            // Decoding waits for a full line, so a multi-byte UTF-8 character split across
            // notifications still decodes correctly. Bytes after the last newline stay buffered:
            // for example, "ab" followed by "c\nd" yields "abc" and keeps "d".
            String line = new String(received.toByteArray(), StandardCharsets.UTF_8).trim();
            received.reset();
            // Blank lines are dropped. Without a listener, lines are discarded, but the buffer is
            // still reset.
            if (!line.isEmpty() && listener != null) listener.onDataChange(line);
        }
    }
}
