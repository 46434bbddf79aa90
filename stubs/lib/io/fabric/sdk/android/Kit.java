package io.fabric.sdk.android;

// Stands in for Fabric's Kit: a service Fabric.with starts.
public interface Kit {
}
