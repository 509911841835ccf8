// Stand-in for the range seekbar library's com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener
// (not served; Java there, so the values are nullable).
package com.crystal.crystalrangeseekbar.interfaces

fun interface OnRangeSeekbarChangeListener {
    fun valueChanged(minValue: Number?, maxValue: Number?)
}
