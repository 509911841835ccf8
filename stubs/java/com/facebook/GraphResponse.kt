// Stand-in for the Facebook SDK's com.facebook.GraphResponse: what a stand-in graph request returned.
package com.facebook

import org.json.JSONObject

class GraphResponse(val jsonObject: JSONObject?, val error: FacebookException?)
