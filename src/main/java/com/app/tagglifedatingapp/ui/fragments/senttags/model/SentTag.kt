/*
 * Holds a sent tag, identified by an integer id that defaults to zero.
 */
package com.app.tagglifedatingapp.ui.fragments.senttags.model

data class SentTag(
    val id: Int = 0,
)
