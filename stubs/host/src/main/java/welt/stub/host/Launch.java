/*
 * Stands in for the Android runtime state app_process gives a class on the head unit: runs inside
 * the Robolectric sandbox, sets the unit's properties, uid, pid and a wall clock, publishes the
 * vehicle services (VehicleServices), then runs the target's main on a thread named "main" and
 * exits with its status.
 */
package welt.stub.host;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;

@Config(sdk = 35, shadows = {WallClock.class, RealLinux.class, VehicleServices.Manager.class,
        VehicleServices.RawParcel.class})
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class Launch {
    static final String CLASS = "welt.host.class";
    static final String ARGS = "welt.host.args";

    @Test
    public void run() throws Exception {
        ShadowProcess.setUid(Integer.getInteger("welt.uid", 2000));
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        loadProperties(new File(System.getProperty("welt.properties", "/data/property")));
        VehicleServices.register(new File(System.getProperty("welt.vehicle", "/data/vehicle")));
        WallClock.start();

        String name = (String) System.getProperties().get(CLASS);
        String[] args = (String[]) System.getProperties().get(ARGS);
        ClassLoader loader = new URLClassLoader(classPath(System.getenv("CLASSPATH")),
                Launch.class.getClassLoader());
        Throwable[] error = new Throwable[1];
        Thread main = new Thread(() -> {
            try {
                Class.forName(name, true, loader).getMethod("main", String[].class)
                        .invoke(null, (Object) args);
            } catch (InvocationTargetException e) {
                error[0] = e.getCause();
            } catch (Throwable e) {
                error[0] = e;
            }
        }, "main");
        main.setContextClassLoader(loader);
        main.start();
        main.join();
        if (error[0] != null) {
            error[0].printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    // One property per file: <dir>/<key> holds the value (one trailing newline dropped).
    private static void loadProperties(File dir) throws Exception {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (!file.isFile() || !file.canRead()) continue;
            String value = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if (value.endsWith("\n")) value = value.substring(0, value.length() - 1);
            ShadowSystemProperties.override(file.getName(), value);
        }
    }

    private static URL[] classPath(String value) throws Exception {
        List<URL> urls = new ArrayList<>();
        if (value != null) {
            for (String entry : value.split(":")) {
                if (!entry.isEmpty()) urls.add(new File(entry).toURI().toURL());
            }
        }
        return urls.toArray(new URL[0]);
    }
}
