// Stand-in for Fabric's io.fabric.sdk.android.Kit (the Fabric SDK is not served): a kit Fabric.with can take.
package io.fabric.sdk.android

abstract class Kit
