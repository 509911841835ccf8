/*
 * Declares the storage contract for session, profile, filter and notification settings, together
 * with the key strings they are saved under. MyPreferenceManager implements it over
 * SharedPreferences, so callers can depend on this interface and never handle the keys themselves.
 * Values are exposed either as getter and setter method pairs or as Kotlin properties. The
 * notification flags pair a read-only property with a separate setter method.
 */
package com.app.tagglifedatingapp.preferences

interface PreferenceInterceptor {
    /**
     * Each constant is the key a value is stored under. Changing a string leaves data saved under
     * the old key unreachable, and the matching getter then returns its default.
     */
    companion object {
        const val PREF_USER_ID = "pref_user_id"
        const val PREF_LOGIN_TYPE = "pref_login_type"
        const val PREF_ISROMANTIC = "pref_isromantic"
        const val PREF_ISINRELATION = "pref_isInRelationship"
        const val PREF_ISINFAMILY = "pref_infamily"
        const val PREF_AVAILABILITY_STATUS = "pref_availability_status"
        const val PREF_DEVICE_TOKEN = "pref_device_token"
        const val PREF_EMAIL_ID = "pref_email_id"
        const val PREF_PASSWORD = "pref_password"
        const val PREF_ADDRESS = "pref_address"
        const val PREF_FACEBOOK_ID = "pref_facebook_id"
        const val PREF_GENDER = "pref_gender"
        const val PREF_INSTAGRAM_ID = "pref_instagram_id"
        const val PREF_LAST_LATITUDE = "pref_last_latitude"
        const val PREF_LAST_LONGITUDE = "pref_last_longitude"
        const val PREF_PROFILE_PIC = "pref_profile_pic"
        const val PREF_DATE_OF_BIRTH = "pref_date_of_birth"
        const val PREF_FIRST_NAME = "pref_first_name"
        const val PREF_LAST_NAME = "pref_last_name"
        const val PREF_ACCESS_TOKEN_INSTA = "pref_access_token_insta"
        const val PREF_BADGE = "pref_badge"
        const val PREF_FRIEND_CATEGORY_ID = "pref_friend_category_id"
        const val PREF_FRIEND_CATEGORY_TEXT = "pref_friend_category_text"
        const val PREF_FRIEND_NOTIFICATION = "pref_friend_notification"
        const val PREF_MESSAGES = "pref_messages"
        const val PREF_IS_SHOW_WELCOME_POPUP = "pref_is_show_welcome_popup"

        /**
         * Filter keys are separate from the profile keys, so saving a filter gender or category
         * never overwrites the user's own gender or category.
         */
        const val PREF_FILTER_MIN_AGE="pref_filter_min_age"
        const val PREF_FILTER_MAX_AGE="pref_filter_max_age"
        const val PREF_FILTER_DISTANCE="pref_filter_distance"
        const val PREF_FILTER_GENDER="pref_filter_gender"
        const val PREF_FILTER_IS_ROMANTIC="pref_filter_is_romantic"
        const val PREF_FILTER_FRIEND_CATEGORY_TEXT="pref_filter_friend_category_text"
        const val PREF_FILTER_FRIEND_CATEGORY_ID="pref_filter_friend_category_id"

    }

    fun setFilterMinAge(minAge:String)
    fun getFilterMinAge(): String

    fun setFilterMaxAge(maxAge:String)
    fun getFilterMaxAge(): String

    fun setFilterGender(gender:String)
    fun getFilterGender(): String

    fun setFilterDistance(distance:String)
    fun getFilterDistance(): String

    /**
     * filterIsRomantic and filterFriendCategoryId are Ints, while friendCategoryId is a String. An
     * implementation must keep each key on a single type, or typed reads of that key fail.
     */
    var filterIsRomantic: Int

    var filterFriendCategoryId: Int

    var filterFriendCategoryText: String

    var userId: String

    var loginType: Int

    var isRomantic: Int

    fun getInRelation(): Int
    fun setInRelation(inRelation: Int)

    fun getInFamily(): Int
    fun setInFamily(inFamily: Int)

    var availabilityStatus: String

    var deviceToken: String

    fun getEmailId(): String
    fun setEmailId(emailId: String)

    fun getPassword(): String
    fun setPassword(password: String)

    fun getAddress(): String
    fun setAddress(address: String)

    fun getFacebookId(): String
    fun setFacebookId(facebookId: String)

    var gender: String

    fun getInstagramId(): String
    fun setInstagramId(instagramId: String)

    fun getLastLatitude(): String
    fun setLastLatitude(latitude: String)

    fun getLastLongitude(): String
    fun setLastLongitude(longitude: String)

    var profilePic: String

    var dateOfBirth: String

    fun getFirstName(): String
    fun setFirstName(firstName: String)

    fun getLastName(): String
    fun setLastName(lastName: String)

    fun getAccessTokenInsta(): String
    fun setAccessTokenInsta(accessToken: String)

    fun getBadge(): String
    fun setBadge(badge: String)

    /**
     * In MyPreferenceManager this is derived from the stored first and last name rather than kept
     * under its own key.
     */
    fun getUserName():String

    var friendCategoryId: String

    var friendCategoryText: String

    /**
     * Read-only property. Changes go through setTagNotificationStatus, which writes the same key.
     */
    val isTagNotificationEnabled: Boolean
    fun setTagNotificationStatus(friendNotificationStatus: Boolean)

    val isMessagesNotificationEnabled: Boolean
    fun setMessageNotificationStatus(messagesNotificationStatus: Boolean)

    /**
     * Once setShowWelcomePopup has been called, the flag stays false until clearPreference runs.
     */
    fun isShowWelcomePopup(): Boolean
    fun setShowWelcomePopup()

    /**
     * Wipes the stored values. The implementation keeps the device token, so it is still available
     * after the user's data is cleared.
     */
    fun clearPreference()

}
