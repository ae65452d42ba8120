/*
 * Reaches a RemoteCameraHandler's private connection objects by reflection, so tests can hand it a
 * live CameraStandIn session without its usual connect path.
 */
package com.zenlavik.fnmulticam.remote.camera;

import com.zenlavik.connection.ConnectionManager;
import com.zenlavik.connection.impl.DirectConnectionFactory;
import com.zenlavik.discovery.DiscoveryFacade;
import com.zenlavik.standin.CameraStandIn;

import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/**
 * Tests begin behind the access check: the camera's connection is opened with
 * ConnectionManager.connect(new DirectConnectionFactory(), ...), which the check does not guard,
 * and the handler takes the open reply as its connect() does after an accepted open.
 */
public class BehindTheCheck {

    public static HashMap<String, Object> open(RemoteCameraHandler handler, CameraStandIn camera) {
        // The names cameraConnection and store are resolved by reflection, so renaming either
        // field breaks this at run time rather than at compile time.
        DiscoveryFacade facade = ReflectionHelpers.getField(handler, "cameraConnection");
        ConnectionManager store = ReflectionHelpers.getField(facade, "store");
        HashMap<String, Object> reply = store.connect(new DirectConnectionFactory(), camera.getAddress(), true, -1);
        // Any non-zero errorCode fails the test before the handler is touched.
        assertEquals(0, reply.get("errorCode"));
        handler.info.chip = (String) reply.get("chip");
        handler.info.model = (String) reply.get("model");
        handler.info.path = (String) reply.get("root_path");
        handler.info.secPostfix = (String) reply.get("sec_postfix");
        ReflectionHelpers.setField(handler, "settingInfos", reply.get("settinginfos"));
        handler.info.settings.clear();
        // Registering last means status and file callbacks reach the handler only after its info
        // and settings are filled in.
        facade.registerCallback(handler);
        return reply;
    }
}
