/*
 * A selectable category entry whose getText maps a null text to "".
 */
package com.app.tagglifedatingapp.models

data class FriendCategory(
        val id: Int,
        private val text: String? = "",
        var isSelected: Boolean = false
)
{
    fun getText(): String = text?:""
}
