// Stand-in for the Facebook SDK's com.facebook.AccessToken: the token of the account signed in by the
// stand-in LoginManager.
package com.facebook

class AccessToken(val token: String, val userId: String)
