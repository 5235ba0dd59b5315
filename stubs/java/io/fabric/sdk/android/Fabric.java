package io.fabric.sdk.android;

import android.content.Context;

// Stand-in for the Fabric SDK, which no registry here serves: with() starts no kit and sends
// nothing; it only lets MainActivity's Fabric.with(...) call compile and run.
public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
