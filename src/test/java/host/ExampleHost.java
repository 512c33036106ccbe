/*
 * Starts the app and its registered module under Robolectric, then replays a script file named by
 * the "calls" system property. Each line is either a board action (advertise, send, drop), a
 * grant, a sleep, or a call to the module's annotated JS method of that name. After every line the
 * main looper runs, so posted connections complete, and each board prints what the phone last
 * wrote to it. The tests reuse start and grant to get the same setup.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.example.zhimible.zhimiBLEAppProxy;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import robot.RobotBoard;

/** The example host: runs the -Dcalls file under Robolectric as the uni-app host would. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    public static Activity activity;

    /** Starts the app as the host does and creates the module registered as "Zhimi-BLE". */
    public static UniModule start() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The default adapter is switched on so opening the adapter reports it as ready.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The proxy's onCreate registers the module class under "Zhimi-BLE", which the lookup on
        // the next line depends on.
        new zhimiBLEAppProxy().onCreate(activity.getApplication());
        UniModule module = (UniModule) WXSDKEngine.getModule("Zhimi-BLE").getDeclaredConstructor().newInstance();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        return module;
    }

    /** The user allows the location permissions in the system dialog. */
    public static void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void run() throws Exception {
        UniModule module = start();
        Map<String, RobotBoard> boards = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] words = line.trim().split("\\s+");
            // Splitting a blank line gives one empty word, so such lines are skipped.
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            switch (words[0]) {
                case "grant":
                    grant();
                    break;
                case "advertise":
                    // The format is "advertise name rssi serviceId characteristicIds...". A name
                    // already seen reuses its board, and the service words on later lines are
                    // ignored.
                    boards.computeIfAbsent(words[1], name -> new RobotBoard(name, words[3], Arrays.copyOfRange(words, 4, words.length)))
                            .advertise(Integer.parseInt(words[2]));
                    break;
                case "send":
                    // The text is everything after the second word, with its inner spaces kept. It
                    // goes to every board, and boards that are not linked ignore it.
                    boards.values().forEach(each -> each.send(words[1], line.trim().split("\\s+", 3)[2]));
                    break;
                case "drop":
                    boards.values().forEach(each -> each.drop(Integer.parseInt(words[1])));
                    break;
                case "sleep":
                    Thread.sleep(Long.parseLong(words[1]));
                    break;
                default:
                    call(module, words);
            }
            shadowOf(Looper.getMainLooper()).idle();
            boards.values().forEach(RobotBoard::report);
        }
    }

    /** Calls the module's @UniJSMethod of that name, the words converted to its parameter types. */
    private static void call(UniModule module, String[] words) throws Exception {
        // The first public annotated method with that name is used, and getMethods returns methods
        // in no particular order.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(words[0]) && method.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // A missing word becomes "". Boolean.valueOf("") then gives false, while
                    // Integer.valueOf("") throws.
                    String word = i + 1 < words.length ? words[i + 1] : "";
                    args[i] = types[i] == JSCallback.class ? PRINT : types[i] == int.class ? Integer.valueOf(word)
                            : types[i] == boolean.class ? Boolean.valueOf(word) : word;
                }
                method.invoke(module, args);
                return;
            }
        }
        System.out.println("no JS method " + words[0]);
    }

    private static final JSCallback PRINT = new JSCallback() {
        @Override
        public void invoke(Object data) {
            // One-shot and keep-alive results print the same way.
            invokeAndKeepAlive(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            System.out.println("JS <- " + data);
        }
    };
}
