package com.zenlavik.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.FileProvider;

import com.sun.net.httpserver.HttpServer;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.Start;
import com.zenlavik.fnmulticam.dialog.SettingDialog;
import com.zenlavik.fnmulticam.setting.CameraCommand;
import com.zenlavik.ota.update.UpdateChecker;
import com.zenlavik.ota.update.listener.OnUpdateCheckListener;
import com.zenlavik.standin.UpdateServerStandIn;
import com.zenlavik.update.firmware.FirmwareChecker;
import com.zenlavik.update.firmware.listener.FirmwareListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.zenlavik.connection.CameraConnectionTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private MainActivity activity;
    private UpdateServerStandIn server;

    @Before
    public void setUp() throws IOException {
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setScanResults(new ArrayList<>());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The port the manifest's update server meta-data names.
        server = new UpdateServerStandIn(temp.getRoot(), 9010);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void put(String path, byte[] data) throws IOException {
        File file = new File(temp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /**
     * Shows a SettingDialog for a settable camera command that carries the given key. The tests
     * open the firmware list with fw_ota and the app check with app_ota.
     */
    private void open(String key) {
        new SettingDialog(activity, new CameraCommand(CameraCommand.SettingType.TYPE_CAMERA, key, null, null,
                CameraCommand.SettingPermission.PERMISSION_SETTABLE, null, null, true, true, null), null).show();
    }

    private List<String> texts() {
        return Start.texts(activity.getWindow().getDecorView());
    }

    @Test
    public void firmwareListShowsWhatTheServerServesOnBothPagesOnceAfterTabSwitches() throws Exception {
        put("firmware/1/fw-1.bin", new byte[10]);
        put("firmware/2/other.bin", new byte[10]);
        open("fw_ota");
        waitFor(() -> texts().contains("fw-1.bin"));
        assertTrue(texts().contains(server.getBaseUrl() + "/files/firmware/1/fw-1.bin"));
        // The file under firmware/2 must not be listed alongside the files of firmware/1.
        assertFalse(texts().contains("other.bin"));

        put("firmware/1/fw-2.bin", new byte[10]);
        // Switching to the Downloaded tab must load the list again, so the file added after the
        // first load appears.
        activity.findViewById(R.id.img_downloaded).performClick();
        waitFor(() -> texts().contains("fw-2.bin"));
        // All and Downloaded each list each firmware once.
        assertEquals(2, Collections.frequency(texts(), "fw-1.bin"));
        assertEquals(2, Collections.frequency(texts(), "fw-2.bin"));
    }

    @Test
    public void appUpdateOffersANewerVersionDownloadsItForTheInstallerAndSaysWhenThereIsNone() throws Exception {
        byte[] apk = new byte[300 * 1024];
        new Random(3).nextBytes(apk);
        put("app/FNMultiCam-1.0.28.apk", apk);
        open("app_ota");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        String message = Start.texts(offer.getWindow().getDecorView()).toString();
        assertTrue(message, message.contains("FNMultiCam 1.0.28 ("));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting starts the download. The test waits for the install intent, then checks that
        // the file it points to holds every byte of the served APK.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer's content:// address names the file in the cache's "update" folder.
        File file = new File(new File(activity.getCacheDir(), "update"), install.getData().getLastPathSegment());
        // The Uri must come from FileProvider with this authority, so the installer gets a content
        // address rather than a file path.
        assertEquals(install.getData(), FileProvider.getUriForFile(activity, "com.zenlavik.fnmulticam.files", file));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

        new File(temp.getRoot(), "app/FNMultiCam-1.0.28.apk").delete();
        // With only an older file served, reopening the check must report no new app. Together
        // with the earlier offer, the test expects the app's own version to be at or above 1.0.27
        // and below 1.0.28.
        put("app/FNMultiCam-1.0.27.apk", apk);
        open("app_ota");
        // Waiting for a dialog other than offer tells the new answer apart from the earlier one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
        assertTrue(Start.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.fn_msg_no_new_app_detect)));
    }

    /** Records the names of the listener calls. */
    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> type, List<String> calls) {
        // Every call returns null, so the proxy suits interfaces whose methods return void or
        // objects. A method returning a primitive would throw on the null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            calls.add(method.getName());
            return null;
        });
    }

    private void checkBothFail() throws Exception {
        List<String> firmware = new CopyOnWriteArrayList<>();
        List<String> app = new CopyOnWriteArrayList<>();
        // Both checks run at once. Once each listener has recorded two calls, those calls must be
        // its start call followed by onError.
        new FirmwareChecker(activity, recorder(FirmwareListener.class, firmware)).check("1");
        new UpdateChecker(activity, recorder(OnUpdateCheckListener.class, app)).check();
        waitFor(() -> firmware.size() == 2 && app.size() == 2);
        assertEquals("[onStart, onError]", firmware.toString());
        assertEquals("[onCheckStart, onError]", app.toString());
    }

    @Test
    public void anUnreachableServerOrAMalformedAnswerIsAnError() throws Exception {
        server.stop();
        checkBothFail();

        HttpServer malformed = HttpServer.create(new InetSocketAddress("127.0.0.1", 9010), 0);
        malformed.createContext("/", exchange -> {
            // Every path gets the same JSON, cut off before its closing bracket and brace, for the
            // firmware and app checks alike.
            byte[] body = "{\"firmware\": [{\"name\": \"fw.bin\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        malformed.start();
        try {
            checkBothFail();
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            malformed.stop(0);
        }
    }
}
