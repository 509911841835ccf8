// Stand-in for the Facebook SDK's com.facebook.login.LoginResult.
package com.facebook.login

import com.facebook.AccessToken

class LoginResult(val accessToken: AccessToken)
