// Stand-in for the range seekbar library's com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener
// (not served; Java there, so the value is nullable).
package com.crystal.crystalrangeseekbar.interfaces

fun interface OnSeekbarChangeListener {
    fun valueChanged(value: Number?)
}
