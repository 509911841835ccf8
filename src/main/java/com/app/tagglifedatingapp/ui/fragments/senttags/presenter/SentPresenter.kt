/*
 * Presenter for the sent-tags screen; it keeps the SentView it is built with and declares nothing
 * else.
 */
package com.app.tagglifedatingapp.ui.fragments.senttags.presenter

import com.app.tagglifedatingapp.ui.fragments.senttags.view.SentView

class SentPresenter
    (
    private val view: SentView,
) {}
