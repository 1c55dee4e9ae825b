/*
 * Runs a background thread that drains the session's write queue, sending each non-empty byte
 * array to the GATT characteristic with a 100 ms pause between writes. After any failure it clears
 * the session's running flag, which ends the loop.
 */
package sdk.core.internal.gatt;

public class CommandWriter extends Thread {
    public final GattSession session;

    public CommandWriter(GattSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        super.run();
        try {
            // Waits one second before the first write.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        while (session.running) {
            try {
                byte[] byteArray = session.writeQueue.take();
                // Empty arrays carry no data and are skipped. This is why the empty array offered
                // after a failure never reaches the device.
                if (byteArray.length == 0) continue;
                session.characteristic.setValue(byteArray);
                session.gatt.writeCharacteristic(session.characteristic);
                Thread.sleep(100);
            } catch (Exception e) {
                GattSession.setRunning(session, false);
                session.writeQueue.offer(new byte[0]);
                e.printStackTrace();
            }
        }
    }
}
