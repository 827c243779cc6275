/*
 * Base class for the SDK tests. Before each test it builds a private copy of the sample venue and
 * starts a local manager server on it. It then puts the server's address in the manager URL system
 * property, prepares the application and nulls the SDK's static fields. After each test it clears
 * the property and stops the server. loaded() creates the shared SDK, sets the namespace and waits
 * until the result listener has answered once and both maps are loaded; subclasses use server,
 * data and context directly.
 */
package com.elderex.indoorlocation;

import static com.elderex.hmap.AppHost.await;

import android.app.Application;

import com.elderex.hmap.AppHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.ArrayList;
import java.util.List;

import manager.ManagerServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** A fresh SDK process with the manager stand-in serving a copy of its sample venue. */
@Config(shadows = GpsStatusShadowLocationManager.class)
public abstract class SdkFixture {

    ManagerServer server;
    Path data;
    Application context;
    /**
     * Each listener from listener() appends here, so loaded() can wait for the first answer.
     */
    final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // the server's data is copied, so a test may change it
        data = Files.createTempDirectory("manager");
        // Files.walk visits each directory before its contents, so each directory is created
        // before the files that go in it. The root itself maps onto data, which REPLACE_EXISTING
        // lets it overwrite while it is still empty.
        try (Stream<Path> files = Files.walk(Paths.get("stubs/manager/data"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(Paths.get("stubs/manager/data").relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        server = ManagerServer.start(0, data);
        System.setProperty("elderex.manager.url", server.address());
        context = RuntimeEnvironment.getApplication();
        AppHost.prepare(context);
        // a fresh process: no SDK created yet
        ReflectionHelpers.setStaticField(ElderexIndoorLocationSDK.class, "implementationSdk", null);
        ReflectionHelpers.setStaticField(ElderexIndoorLocationSDK.class, "sharedInstance", null);
        // The implementation class's application field is cleared as well.
        ReflectionHelpers.setStaticField(com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK.class, "application", null);
    }

    @After
    public void tearDown() {
        System.clearProperty("elderex.manager.url");
        server.stop();
    }

    ElderexResultListener listener() {
        return new ElderexResultListener() {
            public void success() {
                results.add("success");
            }

            public void error(String errorMessage) {
                results.add(errorMessage);
            }
        };
    }

    ElderexIndoorLocationSDK loaded() throws Exception {
        ElderexIndoorLocationSDK sdk = ElderexIndoorLocationSDK.getSharedInstance(context);
        sdk.setNamespace("hmap-demo", listener());
        // Exactly one answer, success or an error message, and two maps, map-rdc and map-etage1.
        await(() -> results.size() == 1 && sdk.getIndoorLocationManager().getMaps().size() == 2);
        return sdk;
    }

    /** The manager publishes a new first floor at level 20, and maybe drops the ground floor. */
    void publishUpdate(boolean dropGroundFloor) throws Exception {
        Path application = data.resolve("u_applications/hmap-demo.json");
        String json = Files.readString(application).replace("2026-01-12T08:00:00Z", "2026-02-01T08:00:00Z");
        if (dropGroundFloor) {
            json = json.replaceFirst("(?s)\\{\\s*\"id\": 1,\\s*\"uuid\": \"map-rdc\".*?\\},\\s*(\\{\\s*\"id\": 2)", "$1");
        }
        Files.writeString(application, json);
        Path floor = data.resolve("floor_map_configuration/map-etage1.json");
        Files.writeString(floor, Files.readString(floor).replace("\"level\": 10", "\"level\": 20"));
    }
}
