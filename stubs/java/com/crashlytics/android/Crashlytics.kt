// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics is not served): a no-op kit for Fabric.with.
package com.crashlytics.android

import io.fabric.sdk.android.Kit

class Crashlytics : Kit()
