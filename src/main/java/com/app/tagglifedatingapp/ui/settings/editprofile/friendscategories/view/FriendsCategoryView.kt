/*
 * Callback contract for the friend category screen, joining the API result callbacks with the
 * general view methods.
 */
package com.app.tagglifedatingapp.ui.settings.editprofile.friendscategories.view

import com.app.tagglifedatingapp.callbacks.GeneralView
import com.app.tagglifedatingapp.models.FriendCategory
import com.app.tagglifedatingapp.networkadapter.api.ApiCallback

interface FriendsCategoryView : ApiCallback<List<FriendCategory>>, GeneralView
