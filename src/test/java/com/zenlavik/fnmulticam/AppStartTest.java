/*
 * Starts the whole app through Start.run with a CameraStandIn on a temporary folder, then checks
 * the state a start leaves: the configured version, the font file copied to MyApplication.fontDir,
 * MainActivity.instance, the fragment container, and the visible rows for the phone and the
 * discovered camera.
 */
package com.zenlavik.fnmulticam;

import com.zenlavik.standin.CameraStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void appStartsOnTheConnectionScreenWithThePhoneAndTheCamera() throws Exception {
        // Port 0 is passed here, where Start's own test uses the fixed 9002.
        CameraStandIn camera = new CameraStandIn(temp.newFolder("camera"), 0);
        // Four seconds gives Start.run forty answer rounds of 100 ms.
        MainActivity activity = Start.run(camera, 4);
        // The camera is stopped before the assertions, so a failing assertion cannot leave it
        // running.
        camera.stop();

        assertEquals("v1.0.27", MultiCamConfig.version);
        assertTrue(new File(MyApplication.fontDir, "orange.ttf").isFile());
        assertSame(activity, MainActivity.instance);
        assertNotNull(activity.findViewById(R.id.fragment_container));
        // Only visible views count, so a row that exists but is hidden would fail these checks.
        List<String> texts = Start.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.fn_title_camera_local)));
        // This row can only show once Start.answer has delivered the found and resolve callbacks
        // for the camera's service.
        assertTrue(texts.toString(), texts.contains("standin-cam"));
    }
}
