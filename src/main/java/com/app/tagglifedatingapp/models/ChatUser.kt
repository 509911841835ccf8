/*
 * Realm-persisted record of one chat contact, keyed by the other user's id and holding the
 * conversation id, names, profile picture, profile details and last-message date. Every field is
 * private, and each String getter turns a stored null into an empty string, so callers never
 * receive null. Setters exist only for the id, conversation id, names, picture and last-message
 * date; the remaining profile fields can only be read through this class.
 */
package com.app.tagglifedatingapp.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import io.realm.annotations.RealmField

@RealmClass
open class ChatUser : RealmObject {

    private var modified_date: String? = null
    private var last_message_date: String = ""
    /**
     * Primary key, so Realm holds at most one ChatUser for each other user id.
     */
    @PrimaryKey
    private var other_user_id: Int = 0
    /**
     * Stored in the Realm schema under the column name "conversionId", not the Kotlin property
     * name.
     */
    @RealmField(name = "conversionId")
    private var conversion_id: Int = 0
    private var other_user_first_name: String? = null
    private var other_user_last_name: String? = null
    private var other_user_profile_pic: String? = null

    private var about: String? = null
    private var address: String? = null
    private var emailId: String? = null
    private var dateOfBirth: String? = null
    private var gender: String? = null
    private var city: String? = null

    private var contactNumber: String? = null
    private var rating: String? = null
    private var badge: String? = null

    /**
     * Realm needs a no-argument constructor; this one also starts every String field as "" so a
     * fresh object reads as empty rather than null.
     */
    constructor() {
        address = ""
        about = ""
        city = ""
        badge = ""
        emailId = ""
        other_user_first_name = ""
        other_user_last_name = ""
        other_user_profile_pic = ""
        dateOfBirth = ""
        gender = ""
        contactNumber = ""
        rating = ""
        modified_date = ""
        last_message_date = ""
    }

    fun getUserId(): Int {
        return other_user_id
    }

    fun setUserId(userId: Int) {
        other_user_id = userId
    }

    fun getConversionId(): Int {
        return conversion_id
    }

    fun setConversionId(conversionId: Int) {
        this.conversion_id = conversionId
    }

    fun getFirstName(): String {
        return other_user_first_name ?: ""
    }

    fun setFirstName(firstName: String) {
        other_user_first_name = firstName
    }

    fun getLastName(): String {
        return other_user_last_name ?: ""
    }

    fun setLastName(lastName: String) {
        other_user_last_name = lastName
    }

    fun getProfilePic(): String {
        return other_user_profile_pic ?: ""
    }

    fun setProfilePic(profileUrl: String) {
        other_user_profile_pic = profileUrl
    }

    fun getLastMessageDate(): String {
        return last_message_date
    }

    fun setLastMessageDate(lastMessageDate: String) {
        this.last_message_date = lastMessageDate
    }

    fun getEmailId(): String {
        return emailId ?: ""
    }

    fun getAddress(): String {
        return address ?: ""
    }

    fun getDateOfBirth(): String {
        return dateOfBirth ?: ""
    }

    fun getAbout(): String {
        return about ?: ""
    }

    fun getCity(): String {
        return city ?: ""
    }

    fun getGender(): String {
        return gender ?: ""

    }

    fun getContactNumber(): String {
        return contactNumber ?: ""

    }

    fun getBadge(): String {
        return badge ?: ""
    }

    fun getRating(): String {
        return rating ?: ""
    }

    /**
     * Returns modified_date, not last_message_date.
     */
    fun getDate(): String {
        return modified_date ?: ""
    }

    /**
     * Joins the first and last name with one space, so both empty gives " " and "Ana" with ""
     * gives "Ana ".
     */
    fun getUserName(): String {
        return getFirstName() + " " + getLastName()
    }


}
