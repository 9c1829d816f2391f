// Stand-in for Fabric, which can't be had here: crash reporting is not started.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    @JvmStatic
    fun with(context: Context, vararg kits: Any) {}
}
