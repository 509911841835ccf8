/*
 * Holds one user record as read from JSON through Gson's SerializedName keys and passed between
 * Android components as a Parcelable. Most fields are private and nullable, and the public getters
 * turn null or empty values into fixed defaults such as an empty string, "0", "0.0" or "1".
 * Besides the public userId, only the tagged and blocked flags can change after creation, through
 * their setters.
 */
package com.app.tagglifedatingapp.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize writes and restores every primary constructor property, private ones included. As a
 * data class, equals and hashCode also cover all of them, including the mutable flags.
 */
@Parcelize
data class Users(
    @SerializedName("user_id")
    var userId: Int = 0,

    @SerializedName("login_type")
    private val loginType: Int = 0,
    @SerializedName("address")
    private val address: String? = "",
    private val about: String? = "",
    @SerializedName("city")
    private val city: String? = "",

    @SerializedName("badge")
    private val badge: String? = "",
    @SerializedName("availability_status")

    private val availabilityStatus: String? = "",
    @SerializedName("email_id")
    private val emailId: String? = "",
    @SerializedName("facebook_id")
    private val facebookId: String? = "",

    @SerializedName("instagram_id")
    private val instagramId: String? = "",
    @SerializedName("latitude")
    private val latitude: String? = "",
    @SerializedName("longitude")
    private val longitude: String? = "",

    @SerializedName("first_name")
    private val firstName: String? = "",
    @SerializedName("last_name")
    private val lastName: String? = "",

    @SerializedName("profile_pic")
    private val profiePic: String? = "",
    @SerializedName("is_tagged")
    private var tagged: String? = "0",
    @SerializedName("is_block")
    private var isBlocked: String? = "0",

    @SerializedName("is_meet")
    private val isMeet: String? = "0",
    @SerializedName("is_home_base")
    private val isAtHomeBase: String? = "0",

    @SerializedName("dob")
    private val dob: String? = "",
    @SerializedName("gender")
    private val genderValue: String? = "",

    @SerializedName("is_romantic")
    private val romantic: Int = 0,
    @SerializedName("friend_category_id")
    private val fCategoryId: Int = 0,
    @SerializedName("text")
    private val fCategoryText: String? = "",

    @SerializedName("is_in_relationship")
    private val inRelationShip: Int = 0,
    @SerializedName("is_in_family")
    private val inFamily: Int = 0,

    @SerializedName("mobile_number")
    private val contactNumber: String? = "",
    @SerializedName("rating_star")
    private val rating: String? = "0",


    @SerializedName("sender_id")
    private val senderId: Int = 0,
    @SerializedName("receiver_id")
    private val receiverId: Int = 0

) : Parcelable {
    fun getEmailId(): String {
        return emailId.orEmpty()
    }

    fun getFacebookId(): String {
        return facebookId.orEmpty()
    }

    fun getInstagramId(): String {
        return instagramId.orEmpty()
    }

    // An absent or empty status reads as "1", unlike the "0" default that the flag getters below
    // use.
    fun getAvailabilityStatus(): String {
        return if (availabilityStatus.isNullOrEmpty()) "1" else availabilityStatus
    }

    // Null or empty coordinates become "0.0". The return type stays nullable, although this getter
    // and the longitude one never return null.
    fun getLatitude(): String? = if (latitude.isNullOrEmpty()) "0.0" else latitude

    fun getLongitude(): String? = if (longitude.isNullOrEmpty()) "0.0" else longitude
    fun getFirstName(): String {
        return firstName.orEmpty()
    }

    fun getLastName(): String {
        return lastName.orEmpty()
    }

    val profilePic: String get() {
        return profiePic.orEmpty()
    }

    fun getAddress(): String {
        return address.orEmpty()
    }

    // Unlike the other flag getters, only null falls back to "0"; an empty string is returned as
    // it is.
    fun isMeet(): String {
        return isMeet ?: "0"
    }

    val dateOfBirth: String get() {
        return dob.orEmpty()
    }

    fun getAbout(): String {
        return about.orEmpty()
    }

    fun getCity(): String {
        return city.orEmpty()
    }

    val gender: String get() {
        return genderValue.orEmpty()
    }

    fun getContactNumber(): String {
        return contactNumber.orEmpty()
    }

    fun getBadge(): String {
        return badge.orEmpty()
    }

    // The literal text "null" also counts as missing, so null, "" and "null" all give "0", while
    // "4.5" is returned unchanged.
    fun getRating(): String {
        return if (rating.isNullOrEmpty() || rating.equals("null")) "0" else rating
    }

    fun getReceiverId(): Int {
        return receiverId
    }

    val isRomantic: Int get() {
        return romantic
    }

    // The integer id is returned as text, so a missing id reads as "0".
    val friendCategoryId: String get() {
        return fCategoryId.toString()
    }

    val friendCategoryText: String get() {
        return fCategoryText.orEmpty()
    }

    fun getInRelation(): Int {
        return inRelationShip
    }

    fun getInFamily(): Int {
        return inFamily
    }

    fun getSenderId(): Int {
        return senderId
    }

    fun isTagged(): String? {
        return if (tagged.isNullOrEmpty()) "0" else tagged
    }

    // Stores the value as given. An empty string stored here still reads back as "0" through
    // isTagged.
    fun setTagged(tagStatus: String) {
        this.tagged = tagStatus
    }

    val isBlock: String? get() {
        return if (isBlocked.isNullOrEmpty()) "0" else isBlocked
    }

    // Stores the value as given; isBlock maps null or empty back to "0".
    fun setBlocked(isBlocked: String) {
        this.isBlocked = isBlocked
    }

    fun isAtHomeBase(): String? {
        return if (isAtHomeBase.isNullOrEmpty()) "0" else isAtHomeBase
    }

    // Joins the normalized names with one space, so a missing part leaves a stray space: first
    // name "X" with a null last name gives "X ".
    val userName: String get() {
        return "${getFirstName()} ${getLastName()}"
    }
}
