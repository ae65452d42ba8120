/*
 * Runs the whole app under Robolectric with a paused main looper and plays the host's part: an
 * empty Wi-Fi scan, plus answers to the app's network service discovery that report the
 * CameraStandIn's service at 127.0.0.1. run clears the discovery singletons, builds MainActivity
 * and calls answer ten times for each requested second. answer gives each discovery and resolve
 * listener its callback once, recording them in a shared answered list, and then advances the
 * looper by 100 ms. The start test adds the update and live services, lays the window out at 1080
 * by 1920, prints the visible texts and saves a PNG. Other tests reuse run, answer and texts.
 */
package com.zenlavik.fnmulticam;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import com.zenlavik.discovery.RemoteDiscovery;
import com.zenlavik.fnmulticam.camera.CameraScanner;
import com.zenlavik.standin.CameraStandIn;
import com.zenlavik.standin.UpdateServerStandIn;
import com.zenlavik.standin.LiveServiceStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): runs the app in Robolectric, its host. It starts the camera stand-in
 * (command port 9002 on this machine), launches MainActivity, answers the app's Bonjour search
 * with the camera's service at 127.0.0.1, runs the main looper for a few seconds, prints the texts
 * on screen and writes a screenshot to target/start/screen.png. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Start {

    /**
     * answer looks listeners up by this exact type string and gives the same string to the service
     * it reports.
     */
    private static final String BONJOUR_TYPE = "_afpovertcp._tcp";

    /**
     * Runs the app for about seconds, the host's part done meanwhile: the phone's Wi-Fi scan finds
     * nothing, and the camera's Bonjour service is found and resolved to 127.0.0.1.
     */
    public static MainActivity run(CameraStandIn camera, int seconds) throws Exception {
        // As in a fresh process: no discovery singletons left from an earlier test's app.
        ReflectionHelpers.setStaticField(RemoteDiscovery.class, "instance", null);
        // Cleared before the activity is built, so setup() finds both fields null.
        ReflectionHelpers.setStaticField(CameraScanner.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        // With no scan results the phone sees no access point, so a camera can only arrive through
        // the discovery answers.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        // setup() takes the activity through create, start and resume; work it posts waits on the
        // paused looper until answer runs it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A single list is used for the whole run, so a listener answered in one round is never
        // answered again.
        List<Object> answered = new ArrayList<>();
        // Ten rounds per second: for example, seconds 4 gives 40 rounds, which is about 4 s of
        // looper time plus 4 s of real sleep.
        for (int i = 0; i < seconds * 10; i++)
            answer(camera, answered);
        return activity;
    }

    /**
     * One tenth of a second of the host's part: the searches and resolves not in answered (the app
     * starts a new search every round; each is answered once) get the camera, then the main looper
     * runs. Start with an empty answered and pass the same list each time.
     */
    public static void answer(CameraStandIn camera, List<Object> answered) throws Exception {
        // The shadow of this manager holds whatever discovery and resolve listeners the app has
        // registered so far.
        NsdManager nsd = (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
        // The service found is the one resolved, so it is kept first in answered.
        if (answered.isEmpty()) {
            // The service gets only a name and a type here; its host is set only when a resolve is
            // answered.
            NsdServiceInfo found = new NsdServiceInfo();
            found.setServiceName(camera.getServiceName());
            found.setServiceType(BONJOUR_TYPE);
            answered.add(found);
        }
        // Every browser and resolver receives this same object, so resolves the app starts on the
        // service it was given are found under it below.
        NsdServiceInfo service = (NsdServiceInfo) answered.get(0);
        // The shadow may return null when nothing has searched for the type yet; that case is
        // treated as an empty list.
        List<NsdManager.DiscoveryListener> browsers = shadowOf(nsd).getDiscoveryListeners(BONJOUR_TYPE);
        for (NsdManager.DiscoveryListener browser : browsers == null ? new ArrayList<NsdManager.DiscoveryListener>() : browsers)
            if (!answered.contains(browser)) {
                answered.add(browser);
                browser.onServiceFound(service);
            }
        List<NsdManager.ResolveListener> resolvers = shadowOf(nsd).getResolveListeners(service);
        for (NsdManager.ResolveListener resolver : resolvers == null ? new ArrayList<NsdManager.ResolveListener>() : resolvers)
            if (!answered.contains(resolver)) {
                answered.add(resolver);
                // The host is set just before each resolve callback, so the resolved service
                // points at this machine.
                service.setHost(InetAddress.getByName("127.0.0.1"));
                resolver.onServiceResolved(service);
            }
        // The paused looper runs the tasks due within the next 100 ms, and the real sleep gives
        // the CameraStandIn's and the app's threads the same time to work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(100);
    }

    @Test
    public void start() throws Exception {
        // Everything goes under target/start, so the camera files, update files and screenshot are
        // still there after the run.
        CameraStandIn camera = new CameraStandIn(new File("target/start/camera"), 9002);
        // The update server on the port the manifest names, with one firmware and one app release.
        for (String name : new String[]{"firmware/1/camera-fw-1.0.1.bin", "app/FNMultiCam-1.0.28.apk"}) {
            File file = new File("target/start/update", name);
            // mkdirs creates any missing parent folders and leaves existing ones as they are.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), name.getBytes());
        }
        // Both servers are started before run, so they already answer when the app starts up.
        UpdateServerStandIn updates = new UpdateServerStandIn(new File("target/start/update"), 9010);
        LiveServiceStandIn liveService = new LiveServiceStandIn(9011);
        // Six seconds gives 60 answer rounds.
        MainActivity activity = run(camera, 6);

        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at the bitmap's size, so draw fills the
        // whole 1080 by 1920 screenshot.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("== On screen ==");
        for (String text : texts(root))
            System.out.println(text);

        // Real pixels are drawn because the class runs with GraphicsMode NATIVE.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start/screen.png");
        out.getParentFile().mkdirs();
        // try-with-resources closes the stream even when compress fails.
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== Screenshot: " + out.getAbsolutePath());
        // All three services are stopped only after the screenshot is written.
        camera.stop();
        updates.stop();
        liveService.stop();
    }

    /** The texts shown in the view's tree, in order. */
    public static List<String> texts(View view) {
        // The walk is depth-first, with a view's own text before its children's, in child order.
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE drops out together with its whole subtree, even children that
        // are visible themselves.
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        // Buttons and other TextView subclasses count too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        // Children's lists are appended in index order, which gives the on-screen order of a
        // linear layout.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
