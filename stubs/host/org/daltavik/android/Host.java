package org.daltavik.android;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Properties;

/**
 * Robolectric, the Android host of the app here, starting it from an apk that stubs/apk built,
 * which gives the app its package and assets: @App("disco") takes target/apks/disco.apk; without
 * it, the system property app.apk names the apk, or target/apks/plain.apk.
 */
public class Host extends RobolectricTestRunner {
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
    public @interface App { String value(); }

    private final String apk;

    public Host(Class<?> test) throws InitializationError {
        super(test);
        App app = test.getAnnotation(App.class);
        apk = app != null ? "target/apks/" + app.value() + ".apk"
                : System.getProperty("app.apk", "target/apks/plain.apk");
    }

    @Override protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        // Only these two are set, in place of the test_config.properties that
        // RobolectricTestRunner reads from the classpath.
        properties.setProperty("android_merged_manifest", "src/main/AndroidManifest.xml");
        properties.setProperty("android_resource_apk", apk);
        return properties;
    }
}
