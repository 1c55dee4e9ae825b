/*
 * Scans for BLE devices through the API 21 BluetoothLeScanner. The scan callback filters results
 * by device name and forwards the RSSI and raw scan-record bytes to the inherited resultListener.
 * Scan failures are reported as error codes offset by 1000. startScan gets the scanner lazily, and
 * stopScan must stop the same scanCallback that started the scan.
 */
package do_.do_.do_.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.text.TextUtils;

import sdk.core.internal.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
public class LollipopScanner extends BaseScanner {
    /**
     * Stays null until startScan succeeds in getting it, so stopScan before a successful start
     * does nothing.
     */
    public BluetoothLeScanner scanner;
    public ScanCallback scanCallback = new ScanCallback() {
        public void onScanResult(int callbackType, ScanResult result) {
            DebugLog.log(result.getDevice().getName());
            // A result without a scan record is skipped because its raw bytes are what the
            // listener receives.
            if (result.getScanRecord() == null)return;
            if (result.getDevice().getName() == null) return;
            if (!result.getDevice().getName().startsWith("WHand") &&!result.getDevice().getName().startsWith("Tv")) return;
            BluetoothDevice device = result.getDevice();
            if (TextUtils.isEmpty(device.getName()))return;
            byte[] scanRecord = result.getScanRecord().getBytes();
            if (resultListener != null)
                resultListener.onLeScan(device,result.getRssi(),scanRecord);

        }
        public void onBatchScanResults(List<ScanResult> results) {
            DebugLog.log(results.toString());
        }

        // Failure codes 1–4 get a readable message and any other code gets an empty one; for
        // example, code 2 reaches the listener as 1002.
        public void onScanFailed(int errorCode) {
            String err;
            switch(errorCode) {
                case 1:
                    err = "无法启动扫描，因为应用程序已启动具有相同设置的BLE扫描";
                    break;
                case 2:
                    err = "无法启动扫描，因为无法注册应用程序";
                    break;
                case 3:
                    err = "无法启动扫描，内部错误";
                    break;
                case 4:
                    err = "无法启动电源优化扫描，因为不支持此功能";
                    break;
                default:
                    err = "";
            }
            resultListener.onError(errorCode + 1000,err);
        }
    };

    @Override
    public void startScan() {
        if (scanner == null){
            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) return;// 蓝牙未打开
        }
        // An empty filter list puts no platform filter on the scan, so every nearby advertiser
        // comes back and name filtering happens only in onScanResult.
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        List<ScanFilter> scanFilters = new ArrayList<>();
        scanner.startScan(scanFilters,scanSettings,scanCallback);
    }

    @Override
    public void stopScan() {
        if (scanner == null) return;
        scanner.stopScan(scanCallback);
    }
}
