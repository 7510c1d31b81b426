package org.daltavik.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the process environment, which Os.setenv and Os.getenv reach through libcore and
 * which Robolectric's libcore doesn't keep: it starts from the JVM's own environment.
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class HostOs extends ShadowLinux {
    static final Map<String, String> env = new ConcurrentHashMap<>(System.getenv());

    @Implementation
    public void setenv(String name, String value, boolean overwrite) {
        // Unlike libcore, this changes only the map: System.getenv and started processes never see
        // the value.
        if (overwrite) env.put(name, value); else env.putIfAbsent(name, value);
    }

    @Implementation
    public String getenv(String name) { return env.get(name); }

    /** A new process's environment, for a test. */
    public static void reset() {
        env.clear();
        env.putAll(System.getenv());
    }
}
