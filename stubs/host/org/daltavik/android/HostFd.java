package org.daltavik.android;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ParcelFileDescriptor.detachFd, which Robolectric lacks: the descriptor's number,
 * left open for the game, which owns it from then on.
 */
@Implements(ParcelFileDescriptor.class)
public class HostFd extends ShadowParcelFileDescriptor {
    static final List<ParcelFileDescriptor> detached = new ArrayList<>();   // never closed
    @RealObject ParcelFileDescriptor real;

    @Implementation
    protected int detachFd() {
        synchronized (detached) { detached.add(real); }
        // Unlike Android's detachFd, this leaves real open, so closing it later still closes the
        // number.
        return ReflectionHelpers.getField(getFileDescriptor(), "fd");
    }
}
