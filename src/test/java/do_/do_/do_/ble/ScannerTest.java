/*
 * Robolectric tests that give each scanner the shadow adapter and a recording listener, then drive
 * the scan callbacks the shadows captured. They check which devices are reported, how a scan
 * failure becomes onError, and that stopScan unregisters the callback. Names such as WHand-01, Tv9
 * and Tv-2 are reported, while Phone, Watch and unnamed devices are not.
 */
package do_.do_.do_.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.lanlanix.whand.listener.OnScanResultListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * Only the length of this record, 3, shows up in the recorded strings.
     */
    public static final byte[] RECORD = {2, 1, 6};

    public BluetoothAdapter adapter;
    public final List<String> found = new ArrayList<>();
    public final OnScanResultListener listener = new OnScanResultListener() {
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Recorded as name/rssi/recordLength in arrival order, so list equality also checks
            // order; an unnamed device that got through would show up as "null".
            found.add(device.getName() + "/" + rssi + "/" + scanRecord.length);
        }

        public void onError(int code, String msg) {
            found.add(code + ":" + msg);
        }
    };

    @Before
    public void setUp() {
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /**
     * The name is set through the shadow, since BluetoothDevice has no public setter for it.
     */
    public BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Both fields are assigned before startScan is called.
     */
    public BaseScanner start(BaseScanner scanner) {
        scanner.adapter = adapter;
        scanner.resultListener = listener;
        scanner.startScan();
        return scanner;
    }

    @Test
    public void lollipopScannerPassesOnlyWHandAndTvDevices() {
        LollipopScanner scanner = (LollipopScanner) start(new LollipopScanner());
        // Takes the single callback that startScan registered with the scanner's shadow
        // BluetoothLeScanner.
        ScanCallback callback = shadowOf(scanner.scanner).getScanCallbacks().iterator().next();
        String[] names = {"WHand-01", "Tv9", "Phone", null};
        for (int i = 0; i < names.length; i++) {
            // Device i gets an address ending in i and rssi -60 - i, so Tv9 at index 1 is recorded
            // as Tv9/-61/3.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(device("00:00:00:00:00:0" + i, names[i]), ScanRecord.parseFromBytes(RECORD), -60 - i, 0));
        }
        assertEquals(List.of("WHand-01/-60/3", "Tv9/-61/3"), found);

        // Registration failure is code 2, reported as 1000 + 2 = 1002; it sits at index 2 because
        // two results were recorded before it.
        callback.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
        assertEquals("1002:无法启动扫描，因为无法注册应用程序", found.get(2));
        scanner.stopScan();
        assertTrue(shadowOf(scanner.scanner).getScanCallbacks().isEmpty());
    }

    @Test
    public void lollipopScannerWithBluetoothOffStartsOnceItIsOn() {
        // With BLE scanning also unavailable while Bluetooth is off, startScan cannot create a
        // scanner. The later call, made after enabling, must register exactly one callback.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        shadowOf(adapter).setEnabled(false);
        LollipopScanner scanner = (LollipopScanner) start(new LollipopScanner());
        assertNull(scanner.scanner);
        shadowOf(adapter).setEnabled(true);
        scanner.startScan();
        assertEquals(1, shadowOf(scanner.scanner).getScanCallbacks().size());
    }

    @Test
    public void legacyScannerPassesOnlyWHandAndTvDevices() {
        BaseScanner scanner = start(new LegacyScanner());
        // The legacy path registers on the adapter itself rather than on a BluetoothLeScanner, so
        // its callback is read from the adapter's shadow.
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        callback.onLeScan(device("00:00:00:00:00:01", "Tv-2"), -50, RECORD);
        callback.onLeScan(device("00:00:00:00:00:02", "Watch"), -51, RECORD);
        callback.onLeScan(device("00:00:00:00:00:03", null), -52, RECORD);
        assertEquals(List.of("Tv-2/-50/3"), found);
        scanner.stopScan();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }
}
