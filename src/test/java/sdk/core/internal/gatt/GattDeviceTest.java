/*
 * Connects a GattDevice through Robolectric's shadow Bluetooth stack and checks what reaches its
 * listeners and its characteristic. The public connect setup registers recording listeners and
 * passes whand.session to connectGatt. It then offers one service holding a read-only
 * characteristic and a notify-plus-write one carrying the 2902 descriptor, and fires the
 * connection so discovery runs at once. Tests feed JSON lines through notify, await writes through
 * the shadow's latest written bytes, read the session's write queue directly, or round-trip
 * WHandInfo through a Parcel. NtripTest reuses connect, notify and await.
 */
package sdk.core.internal.gatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Parcel;

import com.lanlanix.whand.WHandInfo;
import com.lanlanix.whand.listener.OnConnectListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the device: the test calls the session's callbacks as Android's Bluetooth stack would.
 */
@RunWith(RobolectricTestRunner.class)
public class GattDeviceTest {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String GGA = "$GNGGA,023000.00,3015.50000,N,12010.25000,E,4,12,0.8,15.300,M,7.100,M,1.0,0000*5A";

    public GattDevice whand;
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic characteristic;
    public final List<Integer> states = new ArrayList<>();
    /**
     * CopyOnWriteArrayList, unlike the other two lists, tolerates adds from another thread while a
     * test reads it.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final List<WHandInfo> infos = new ArrayList<>();

    @Before
    public void connect() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        whand = new GattDevice();
        whand.setOnConnectionStateChangeListener(states::add);
        whand.setOnConnectListener(new OnConnectListener() {
            public void onNameChanged(String name) { events.add("name:" + name); }
            public void onNMEAReceive(String nmea) { events.add("nmea:" + nmea); }
            public void onDeviceChanged(WHandInfo info) { infos.add(info); }
            public void onError(Exception e) { events.add("error:" + e.getMessage()); }
        });
        // Passing the session makes the shadow deliver connection and discovery callbacks to it.
        gatt = device.connectGatt(context, false, whand.session);

        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Read-only decoy that discovery must skip.
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // The service is offered before the connection fires, so by the time connect returns,
        // discovery has already chosen characteristic, as the first test asserts.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(ADDRESS);
    }

    /**
     * Plays one notification; each call is one chunk, which the session may join with later chunks
     * into a line.
     */
    public void notify(String text) {
        characteristic.setValue(text.getBytes(StandardCharsets.UTF_8));
        whand.session.onCharacteristicChanged(gatt, characteristic);
    }

    /**
     * Polls every 10 ms for up to 10 s, because commands reach the characteristic asynchronously.
     */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            Thread.sleep(10);
        }
    }

    /**
     * Only the latest write is compared, so each command must be awaited before the next one is
     * sent.
     */
    public static void awaitWritten(ShadowBluetoothGatt shadow, String expected) throws InterruptedException {
        await(expected, () -> {
            byte[] written = shadow.getLatestWrittenBytes();
            return written != null && expected.equals(new String(written, StandardCharsets.UTF_8));
        });
    }

    @Test
    public void connectFindsNotifyWriteCharacteristicAndReportsState() {
        assertEquals(List.of(BluetoothProfile.STATE_CONNECTED), states);
        assertTrue(whand.session.running);
        assertEquals(characteristic, whand.session.characteristic);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")).getValue());

        // Disconnection must clear running and gatt and still report the state.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        assertEquals(List.of(BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTED), states);
        assertFalse(whand.session.running);
        assertNull(whand.session.gatt);
    }

    @Test
    public void deviceFramesSplitOverNotificationsGiveNameNmeaAndInfo() {
        // One frame with the NMEA sentence under the key NEMA, plus GCC, STA and LOC lists.
        String frame = "{\"NEMA\":\"" + GGA + "\",\"GCC\":\"1,-2,3,4,5,6\",\"STA\":\"80,1234,7\",\"LOC\":\"12,10,20\"}\n";
        // The frame is split at characters 20 and 70. No newline has arrived after the first two
        // chunks, so nothing is reported until the third, which also carries a whole second frame;
        // both lines are dispatched in that one notify.
        notify(frame.substring(0, 20));
        notify(frame.substring(20, 70));
        assertTrue(infos.isEmpty());
        notify(frame.substring(70) + "{\"btid\":\"WHand-7\"}\n");

        // The NEMA value goes out as NMEA and the btid value as the name, in frame order.
        assertEquals(List.of("nmea:" + GGA, "name:WHand-7"), events);
        assertEquals(1, infos.size());
        WHandInfo info = infos.get(0);
        // From the GGA fields: 3015.50000 N is 30 + 15.5/60 = 30.258333 degrees and 12010.25000 E
        // is 120 + 10.25/60 = 120.170833. Fix quality 4 becomes rtkType, and 15.300 and 7.100
        // become altitude and altitudeErr.
        assertEquals(30.258333, info.latitude, 1e-6);
        assertEquals(120.170833, info.longitude, 1e-6);
        assertEquals(4, info.rtkType);
        assertEquals(15.3, info.altitude, 1e-9);
        assertEquals(7.1, info.altitudeErr, 1e-9);
        // From GCC "1,-2,3,4,5,6": the second value is accelerationY and the sixth is spinZ.
        assertEquals(-2, info.accelerationY);
        assertEquals(6, info.spinZ);
        // STA "80,1234,7" gives power, laserDistance and accelerationLaser; LOC "12,10,20" gives
        // gpsNum, accuracyFlat and accuracyAlt.
        assertEquals(80, info.power);
        assertEquals(1234, info.laserDistance);
        assertEquals(7, info.accelerationLaser);
        assertEquals(12, info.gpsNum);
        assertEquals(10, info.accuracyFlat);
        assertEquals(20, info.accuracyAlt);

        // A no-fix GGA with empty coordinates: quality 0 gives rtkType -1 and latitude and
        // longitude become 0. laserDistance keeps 1234 because this frame has no STA.
        notify("{\"NEMA\":\"$GNGGA,023001.00,,,,,0,00,99.99,,,,,,*56\",\"GCC\":\"1,2,3\"}\n");
        WHandInfo noFix = infos.get(1);
        assertEquals(-1, noFix.rtkType);
        assertEquals(0, noFix.latitude, 0);
        assertEquals(0, noFix.longitude, 0);
        assertEquals(1234, noFix.laserDistance);
    }

    @Test
    public void framesWithoutGccOrWithPasswordReportNoChange() {
        // Three lines arrive in one notification. NEMA without GCC yields the NMEA event but no
        // info, the pswd frame yields nothing at all, and text that is not JSON is dropped without
        // an error event.
        notify("{\"NEMA\":\"" + GGA + "\"}\n{\"pswd\":\"1234\",\"NEMA\":\"" + GGA + "\",\"GCC\":\"1,2,3\"}\nnot json\n");
        assertEquals(List.of("nmea:" + GGA), events);
        assertTrue(infos.isEmpty());
    }

    @Test
    public void commandsAreWrittenToTheCharacteristic() throws InterruptedException {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // Name and laser go out as $C, text commands, and angle and interval as $D, hex frames.
        whand.sendBluetoothName("WHand-9");
        awaitWritten(shadow, "$C,B,WHand-9\n");
        whand.showLaser(true);
        awaitWritten(shadow, "$C,L,1\n");
        whand.setAngle(15);
        awaitWritten(shadow, "$D,B562068A090000010000A40011200F7EE7\n");
        whand.setInterval(1000);
        awaitWritten(shadow, "$D,B562068A0A000001000001002130E803D8C4\n");
    }

    @Test
    public void correctionDataIsSplitIntoPacketsOfAtMost200Bytes() {
        // A fresh device that never connected: gatt and running are set by hand so its correction
        // path queues packets. Because discovery never ran on this session, onServicesDiscovered
        // started no CommandWriter, and the packets stay in writeQueue for inspection.
        GattDevice device = new GattDevice();
        device.session.gatt = gatt;
        device.session.running = true;
        StringBuilder hex = new StringBuilder();
        // 450 digits, split into 200 + 200 + 50 characters, each wrapped as "$D,...\n".
        for (int i = 0; i < 450; i++) hex.append(i % 10);
        ((do_.do_.do_.ntrip.NtripClient) device.writer).listener.onDataChange(hex.toString());

        List<byte[]> packets = new ArrayList<>(device.session.writeQueue);
        assertEquals(3, packets.size());
        assertEquals("$D," + hex.substring(0, 200) + "\n", new String(packets.get(0), StandardCharsets.UTF_8));
        assertEquals("$D," + hex.substring(200, 400) + "\n", new String(packets.get(1), StandardCharsets.UTF_8));
        assertEquals("$D," + hex.substring(400) + "\n", new String(packets.get(2), StandardCharsets.UTF_8));
    }

    @Test
    public void whandInfoSurvivesParcel() {
        WHandInfo info = new WHandInfo();
        info.latitude = 30.25;
        info.altitudeErr = 7.1;
        info.gpsNum = 12;
        info.rtkType = 4;
        info.accuracyAlt = 20;
        info.accelerationX = -5;
        // A value beyond int range and the negative accelerationX check that fields survive
        // writing and reading; the two objects are compared through toString.
        info.spinZ = 1L << 40;
        info.laserDistance = 1234;
        info.power = 80;
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(info, 0);
        parcel.setDataPosition(0);
        WHandInfo copy = parcel.readParcelable(WHandInfo.class.getClassLoader(), WHandInfo.class);
        parcel.recycle();
        assertEquals(info.toString(), copy.toString());
    }
}
