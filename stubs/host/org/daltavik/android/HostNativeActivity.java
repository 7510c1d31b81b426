package org.daltavik.android;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for NativeActivity's loading of native code, which Robolectric can't do: onCreate runs
 * as an activity's, then the engine stand-in starts for the library that the manifest names
 * (android.app.lib_name, main by default), as NativeActivity loads lib<name>.so.
 */
@Implements(NativeActivity.class)
public class HostNativeActivity extends ShadowActivity {
    @RealObject NativeActivity activity;

    @Implementation
    protected void onCreate(Bundle saved) {
        // Only Activity's onCreate runs, so NativeActivity's taking of the window's surface and
        // input queue never happens here.
        reflector(ActivityOnCreate.class, activity).onCreate(saved);
        String library = "main";
        try {
            Bundle meta = activity.getPackageManager().getActivityInfo(activity.getComponentName(),
                    PackageManager.GET_META_DATA).metaData;
            // NativeActivity also reads android.app.func_name; this stub ignores it.
            if (meta != null) library = meta.getString("android.app.lib_name", library);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Engine.load(library, activity);
    }

    @ForType(Activity.class)
    interface ActivityOnCreate {
        @Direct void onCreate(Bundle saved);
    }
}
