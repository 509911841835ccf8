/*
 * Wraps an optional list of SentTag and hands it out, giving an empty list when none was supplied.
 */
package com.app.tagglifedatingapp.ui.fragments.senttags.repository

import com.app.tagglifedatingapp.ui.fragments.senttags.model.SentTag

class SentTagRepository
(
    private val sentTagList: MutableList<SentTag>?,
) {

    fun getSentTagList(): MutableList<SentTag> {
        // With a null list, each call creates a new empty list, so changes made to that list are
        // not kept.
        return sentTagList ?: mutableListOf()
    }
}
