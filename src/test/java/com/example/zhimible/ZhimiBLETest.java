/*
 * Robolectric tests that drive the module through its JS methods while a simulated board
 * advertises, connects, sends notifications and drops the link. Each test collects the keep-alive
 * events the module sends to one callback and checks them by their "type" and "data" fields.
 * Helpers build up state in order: grant permissions and open the adapter, start a scan,
 * advertise, connect, run the main looper, then discover. Asynchronous batched delivery is checked
 * by polling with await.
 */
package com.example.zhimible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import host.ExampleHost;
import robot.RobotBoard;

@RunWith(RobolectricTestRunner.class)
public class ZhimiBLETest {
    static final String S = "0000ffe0-0000-1000-8000-00805f9b34fb", C = "0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * kept holds invokeAndKeepAlive events (the module's event stream) and once holds invoke
     * results. Both are appended from callback threads, hence copy-on-write lists.
     */
    final List<Object> kept = new CopyOnWriteArrayList<>(), once = new CopyOnWriteArrayList<>();
    /**
     * Runs after each kept event is recorded, so a test can act while the module is inside its own
     * callback.
     */
    volatile Runnable meanwhile = () -> { };
    final JSCallback js = new JSCallback() {
        public void invoke(Object data) {
            once.add(data);
        }

        public void invokeAndKeepAlive(Object data) {
            kept.add(data);
            meanwhile.run();
        }
    };
    ZhimiBLEModule module;
    RobotBoard board;

    @Before
    public void start() throws Exception {
        module = (ZhimiBLEModule) ExampleHost.start();
        module.setBLECallback(js);
    }

    @After
    public void end() {
        // Restores per-packet delivery and disconnects, so state held by the module does not carry
        // into the next test.
        module.resetReceiveIntervalTime(0);
        module.setReceiveType(0, 0);
        module.disconnect();
    }

    List<Object> sent(String type) {
        // Every kept event is cast to JSONObject. The data of events whose "type" equals the
        // argument are returned in arrival order.
        return kept.stream().map(e -> (JSONObject) e).filter(e -> type.equals(e.get("type")))
                .map(e -> e.get("data")).collect(Collectors.toList());
    }

    String last(String type) {
        List<Object> data = sent(type);
        // Returns null when there is no such event. Otherwise it gives the last data as a string,
        // so a boolean true reads "true".
        return data.isEmpty() ? null : String.valueOf(data.get(data.size() - 1));
    }

    void open() {
        ExampleHost.grant();
        module.openBluetoothAdapter();
    }

    void connect(String name) {
        open();
        module.startBluetoothDevicesDiscovery();
        board = new RobotBoard(name, S, C);
        // The advertisement must come after the scan starts, because it only reaches running scan
        // callbacks, and easyConnect finds the device by the name the scan stored.
        board.advertise(-50);
        module.connect(name);
        // The board accepts the connection through a post to the main looper, so the link only
        // comes up once the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        module.discoverServices();
        module.discoverCharacteristics(S);
    }

    void await(String type, int count) throws InterruptedException {
        // Polls for up to about two seconds (200 × 10 ms). The assertion then requires exactly
        // count events, so extra events also fail.
        for (int i = 0; i < 200 && sent(type).size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, sent(type).size());
    }

    @Test
    public void startRegistersTheModule() {
        assertEquals(ZhimiBLEModule.class, WXSDKEngine.getModule("Zhimi-BLE"));
    }

    @Test
    public void openAsksForPermissionsThenReportsTheAdapter() {
        module.openBluetoothAdapter();
        // Without granted permissions, opening reports failure text, asks for a permission and
        // sends no adapter status.
        assertTrue(last("type").contains("失败"));
        assertNotNull(shadowOf(ExampleHost.activity).getLastRequestedPermission());
        assertNull(last("onBLEStatus"));
        open();
        assertTrue(last("type").contains("成功"));
        assertEquals("0", last("onBLEStatus"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        module.openBluetoothAdapter();
        // The statuses follow bluetoothAdapterInit: 0 when ready, 2 when off, 1 when Bluetooth is
        // unsupported.
        assertEquals("2", last("onBLEStatus"));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        module.openBluetoothAdapter();
        assertEquals("1", last("onBLEStatus"));
    }

    @Test
    public void scanKeepsOneEntryPerNameWithTheLatestRssi() {
        open();
        module.startBluetoothDevicesDiscovery();
        RobotBoard robot = new RobotBoard("Scan-A", S, C);
        robot.advertise(-70);
        new RobotBoard("Scan-B", S, C).advertise(-80);
        robot.advertise(-40);
        // Three advertisements give three founded events, but the device list keeps one entry per
        // name. The first Scan- entry holds its latest RSSI of -40, not -70.
        assertEquals(3, sent("onDeviceFounded").size());
        List<zhimiBLEManager.DeviceInfo> found = zhimiBLEManager.getInstance().deviceListData.stream()
                .filter(d -> d.name.startsWith("Scan-")).collect(Collectors.toList());
        assertEquals(2, found.size());
        assertEquals(-40, found.get(0).rssi);
        module.stopBluetoothDevicesDiscovery();
        robot.advertise(-30);
        // After the scan stops, the -30 advertisement reaches no callback, so the count stays at
        // 3.
        assertEquals(3, sent("onDeviceFounded").size());
        assertTrue(once.isEmpty());
    }

    @Test
    public void connectReportsSuccessDropsAndFailures() {
        module.connect("Nobody");
        // No scan ever saw "Nobody", so the connect callback gets -1 without any connection
        // attempt.
        assertEquals("-1", last("onConnectFailed"));
        connect("Robot-C");
        assertEquals("", last("onConnectSuccess"));
        assertEquals("true", last("onBLEConnectionStateChange"));
        board.drop(0);
        assertEquals("0", last("onDisconnect"));
        assertEquals("false", last("onBLEConnectionStateChange"));
        // No new scan is needed, because the device map still holds Robot-C from the earlier scan.
        module.connect("Robot-C");
        shadowOf(Looper.getMainLooper()).idle();
        board.drop(133);
        // A drop with a non-zero status while connecting is reported as a failure carrying that
        // status.
        assertEquals("133", last("onConnectFailed"));
    }

    @Test
    public void disconnectClosesTheLinkAndStopsStateEvents() {
        connect("Robot-D");
        module.disconnect();
        assertEquals("0", last("onDisconnect"));
        // Only the connect-time true appears, so a disconnect asked for by the module sends no
        // false state event.
        assertEquals(Arrays.asList(true), sent("onBLEConnectionStateChange"));
        module.writeValue(C, false, "hi", 2);
        // closeBLEConnection cleared the connection, so the write fails at the first check.
        assertEquals("{\"UUID\":\"" + C + "\",\"error\":\"not connected\"}", last("didWriteValue"));
    }

    @Test
    public void discoversServicesAndCharacteristics() {
        connect("Robot-E");
        assertEquals("{\"services\":[\"" + S + "\"]}", last("didDiscoverServices"));
        assertEquals("{\"characteristics\":[\"" + C + "\"]}", last("didDiscoverCharacteristicsForService"));
        // The malformed id is caught in service(), which gives an empty list instead of an
        // exception.
        module.discoverCharacteristics("not-a-uuid");
        assertEquals("{\"characteristics\":[]}", last("didDiscoverCharacteristicsForService"));
    }

    @Test
    public void notifiesOnlyKnownCharacteristics() {
        connect("Robot-F");
        module.setNotifyValueforCharacteristic(C);
        assertEquals("{\"value\":\"success\"}", last("didUpdateNotificationStateForCharacteristic"));
        // S is the service id, and the service has no characteristic with that UUID, so
        // notification setup returns false.
        module.setNotifyValueforCharacteristic(S);
        assertEquals("{\"error\":\"false\"}", last("didUpdateNotificationStateForCharacteristic"));
    }

    @Test
    public void writesTextAndHexAndRefusesBadHex() {
        connect("Robot-G");
        module.writeValue(C, false, "hé", 2);
        // A successful write echoes the original text.
        assertEquals("{\"success\":\"hé\",\"UUID\":\"" + C + "\"}", last("didWriteValue"));
        module.writeValue(C, true, "0aFf", 1);
        // "0aFf" decodes to 10 and -1 (0xff).
        assertTrue(Arrays.equals(new byte[] {10, -1}, board.written()));
        module.writeValue(C, true, "0g", 1);
        assertTrue(last("didWriteValue").contains("\"error\":\"not hex: 0g\""));
        // "abc" has an odd length. "0g" fails earlier because "g" is not a hex digit.
        module.writeValue(C, true, "abc", 1);
        assertTrue(last("didWriteValue").contains("\"error\":\"not hex: abc\""));
    }

    @Test
    public void receivesPerPacketBatchedOrAfterTimeout() throws Exception {
        connect("Robot-H");
        board.send(C, "hé");
        // In per-packet mode each notification arrives at once, carrying both the text and the hex
        // of its UTF-8 bytes.
        assertEquals("{\"string\":\"hé\",\"hex\":\"68c3a9\"}", last("didUpdateValue"));
        module.setReceiveType(1, 100);
        // The one-shot clears itself before sending "z", so the event that this send causes does
        // not trigger it again.
        meanwhile = () -> { meanwhile = () -> { }; board.send(C, "z"); };
        board.send(C, "ab");
        board.send(C, "cd");
        await("didUpdateValue", 3);
        // "ab" and "cd" arrive as one batch, and "z", sent during a callback, comes in a separate
        // later event.
        assertEquals("[{\"string\":\"abcd\",\"hex\":\"61626364\"}, {\"string\":\"z\",\"hex\":\"7a\"}]",
                sent("didUpdateValue").subList(1, 3).toString());
        module.resetReceiveIntervalTime(50);
        module.setReceiveType(2, 50);
        board.send(C, "e");
        board.send(C, "f");
        await("didUpdateValue", 4);
        // Two packets in this mode start only one update, and their data arrives joined as "ef".
        assertEquals(1, sent("startUpdateValue").size());
        assertEquals("{\"string\":\"ef\",\"hex\":\"6566\"}", last("didUpdateValue"));
    }

    @Test
    public void intervalChangesOnlyTakeALaterTimer() throws Exception {
        connect("Robot-I");
        module.setReceiveType(1, 60);
        board.send(C, "a");
        await("didUpdateValue", 1);
        // The timer already running keeps its 60 ms interval, so "b" still arrives within await's
        // two seconds.
        module.setReceiveIntervalTime(5000);
        board.send(C, "b");
        await("didUpdateValue", 2);
        module.resetReceiveIntervalTime(5000);
        board.send(C, "c");
        Thread.sleep(300);
        // After the reset to 5000 ms, "c" is not delivered within 300 ms.
        assertEquals(2, sent("didUpdateValue").size());
        module.resetReceiveIntervalTime(50);
        board.send(C, "d");
        await("didUpdateValue", 3);
        // The 50 ms reset delivers the held "c" together with "d".
        assertEquals("{\"string\":\"cd\",\"hex\":\"6364\"}", last("didUpdateValue"));
        // Disconnect stops the timer.
        module.disconnect();
        module.setReceiveIntervalTime(5000);
        connect("Robot-I");
        board.send(C, "e");
        Thread.sleep(300);
        // After reconnecting, "e" is not delivered within 300 ms, so the count stays at 3.
        assertEquals(3, sent("didUpdateValue").size());
    }

    @Test
    public void callbackUtilSendsOneShotJson() {
        CallbackUtil.onCallback(7, null, js);
        CallbackUtil.onCallback("t", "d", js);
        CallbackUtil.onCallback(1, "x", null);
        // A code with null data sends only "code", and a null callback sends nothing and does not
        // throw.
        assertEquals("[{\"code\":7}, {\"data\":\"d\",\"type\":\"t\"}]", once.toString());
    }
}
