// Stand-in for Fabric's io.fabric.sdk.android.Kit: the real library can't be had here; only the type
// that Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
