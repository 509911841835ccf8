package com.app.tagglifedatingapp.ui.login.view

import com.app.tagglifedatingapp.callbacks.GeneralView
import com.app.tagglifedatingapp.models.Advertisement
import com.app.tagglifedatingapp.networkadapter.api.ApiCallback
import com.app.tagglifedatingapp.ui.login.model.LoginRepository

/**
 * An interface communicator between LoginActivity and LoginPresenter.
 */
interface LoginView : ApiCallback<LoginRepository>, GeneralView
