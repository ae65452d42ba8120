package com.zenlavik.fnmulticam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsWithConfigFoldersAndContainer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("v1.0.27", MultiCamConfig.version);
        assertTrue(new File(MyApplication.localFolderPath).isDirectory());
        assertTrue(MyApplication.fontDir.endsWith(File.separator));
        assertSame(activity, MainActivity.instance);
        assertNotNull(activity.findViewById(R.id.fragment_container));
        assertNotNull(activity.findViewById(R.id.action_bar));
    }
}
