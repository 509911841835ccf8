/*
 * Joins the typed API result callbacks for a list of notification models with the general view
 * callbacks the presenter calls.
 */
package com.app.tagglifedatingapp.ui.fragments.inbox.notification.view

import com.app.tagglifedatingapp.callbacks.GeneralView
import com.app.tagglifedatingapp.networkadapter.api.ApiCallback
import com.app.tagglifedatingapp.ui.fragments.inbox.notification.model.NotificationRepository

interface NotificationInteractor: ApiCallback<List<NotificationRepository.NotificationModel>>, GeneralView {
}
