/*
 * Drives sign-in for the login screen. It starts either a Facebook SDK login or an Instagram
 * authorization activity and gathers the returned profile fields. It then asks the server whether
 * the account exists, and either stores the user in preferences and reports success to the view,
 * or opens the post-login screen to collect missing details. The loginType field is state shared
 * across steps: it is set when a login starts, reset to guest on most failure paths, decides
 * whether activity results reach Facebook's CallbackManager, and is what saveUserData stores. The
 * hosting activity must route onActivityResult here, or neither social path continues.
 */
package com.app.tagglifedatingapp.ui.login.presenter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.models.Users
import com.app.tagglifedatingapp.preferences.PreferenceInterceptor
import com.app.tagglifedatingapp.ui.login.instagramlogin.view.InstagramLoginActivity
import com.app.tagglifedatingapp.ui.login.model.LoginRepository
import com.app.tagglifedatingapp.ui.login.postlogin.PostLoginActivity
import com.app.tagglifedatingapp.ui.login.repository.AdvertisementRepository
import com.app.tagglifedatingapp.ui.login.view.LoginView
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.Logs
import com.app.tagglifedatingapp.utility.NetworkProvider
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.gson.JsonObject
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.MalformedURLException
import java.net.URL

/*
* Main presenter which handles the facebook login and instagram login request
* */
class LoginPresenter(private val preferences : PreferenceInterceptor,
                     private val view : LoginView) : Callback<LoginRepository>,FacebookCallback<LoginResult>{
    private val TAG = LoginPresenter::class.java.simpleName;
    /**
     * Starts as guest. saveUserData copies it into preferences, so it must already name the real
     * login path when the server response arrives.
     */
    private var loginType = LOGIN_AS_GUEST;
    /**
     * Created once per presenter and registered in init. It only sees activity results that
     * onActivityResult forwards while loginType is Facebook.
     */
    private var callbackManager = CallbackManager.Factory.create()
    private val apiInterface = TaggLifeApplication.instance.apiClient;
    /**
     * These profile fields are filled by the Facebook graph callback or by the Instagram result.
     * They are read later by checkUserLogin and goToPostLoginScreen.
     */
    private var facebookId = "";
    private var instaId = "";
    private var emailId = "";
    private var userName = "";
    private var profilePic = "";
    companion object {
        const val LOGIN_WITH_FACEBOOK = 1;
        const val LOGIN_WITH_INSTAGRAM = 2;
        const val LOGIN_AS_GUEST = 3;
        /**
         * Used both as the request code and as the result code that onActivityResult expects from
         * InstagramLoginActivity.
         */
        const val REQUEST_INSTAGRAM_LOGIN = 1122;
    }
    /**
     * Registering this presenter means Facebook login results arrive in onSuccess, onCancel or
     * onError, but only after callbackManager.onActivityResult is fed.
     */
    init {
        // Register the facebook requests here
        LoginManager.getInstance().registerCallback(callbackManager,this)

    }
    override fun onSuccess(result: LoginResult?) {
        // Fetch user details if loginResult is success or not null
        if (result!=null){
            // The graph request started here continues the flow into checkUserLogin.
            getUserDetailsFromFacebook(result)
        } else
         loginType = LOGIN_AS_GUEST;

    }

    override fun onCancel() {
        // Falling back to guest also stops later activity results from being forwarded to
        // Facebook.
        loginType = LOGIN_AS_GUEST;
    }
    override fun onError(error: FacebookException?) {
        // Only logs the error; the view gets no message on this path.
        loginType = LOGIN_AS_GUEST;
        Logs.printMessages(TAG,error?.message)
    }

    /**
     * Handles transport or conversion failures of the facebookLogin and instagramLogin calls,
     * which use this presenter as their callback.
     */
    override fun onFailure(call: Call<LoginRepository>, t: Throwable) {
          loginType = LOGIN_AS_GUEST;
          view.onHideLoader()
          val errorMessage = view.myContext.getString(R.string.no_server_connection)
          view.onFailed(errorMessage)
    }

    override fun onResponse(call: Call<LoginRepository>, response: Response<LoginRepository>) {

         if (response.isSuccessful && response.body()!=null){
             val apiResponse = response.body();
             // Status 1 counts as a completed login; any other status shows the server's message
             // as a failure.
             val status = apiResponse!!.status;
             if (status ==  1){
                 val userDetails = apiResponse!!.userDetails;
                 // Preferences are written before onSuccess so the next screen can read the stored
                 // user.
                 saveUserData(userDetails)
                 view.onHideLoader()
                 view.onSuccess(apiResponse!!)
             } else {
                 loginType = LOGIN_AS_GUEST;
                 view.onHideLoader()
                 view.onFailed(apiResponse!!.message)
             }
         } else {
             loginType = LOGIN_AS_GUEST;
             view.onHideLoader()
             // Falls back to the generic text only when the HTTP message is null.
             val errorMessage = response.message() ?: view.myContext.getString(R.string.something_wrong)
             view.onFailed(errorMessage)

         }
    }

    /*
    * Get user details from api request on successful facebook login
    * */
    private fun getUserDetailsFromFacebook(result : LoginResult){
        val parameters = Bundle()
        // The fields parameter limits the /me response to these profile fields.
        parameters.putString("fields", "id,name,email,gender")
        val request = GraphRequest.newMeRequest(
                result.accessToken
        ) { json, response ->
            try {
                // getString throws when id is missing, which lands in the outer catch. optString
                // gives an empty string for a missing name or email.
                facebookId = json.getString("id")
                userName = json.optString("name")
                emailId = json.optString("email")
                try {
                    profilePic = URL("http://graph.facebook.com/" + facebookId + "/picture?type=large").toString();
                    Log.e("Facebook Profile /Email", profilePic + "----"+ emailId)
                } catch (e: MalformedURLException) {
                    Logs.printMessages(TAG+" -- Facebook -- ",e.message)
                }

                    // Because it runs inside the outer try, an exception thrown by checkUserLogin
                    // also ends in the generic failure message.
                    checkUserLogin()

            } catch (e: Exception) {
                Logs.printMessages(TAG+" -- Facebook -- ",e.message)
                loginType = LOGIN_AS_GUEST;
                view.onHideLoader()
                view.onFailed(view.myContext.getString(R.string.something_wrong))
            }
        }
        request.setParameters(parameters)
        // The callback runs later, so the loader is shown right after the request is queued.
        request.executeAsync()
        // Make progress loader visible once the execution is started
        view.onShowLoader()
    }

    /*
    * Service call for tagg life login with facebook
    * */
    private fun facebookLogin(id : String, emailId : String,userName : String, profilePic : String,gender : String,fCategoryId : Int, birthDate : String,isRomentic : Int){
        // Builds the registration body from the values that logMein passes in. The name, location
        // and last-name fields not collected here are sent as empty strings.
        val apiParams = JsonObject()
        apiParams.addProperty("facebook_id",id)
        apiParams.addProperty("email_id",emailId)
        apiParams.addProperty("first_name",userName)
        apiParams.addProperty("profile_pic",profilePic)
        apiParams.addProperty("gender",gender)
        apiParams.addProperty("is_romantic",isRomentic)
        apiParams.addProperty("friend_category_id",fCategoryId)
        apiParams.addProperty("dob",birthDate)


        apiParams.addProperty("last_name","")
        apiParams.addProperty("latitude","")
        apiParams.addProperty("longitude","")
        apiParams.addProperty("device_type","android")
        apiParams.addProperty("device_token",preferences.deviceToken)
        view.onShowLoader()
        loginType = LOGIN_WITH_FACEBOOK
        // Ends the SDK session once the profile is captured, then hands the server reply to this
        // presenter's onResponse.
        LoginManager.getInstance().logOut()
        apiInterface.loginWithFacebook(apiParams).enqueue(this)

    }

    /*
    * Service call for tagg life login with instagram
    * */
    private fun instagramLogin(id : String, emailId : String, userName : String,profilePic : String,gender : String,fCategoryId : Int,birthDate : String,isRomentic : Int){
        // Same body as the Facebook call, plus is_in_relationship fixed at 0 and a trimmed device
        // token. No Facebook logout happens on this path.
        val apiParams = JsonObject()

        apiParams.addProperty("instagram_id",id)
        apiParams.addProperty("first_name",userName)
        apiParams.addProperty("profile_pic",profilePic)
        apiParams.addProperty("email_id",emailId)
        apiParams.addProperty("gender",gender)
        apiParams.addProperty("is_romantic",isRomentic)
        apiParams.addProperty("friend_category_id",fCategoryId)
        apiParams.addProperty("is_in_relationship",0)
        apiParams.addProperty("dob",birthDate)
        apiParams.addProperty("last_name","")
        apiParams.addProperty("latitude","")
        apiParams.addProperty("longitude","")
        apiParams.addProperty("device_type","android")
        apiParams.addProperty("device_token",preferences.deviceToken.trim())
        Log.e("test000",id)

        view.onShowLoader()
        loginType = LOGIN_WITH_INSTAGRAM;

        apiInterface.loginWithInstagram(apiParams).enqueue(this)

    }

    /*
    * Check user with particular social media
    * */
    private fun checkUserLogin(){
        // Without a connection it hides the loader and reports no connection, leaving loginType
        // unchanged.
        if (NetworkProvider.isConnected(view.myContext)) {
            val apiParams = JsonObject()
            Log.e("test000","checkUserLogin ---- "+instaId)
            // Both IDs are always sent, and one of them is expected to be empty. The Instagram
            // path clears facebookId before calling here.
            apiParams.addProperty("instagram_id",instaId)
            apiParams.addProperty("facebook_id",facebookId)
            apiParams.addProperty("device_type","android")
            apiParams.addProperty("device_token",preferences.deviceToken.trim())
            view.onShowLoader()
            checkUserInfo(apiParams)
        } else {
            view.onHideLoader()
            view.noConnection()
        }
    }

    /*
    * Api call for all login screen
    * */
    private fun checkUserInfo(apiParams : JsonObject){
          // Uses its own anonymous callback rather than the presenter's, so a reply here never
          // goes through saveUserData via onResponse.
          apiInterface.userLogin(apiParams).enqueue(object : Callback<LoginRepository>{
              override fun onFailure(call: Call<LoginRepository>, t: Throwable) {
                  loginType = LOGIN_AS_GUEST;
                  view.onHideLoader()
                  val errorMessage = view.myContext.getString(R.string.no_server_connection)
                  view.onFailed(errorMessage)
              }

              override fun onResponse(call: Call<LoginRepository>, response: Response<LoginRepository>) {
                  if (response.isSuccessful && response.body()!=null){
                      val apiResponse = response.body();
                      val status = apiResponse!!.status
                      // Status 1 with a non-empty date of birth and gender means the profile is
                      // complete. Status 1 with either field empty also goes to the post-login
                      // screen.
                      if (status == 1){
                          val userDetails = apiResponse!!.userDetails
                          view.onHideLoader()
                          if (userDetails.dateOfBirth.isNotEmpty() && userDetails.gender.isNotEmpty()){
                              saveUserData(userDetails)
                              view.onSuccess(apiResponse!!)
                          } else {
                              goToPostLoginScreen()
                          }
                      } else {
                          // Any other status is treated as an unknown user: loginType drops to
                          // guest and the post-login screen collects the details.
                          loginType = LOGIN_AS_GUEST;
                          view.onHideLoader()
                          goToPostLoginScreen()
                      }
                  } else {
                      loginType = LOGIN_AS_GUEST;
                      view.onHideLoader()
                      val errorMessage = response.message() ?: view.myContext.getString(R.string.something_wrong)
                      view.onFailed(errorMessage)
                  }
              }
          })
    }

    /*
    * User details we are maintaining
    * */
    private fun saveUserData(user : Users){
        // Copies the server user into preferences. The filter settings are seeded from the user's
        // own romantic flag and friend category, and the filter distance is fixed at "5".
        preferences.userId  = user.userId.toString()
        preferences.setEmailId(user.getEmailId())
        preferences.setFirstName(user.getFirstName())
        preferences.isRomantic = user.isRomantic
        preferences.friendCategoryId = user.friendCategoryId
        preferences.friendCategoryText = user.friendCategoryText
        preferences.filterIsRomantic = user.isRomantic
        preferences.filterFriendCategoryId = user.friendCategoryId.toInt()
        preferences.filterFriendCategoryText = user.friendCategoryText
        preferences.setFilterDistance("5")
        preferences.availabilityStatus = user.getAvailabilityStatus()
        preferences.setLastName(user.getLastName())
        preferences.setFacebookId(user.getFacebookId())
        preferences.setInstagramId(user.getInstagramId())
        Log.e("LOGINTYPE",loginType.toString())

        // Stores whichever path loginType names at the moment of the call.
        preferences.loginType = loginType

        preferences.profilePic = user.profilePic

        // Converts the server date to the display format, for example "1990-04-15" becomes
        // "04/15/1990".
        preferences.dateOfBirth = CommonUtility.changeDateFormat("yyyy-MM-dd","MM/dd/yyyy",user.dateOfBirth)

        preferences.setAddress(user.getAddress());
        preferences.gender = user.gender

    }

    /*
    * If user don't have personal details go to that screen
    * */
    private fun goToPostLoginScreen(){
        // Passes the collected identity fields as extras and starts the activity from the view's
        // context.
        val intent = Intent(view.myContext, PostLoginActivity::class.java)
        intent.putExtra("email_id",emailId);
        intent.putExtra("facebook_id",facebookId);
        Log.e("test000","goToPostLoginScreen_"+instaId)
        intent.putExtra("instagram_id",instaId)
        intent.putExtra("user_name",userName);
        intent.putExtra("profile_pic",profilePic);
        view.myContext.startActivity(intent)

    }

    /**
     * Independent of login state. It only calls onLoadAdvertisement when status is 1 and isDisplay
     * returns "1". Exceptions are logged, and transport failures are ignored.
     */
    fun getAdvertisement(){
        apiInterface.getAdvertisement().enqueue(object : Callback<AdvertisementRepository>{
            override fun onResponse(call: Call<AdvertisementRepository>, response: Response<AdvertisementRepository>) {
                try {
                    if (response.isSuccessful){
                        val apiResponse = response.body();
                        if (apiResponse!=null && apiResponse.status==1){
                            val advertisement = apiResponse.advertisementDetails.advertisement;
                            if (advertisement.isDisplay() == "1")
                                view.onLoadAdvertisement(advertisement)
                        }
                    }
                } catch (e: Exception) {
                    Logs.printMessages(TAG,e.message)
                }
            }

            override fun onFailure(call: Call<AdvertisementRepository>, t: Throwable) {

            }
        })
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?){
        // Both codes must equal REQUEST_INSTAGRAM_LOGIN. The "details" extra holds JSON whose
        // "data" object carries id, username and profile_picture.
        if (requestCode== REQUEST_INSTAGRAM_LOGIN  && resultCode== REQUEST_INSTAGRAM_LOGIN ){
            if (data != null) {
                // If result is success parse the response and fetch all details
                val responseFromInsta = data.getStringExtra("details");
                val jsonMainObject = JSONObject(responseFromInsta);
                val jsonObject = jsonMainObject.optJSONObject("data");
                Logs.printMessages(TAG,jsonObject.toString())
                // Clears values left by an earlier Facebook attempt. The Instagram data supplies
                // no email, so emailId stays empty.
                instaId = ""
                facebookId = ""
                emailId = ""
                // A missing id becomes "0".
                instaId = jsonObject.optString("id","0");
                Logs.printMessages(TAG,instaId);
                userName = jsonObject.optString("username").trim()
                profilePic = jsonObject.optString("profile_picture").trim();
                loginType = LOGIN_WITH_INSTAGRAM;
                // Invoke check user api
                checkUserLogin();
            }
        } else {
            /*
            * Forward the result to Facebook only if login type is facebook
            * */

            if (loginType== LOGIN_WITH_FACEBOOK)
                // Any other result is dropped unless a Facebook login is in progress.
                callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Logging out first makes the SDK start a fresh login. Setting loginType before the login lets
     * the returning activity result be forwarded to Facebook.
     */
    fun performFacebookLogin(activity: Activity){
        if (NetworkProvider.isConnected(view.myContext)){
            LoginManager.getInstance().logOut()
            loginType = LOGIN_WITH_FACEBOOK
            // Requests the email, user_birthday and public_profile read permissions.
            LoginManager.getInstance().logInWithReadPermissions(activity, mutableListOf("email", "user_birthday", "public_profile"))
        } else {
            view.noConnection()
        }
    }
    /**
     * loginType is not changed here; onActivityResult sets it when the Instagram data arrives.
     */
    fun performInstagramLogin(activity: Activity) {
        // Open Instagram authorization view
        if (NetworkProvider.isConnected(view.myContext)){
            activity.startActivityForResult(Intent(view.myContext, InstagramLoginActivity::class.java),
                    REQUEST_INSTAGRAM_LOGIN)
        } else {
            view.noConnection()
        }

    }
    /**
     * A Facebook ID takes priority over an Instagram ID. If both are empty, nothing is sent and no
     * loader is shown.
     */
    fun logMein(fbId : String, instaId : String,emailId: String, userName : String,
                profilePic : String, fCategoryId : Int, gender : String, birthDate : String,isRomentic: Int) {
        if (fbId.isNotEmpty()) {
            facebookLogin(fbId, emailId, userName, profilePic,gender,fCategoryId,birthDate,isRomentic)
        } else if(instaId.isNotEmpty()) {
            instagramLogin(instaId, emailId, userName, profilePic,gender,fCategoryId,birthDate,isRomentic);
        }
    }

    /**
     * Needs no server call: it stores userId "0" and the guest type, then reports success with an
     * empty Users object.
     */
    fun performGuestLogin(){
        preferences.userId = "0"
        preferences.loginType = LOGIN_AS_GUEST
        val user = Users()
        view.onSuccess(LoginRepository(user))
    }

}
