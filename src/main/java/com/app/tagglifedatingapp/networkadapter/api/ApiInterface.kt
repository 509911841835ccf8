/*
 * Declares the Retrofit endpoints the app calls, each returning a Call whose reply is converted
 * into the declared response type. Nearly all of them post to, or get from, one web service script
 * through an absolute URL and pick the operation by its Service query parameter, so Retrofit does
 * not prepend the base URL to them. Only the users/self lookup is relative and resolved against
 * the base URL, and the image download takes its full URL at call time. Most methods send a
 * JsonObject body, two GETs send nothing, and the upload is multipart. Each returned Call runs
 * once, by execute or enqueue, and must be cloned to run again.
 */
package com.app.tagglifedatingapp.networkadapter.api

import com.app.tagglifedatingapp.ui.base.BaseRepository
import com.app.tagglifedatingapp.ui.chatting.repository.ChatMessagesRepository
import com.app.tagglifedatingapp.ui.chatting.repository.ImageUploadRepository
import com.app.tagglifedatingapp.ui.fragments.chatusers.repository.ChatUserRepository
import com.app.tagglifedatingapp.ui.fragments.home.repository.UsersRepository
import com.app.tagglifedatingapp.ui.fragments.inbox.notification.model.NotificationRepository
import com.app.tagglifedatingapp.ui.fragments.receivedtags.repository.SentReceiverTagRepository
import com.app.tagglifedatingapp.ui.login.model.LoginRepository
import com.app.tagglifedatingapp.ui.login.repository.AdvertisementRepository
import com.app.tagglifedatingapp.ui.settings.editprofile.repository.FriendsCategoryRepository
import com.app.tagglifedatingapp.ui.settings.locationsecurity.repository.HideLocationListRepository
import com.app.tagglifedatingapp.ui.settings.locationsecurity.repository.LocationSecurityRepository
import com.google.gson.JsonObject
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ApiInterface {

    /**
     * The JsonObject is written as the request body by the converter set on the Retrofit instance,
     * and the reply is parsed into LoginRepository.
     */
    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=user_login")
    fun userLogin(@Body params: JsonObject): Call<LoginRepository>

    /**
     * The Facebook and Instagram logins reply with the same LoginRepository type as userLogin, so
     * callers can handle all three results alike.
     */
    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=facebooklogin")
    fun loginWithFacebook(@Body params: JsonObject): Call<LoginRepository>

    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=instagramlogin")
    fun loginWithInstagram(@Body params: JsonObject): Call<LoginRepository>

    /**
     * A relative path, so it is resolved against the base URL; the token is appended as an
     * access_token query parameter, and the reply stays a raw JsonObject.
     */
    @GET("users/self")
    fun getInstagramUserDetails(
            @Query("access_token") accessToken: String): Call<JsonObject>

    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=updateuserprofile")
    fun updateProfile(@Body params: JsonObject): Call<LoginRepository>

    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=userlisting")
    fun getUsersList(@Body params: JsonObject): Call<UsersRepository>

    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=getuserprofile")
    fun getUserProfile(@Body params: JsonObject): Call<LoginRepository>

    /**
     * The meet-request, review, location, tag, block and availability actions all reply with
     * BaseRepository, so one result type covers them.
     */
    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=cancelmeetrequest")
    fun cancelMeetRequest(@Body params: JsonObject): Call<BaseRepository>

    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=acceptmeetrequest")
    fun acceptMeetRequest(@Body params: JsonObject): Call<BaseRepository>

    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=givereviewuser")
    fun giveReviewToUser(@Body params: JsonObject): Call<BaseRepository>

    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=updatelocation")
    fun updateLocation(@Body params: JsonObject): Call<BaseRepository>

    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=taguser")
    fun tagUser(@Body params: JsonObject): Call<BaseRepository>

    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=tagaccept")
    fun updateTagRequest(@Body params: JsonObject): Call<BaseRepository>

    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=meetuser")
    fun meetUser(@Body params: JsonObject): Call<BaseRepository>

    /**
     * A GET with no body; the only parameter is the Service value already fixed in the URL.
     */
    @GET("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=listofadvertisment")
    fun getAdvertisement(): Call<AdvertisementRepository>

    @GET("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=GetFriendsCategories")
    fun getFriendCategories(): Call<FriendsCategoryRepository>

    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=blockuser")
    fun blockUser(@Body params: JsonObject): Call<BaseRepository>

    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=update_availability_status")
    fun updateAvailabilityStatus(@Body params: JsonObject): Call<BaseRepository>

    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=listhidelocation")
    fun listHideLocation(@Body params: JsonObject): Call<HideLocationListRepository>

    /**
     * Adding and editing a hidden location both reply with LocationSecurityRepository, while
     * deleting one replies with BaseRepository.
     */
    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=addhidelocation")
    fun addHideLocation(@Body params: JsonObject): Call<LocationSecurityRepository>

    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=edithidelocation")
    fun editHideLocation(@Body params: JsonObject): Call<LocationSecurityRepository>

    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=deletehidelocation")
    fun deleteHideLocation(@Body params: JsonObject): Call<BaseRepository>

    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=noficationlist")
    fun getNotificationsList(@Body params: JsonObject): Call<NotificationRepository>

    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=chatmessagelist")
    fun getChatMessages(@Body params: JsonObject): Call<ChatMessagesRepository>

    /**
     * The annotation has no part name, so the MultipartBody.Part must carry its own
     * Content-Disposition header, for example one built with MultipartBody.Part.createFormData.
     */
    @Multipart
    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=uploadchatfile")
    fun uploadFile(@Part params: MultipartBody.Part): Call<ImageUploadRepository>

    @GET
    @Streaming
    fun downloadImage(@Url fileUrl: String): Call<ResponseBody>

    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=conversionlist")
    fun getChatUsersList(@Body params: JsonObject): Call<ChatUserRepository>

    /**
     * The sent and received tag listings and the sent and received meet listings share
     * SentReceiverTagRepository and differ only in their Service name.
     */
    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=tagusersentlisting")
    fun getSentTags(@Body params: JsonObject): Call<SentReceiverTagRepository>

    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=taguserrequestlisting")
    fun getReceivedTags(@Body params: JsonObject): Call<SentReceiverTagRepository>

    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=meetusersentlisting")
    fun getSentMeetRequests(@Body params: JsonObject): Call<SentReceiverTagRepository>

    @POST("https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=meetuserrequestlisting")
    fun getReceivedMeetRequests(@Body params: JsonObject): Call<SentReceiverTagRepository>

}
