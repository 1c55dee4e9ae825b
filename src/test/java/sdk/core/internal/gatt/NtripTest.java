/*
 * Runs the device's NTRIP job against an rtklib str2str process. That process takes raw bytes on a
 * TCP server port and serves them as an NTRIP caster on a second port, with mount MNT and login
 * user/pwd. Each test reuses GattDeviceTest's connected setup, sets the NTRIP config and sends a
 * device GGA frame. Bytes written to the input port must then reach the characteristic as $D, hex
 * packets.
 */
package sdk.core.internal.gatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.lanlanix.whand.Options;

import do_.do_.do_.ntrip.NtripClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Runs the NTRIP job against a real caster: Debian rtklib's str2str on free loopback ports.
 */
@RunWith(RobolectricTestRunner.class)
public class NtripTest {
    public final GattDeviceTest device = new GattDeviceTest();
    public Process caster;
    public int inPort;
    public int casterPort;

    public static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port, which is released when the socket closes so that
        // str2str can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void setUp() throws Exception {
        device.connect();
        inPort = freePort();
        casterPort = freePort();
        // Output is discarded so the child process never blocks on a full pipe.
        caster = new ProcessBuilder("str2str", "-in", "tcpsvr://:" + inPort,
                "-out", "ntripc://user:pwd@:" + casterPort + "/MNT", "-b", "1")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Waits until the caster port accepts a TCP connection.
        GattDeviceTest.await("caster", () -> {
            try (Socket probe = new Socket("localhost", casterPort)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    @After
    public void tearDown() {
        // Stops the device's NTRIP job before killing the caster.
        device.whand.disconnect();
        caster.destroyForcibly();
    }

    public void sendGga() {
        device.notify("{\"NEMA\":\"" + GattDeviceTest.GGA + "\"}\n");
    }

    /** Feeds the caster's input until the bytes reach the characteristic as one $D, packet. */
    public void awaitCorrections(OutputStream in, byte[] rtcm, String packet) throws InterruptedException {
        // Resends the bytes every 200 ms until the latest write matches, since the test cannot
        // tell when the client has joined the caster.
        GattDeviceTest.await(packet, () -> {
            try {
                in.write(rtcm);
                in.flush();
                Thread.sleep(200);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            byte[] written = shadowOf(device.gatt).getLatestWrittenBytes();
            return written != null && packet.equals(new String(written));
        });
    }

    @Test
    public void deviceGgaLogsInAndCasterBytesReachTheDevice() throws Exception {
        device.whand.setNtripConfig("localhost", casterPort, "MNT", "user", "pwd");
        NtripClient client = (NtripClient) device.whand.writer;
        sendGga();
        // auth is already set when sendGga returns.
        assertEquals("dXNlcjpwd2Q=", client.auth);
        try (Socket in = new Socket("localhost", inPort)) {
            // Five bytes become ten uppercase hex digits after $D,.
            awaitCorrections(in.getOutputStream(), new byte[]{(byte) 0xD3, 0x00, 0x13, 0x3E, (byte) 0xD7}, "$D,D300133ED7\n");

            // str2str -b 1 relays what the client sends back to the input port
            in.setSoTimeout(10000);
            sendGga();
            assertEquals(GattDeviceTest.GGA, new BufferedReader(new InputStreamReader(in.getInputStream())).readLine());

            // After a restart, fresh bytes must still reach the device, and the shorter packet
            // cannot be mistaken for the first one.
            device.whand.reStartSocket();
            awaitCorrections(in.getOutputStream(), new byte[]{(byte) 0xD3, 0x00, 0x05}, "$D,D30005\n");
        }
        // No error event may appear on a successful login; on failure, the assertion message shows
        // the event list.
        assertFalse(device.events.toString(), device.events.stream().anyMatch(e -> e.startsWith("error:")));

        // Disconnect must stop the client and drop its socket within a second.
        device.whand.disconnect();
        Thread.sleep(1000);
        assertFalse(client.running);
        assertNull(client.socket);
    }

    @Test
    public void refusedLoginReachesOnError() throws Exception {
        device.whand.setNtripConfig("localhost", casterPort, "MNT", "user", "wrong");
        sendGga();
        NtripClient client = (NtripClient) device.whand.writer;
        // With a wrong password the caster refuses with 401, and auth becomes null after the last
        // refusal. The extra 500 ms lets any late error arrive so the counts below can catch it.
        GattDeviceTest.await("last refusal", () -> client.auth == null);
        Thread.sleep(500);
        // Exactly retryTimes errors are expected, all of them 401 refusals, with no other kind of
        // error.
        assertEquals(device.events.toString(), Options.retryTimes,
                device.events.stream().filter(e -> e.startsWith("error:") && e.contains("401")).count());
        assertEquals(Options.retryTimes, device.events.stream().filter(e -> e.startsWith("error:")).count());
    }
}
