// Stand-in for the Facebook SDK's com.facebook.FacebookCallback (Java there, so the parameters are nullable).
package com.facebook

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT?)
    fun onCancel()
    fun onError(error: FacebookException?)
}
