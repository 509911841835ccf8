// Stand-in for Fabric's io.fabric.sdk.android.Fabric (the Fabric SDK is not served): a no-op that only
// keeps the kits it was given; nothing is started and nothing is sent.
package io.fabric.sdk.android

import android.content.Context

class Fabric private constructor(val kits: List<Kit>) {

    companion object {
        @JvmStatic
        fun with(context: Context, vararg kits: Kit): Fabric = Fabric(kits.toList())
    }
}
