/*
 * Persists the signed-in user's profile, login details, match filters and notification switches as
 * key-value pairs in one private SharedPreferences file, behind the PreferenceInterceptor
 * contract. Each getter reads its key with a fallback default. Each setter writes through its own
 * editor with apply(), so the next read sees the new value at once while the disk write happens in
 * the background. The key strings come from PreferenceInterceptor's companion, and each key is
 * read and written with one type only. clearPreference wipes every key except the device token, so
 * all other getters return their defaults.
 */
package com.app.tagglifedatingapp.preferences

import android.content.Context
import android.content.SharedPreferences
import com.app.tagglifedatingapp.R

/**
 * The Context is used only during construction to resolve the file name and open the preferences.
 * It is a plain constructor parameter, not a property, so the manager does not hold on to it.
 */
class MyPreferenceManager(context: Context) : PreferenceInterceptor {


    /**
     * Assigned once in init and shared by every accessor below, so all reads and writes go to this
     * single file.
     */
    private var preference: SharedPreferences

    init {

        // The file is named after the app_name string resource. Changing that resource points the
        // manager at a different, empty file, and every getter then falls back to its default.
        val strPrefName = context.getString(R.string.app_name)
        preference = context.getSharedPreferences(strPrefName, Context.MODE_PRIVATE)
    }


    /**
     * Age and distance filters are stored as strings. With nothing saved, the age range reads as
     * "18" to "50" and the distance as "5", and callers needing numbers have to parse them.
     */
    override fun getFilterMinAge(): String {
        return preference.getString(PreferenceInterceptor.PREF_FILTER_MIN_AGE, "18")!!
    }

    override fun setFilterMinAge(minAge: String) {
        preference.edit().putString(PreferenceInterceptor.PREF_FILTER_MIN_AGE, minAge).apply()
    }

    override fun getFilterMaxAge(): String {
        return preference.getString(PreferenceInterceptor.PREF_FILTER_MAX_AGE, "50")!!

    }

    override fun setFilterMaxAge(maxAge: String) {
        preference.edit().putString(PreferenceInterceptor.PREF_FILTER_MAX_AGE, maxAge).apply()

    }

    override fun getFilterGender(): String {
        // Returns an empty string until a filter gender has been saved.
        return preference.getString(PreferenceInterceptor.PREF_FILTER_GENDER, "")!!

    }

    override fun setFilterGender(gender: String) {
        preference.edit().putString(PreferenceInterceptor.PREF_FILTER_GENDER, gender).apply()

    }

    override fun getFilterDistance(): String {
        return preference.getString(PreferenceInterceptor.PREF_FILTER_DISTANCE, "5")!!

    }

    override fun setFilterDistance(distance: String) {
        preference.edit().putString(PreferenceInterceptor.PREF_FILTER_DISTANCE,distance).apply()

    }

    /**
     * Int flags read 0 until set. filterIsRomantic and isRomantic use separate keys, so the filter
     * value and the user's own value change independently.
     */
    override var filterIsRomantic: Int get() {
        return preference.getInt(PreferenceInterceptor.PREF_FILTER_IS_ROMANTIC, 0)
    }

    set(isFilterRomantic: Int) {
        preference.edit().putInt(PreferenceInterceptor.PREF_FILTER_IS_ROMANTIC, isFilterRomantic).apply()

    }

    /**
     * The filter category id is kept as an Int, while friendCategoryId below stores a String under
     * a different key. Reading a key with the other type would make SharedPreferences throw
     * ClassCastException.
     */
    override var filterFriendCategoryId: Int get() {
        return preference.getInt(PreferenceInterceptor.PREF_FILTER_FRIEND_CATEGORY_ID, 0)
    }

    set(filterFriendCategoryId: Int) {
        preference.edit().putInt(PreferenceInterceptor.PREF_FILTER_FRIEND_CATEGORY_ID, filterFriendCategoryId).apply()
    }

    override var filterFriendCategoryText: String get() {
        return preference.getString(PreferenceInterceptor.PREF_FILTER_FRIEND_CATEGORY_TEXT, "")!!
    }

    set(filterFriendCategoryText: String) {
        preference.edit().putString(PreferenceInterceptor.PREF_FILTER_FRIEND_CATEGORY_TEXT, filterFriendCategoryText).apply()

    }

    override var isRomantic: Int get() {
        return preference.getInt(PreferenceInterceptor.PREF_ISROMANTIC, 0)
    }

    set(isRomantic: Int) {
        preference.edit().putInt(PreferenceInterceptor.PREF_ISROMANTIC, isRomantic).apply()
    }

    override fun getInRelation(): Int {
        return preference.getInt(PreferenceInterceptor.PREF_ISINRELATION, 0)
    }

    override fun setInRelation(inRelation: Int) {
        preference.edit().putInt(PreferenceInterceptor.PREF_ISINRELATION, inRelation).apply()
    }

    override fun getInFamily(): Int {
        return preference.getInt(PreferenceInterceptor.PREF_ISINFAMILY, 0)
    }

    override fun setInFamily(inFamily: Int) {
        preference.edit().putInt(PreferenceInterceptor.PREF_ISINFAMILY, inFamily).apply()
    }

    override var availabilityStatus: String get() {
        // Defaults to "1" when unset, and the setter stores whatever string it is given.
        return preference.getString(PreferenceInterceptor.PREF_AVAILABILITY_STATUS, "1")!!
    }

    set(isOnline: String) {
        preference.edit().putString(PreferenceInterceptor.PREF_AVAILABILITY_STATUS, isOnline).apply()
    }

    override var userId: String get() {
        // Reads "-1" whenever no user id is stored, including right after clearPreference.
        return preference.getString(PreferenceInterceptor.PREF_USER_ID, "-1")!!
    }

    set(userId: String) {
        preference.edit().putString(PreferenceInterceptor.PREF_USER_ID, userId).apply()

    }

    override var loginType: Int get() {
        return preference.getInt(PreferenceInterceptor.PREF_LOGIN_TYPE, 0)
    }

    set(loginType: Int) {
        preference.edit().putInt(PreferenceInterceptor.PREF_LOGIN_TYPE, loginType).apply()

    }

    override var deviceToken: String get() {
        // Empty until first set, and the only value that clearPreference carries over.
        return preference.getString(PreferenceInterceptor.PREF_DEVICE_TOKEN, "")!!
    }

    set(deviceToken: String) {
        preference.edit().putString(PreferenceInterceptor.PREF_DEVICE_TOKEN, deviceToken).apply()

    }

    override fun getEmailId(): String {
        return preference.getString(PreferenceInterceptor.PREF_EMAIL_ID, "")!!
    }

    override fun setEmailId(emailId: String) {
        preference.edit().putString(PreferenceInterceptor.PREF_EMAIL_ID, emailId).apply()

    }

    override fun getPassword(): String {
        return preference.getString(PreferenceInterceptor.PREF_PASSWORD, "")!!
    }

    override fun setPassword(password: String) {
        preference.edit().putString(PreferenceInterceptor.PREF_PASSWORD, password).apply()

    }

    override fun getAddress(): String {
        return preference.getString(PreferenceInterceptor.PREF_ADDRESS, "")!!
    }

    override fun setAddress(address: String) {
        preference.edit().putString(PreferenceInterceptor.PREF_ADDRESS, address).apply()

    }

    override fun getFacebookId(): String {
        return preference.getString(PreferenceInterceptor.PREF_FACEBOOK_ID, "")!!
    }

    override fun setFacebookId(facebookId: String) {
        preference.edit().putString(PreferenceInterceptor.PREF_FACEBOOK_ID, facebookId).apply()

    }

    override var gender: String get() {
        return preference.getString(PreferenceInterceptor.PREF_GENDER, "")!!
    }

    set(gender: String) {
        preference.edit().putString(PreferenceInterceptor.PREF_GENDER, gender).apply()

    }

    override fun getInstagramId(): String {
        return preference.getString(PreferenceInterceptor.PREF_INSTAGRAM_ID, "")!!
    }

    override fun setInstagramId(instagramId: String) {
        preference.edit().putString(PreferenceInterceptor.PREF_INSTAGRAM_ID, instagramId).apply()

    }

    /**
     * Coordinates are stored as strings and read as "" until set, so a caller converting them must
     * handle the empty case first.
     */
    override fun getLastLatitude(): String {
        return preference.getString(PreferenceInterceptor.PREF_LAST_LATITUDE, "")!!
    }

    override fun setLastLatitude(latitude: String) {
        preference.edit().putString(PreferenceInterceptor.PREF_LAST_LATITUDE, latitude).apply()

    }

    override fun getLastLongitude(): String {
        return preference.getString(PreferenceInterceptor.PREF_LAST_LONGITUDE, "")!!
    }

    override fun setLastLongitude(longitude: String) {
        preference.edit().putString(PreferenceInterceptor.PREF_LAST_LONGITUDE, longitude).apply()

    }

    override var profilePic: String get() {
        return preference.getString(PreferenceInterceptor.PREF_PROFILE_PIC, "")!!
    }

    set(profileUrl: String) {
        preference.edit().putString(PreferenceInterceptor.PREF_PROFILE_PIC, profileUrl).apply()
    }

    override var dateOfBirth: String get() {
        return preference.getString(PreferenceInterceptor.PREF_DATE_OF_BIRTH, "")!!
    }

    set(dateOfBirth: String) {
        preference.edit().putString(PreferenceInterceptor.PREF_DATE_OF_BIRTH, dateOfBirth).apply()

    }

    override fun getFirstName(): String {
        return preference.getString(PreferenceInterceptor.PREF_FIRST_NAME, "")!!
    }

    override fun setFirstName(firstName: String) {
        preference.edit().putString(PreferenceInterceptor.PREF_FIRST_NAME, firstName).apply()

    }

    override fun getLastName(): String {
        return preference.getString(PreferenceInterceptor.PREF_LAST_NAME, "")!!
    }

    override fun setLastName(lastName: String) {
        preference.edit().putString(PreferenceInterceptor.PREF_LAST_NAME, lastName).apply()

    }

    override fun getAccessTokenInsta(): String {
        return preference.getString(PreferenceInterceptor.PREF_ACCESS_TOKEN_INSTA, "")!!
    }

    override fun setAccessTokenInsta(accessToken: String) {
        preference.edit().putString(PreferenceInterceptor.PREF_ACCESS_TOKEN_INSTA, accessToken).apply()

    }

    override fun getBadge(): String {
        // The badge count is a string that reads "0" until set.
        return preference.getString(PreferenceInterceptor.PREF_BADGE, "0")!!
    }

    override fun setBadge(badge: String) {

        preference.edit().putString(PreferenceInterceptor.PREF_BADGE,badge).apply()

    }

    override fun getUserName(): String {
        // Joins the first and last name with one space and no trimming. "Ann" and "Lee" give "Ann
        // Lee", "Ann" with no last name gives "Ann ", and with neither stored the result is a
        // single space.
        return getFirstName() + " " + getLastName()
    }

    override var friendCategoryId: String get() {
        // Stored as a String with default "0", unlike the Int-typed filter category id, which uses
        // its own key.
        return preference.getString(PreferenceInterceptor.PREF_FRIEND_CATEGORY_ID, "0")!!

    }

    set(friendCategoryId: String) {

        preference.edit().putString(PreferenceInterceptor.PREF_FRIEND_CATEGORY_ID, friendCategoryId).apply()


    }

    override var friendCategoryText: String get() {
        return preference.getString(PreferenceInterceptor.PREF_FRIEND_CATEGORY_TEXT, "")!!
    }

    set(friendCategoryText: String) {
        preference.edit().putString(PreferenceInterceptor.PREF_FRIEND_CATEGORY_TEXT, friendCategoryText).apply()
    }


    override val isTagNotificationEnabled: Boolean get() {
        // Both notification switches default to true, so notifications count as enabled until the
        // user turns one off.
        return preference.getBoolean(PreferenceInterceptor.PREF_FRIEND_NOTIFICATION, true)
    }

    override fun setTagNotificationStatus(friendNotificationStatus: Boolean) {
        preference.edit().putBoolean(PreferenceInterceptor.PREF_FRIEND_NOTIFICATION, friendNotificationStatus).apply()
    }

    override val isMessagesNotificationEnabled: Boolean get() {
        return preference.getBoolean(PreferenceInterceptor.PREF_MESSAGES, true)
    }

    override fun setMessageNotificationStatus(messagesNotificationStatus: Boolean) {
        preference.edit().putBoolean(PreferenceInterceptor.PREF_MESSAGES, messagesNotificationStatus).apply()
    }

    override fun isShowWelcomePopup(): Boolean {
        return preference.getBoolean(PreferenceInterceptor.PREF_IS_SHOW_WELCOME_POPUP, true)
    }

    /**
     * Takes no argument and always writes false. Only clearPreference brings the flag back to its
     * default of true.
     */
    override fun setShowWelcomePopup() {
        preference.edit().putBoolean(PreferenceInterceptor.PREF_IS_SHOW_WELCOME_POPUP, false).apply()

    }

    override fun clearPreference() {
        // keep the device token across a clear
        val deviceToken = this.deviceToken
        // Removes every key, so all other getters fall back to their defaults, such as userId "-1"
        // and the welcome popup flag true.
        preference.edit().clear().apply()
        // Written through a second editor after the clear. Each apply() updates the in-memory map
        // in call order, so the token ends up stored again.
        this.deviceToken = deviceToken

    }


}
