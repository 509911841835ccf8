/*
 * Collects, as compile-time string constants, the server root, the service names appended to it,
 * the request and response field keys, and the image folder prefixes used to build network
 * requests. Every endpoint in the nested ApiProvider and ChatApiProvider objects is built in three
 * parts: the base address, then the Webservice.php query prefix, then one service name. A whole
 * request URL is therefore known at compile time. Because const values are inlined where they are
 * used, a change here reaches callers only once they are rebuilt.
 */
package com.app.tagglifedatingapp.networkadapter.apiconstants

object ApiConstants {
    /**
    ***** For The Base Url Used In The Whole Projrct
    ****/
    const val BASE_URL = "https://203.0.113.10/TaggLife/WS/api/"
    /**
     * Kept private, so outside code reaches this query prefix only through BASE_API; a service
     * name is appended right after the equals sign with no separator added.
     */
    private const val API_EXTENSION = "Webservice.php?Service="
    /**
     * Example: BASE_URL followed by Webservice.php?Service=, to which each provider constant
     * appends a name such as taguser.
     */
    const val BASE_API = BASE_URL + API_EXTENSION

    /**
     * Image folders sit under BASE_URL itself, not under BASE_API, so callers append a file name
     * here rather than a service name.
     */
    const val ADVERTISEMENT_LOADER = BASE_URL + "images/advertisment/"
    const val USER_IMAGE_LOADER = BASE_URL + "images/user/profile_image/"
    const val CHAT_IMAGE_LOADER = BASE_URL + "images/chat/images/"

    /** API KEY CONSTANTS
    ***** For The Web Services Api Is Written Below
    ****/
    // all app apis
    const val USER_LOGIN = "user_login"
    const val USERS_LIST = "userlisting"
    const val TAG_USER = "taguser"
    const val MEET_USER = "meetuser"
    const val UPDATE_LOCATION = "updatelocation"
    const val RECEIVED_TAG_LIST = "taguserrequestlisting"
    const val SENT_TAGS_LIST_ = "tagusersentlisting"
    const val RECEIVED_MEET_REQUEST_LIST = "meetuserrequestlisting"
    const val SENT_MEET_REQUEST_LIST = "meetusersentlisting"
    const val ADDRESS = "address"
    const val FACEBOOK_LOGIN = "facebooklogin"
    /**
     * Holds the same text as STATUS, so both names refer to one key; changing either constant
     * leaves the other as it was.
     */
    const val IS_ACCEPT = "status"
    const val UPDATE_TAG_REQUEST = "tagaccept"
    const val ACCEPT_MEET_REQUEST = "acceptmeetrequest"
    const val GET_USER_PROFILE = "getuserprofile"
    const val FRIEND_CATEGORY_ID = "friend_category_id"
    const val INSTAGRAM_LOGIN = "instagramlogin"
    const val CANCEL_MEET_REQUEST = "cancelmeetrequest"
    const val BLOCK_USER = "blockuser"
    const val UNBLOCK_USER = "unblockuser"
    const val UPDATE_PROFILE = "updateuserprofile"
    const val REQUEST_STATUS = "request_status"
    const val ABOUT = "about"
    const val USER_NAME = "user_name"
    const val FIRST_NAME = "first_name"
    const val LAST_NAME = "last_name"
    const val EMAIL_ID = "email_id"
    const val PROFILE_PIC = "profile_pic"
    const val NOTIFICATIONS_LIST = "noficationlist"
    const val UPDATE_AVAILABILITY_STATUS = "update_availability_status"
    const val ADVERTIMENT_LIST = "listofadvertisment"
    const val ADVERTISEMENT_ID = "advertisement_id"
    const val CHAT_LIST = "chat_list"
    const val GIVE_REVIEW_TO_USER = "givereviewuser"
    const val ADVERTISEMENT = "advertisement"
    const val ADD_HIDE_LOCATION = "addhidelocation"
    const val LIST_HIDE_LOCATION = "listhidelocation"
    const val DELETE_HIDE_LOCATION = "deletehidelocation"
    const val EDIT_HIDE_LOCATION = "edithidelocation"


    /**
     * Keys from here on are field-style names; apart from the three chat services below, no
     * provider object appends them to BASE_API.
     */
    const val LOGIN_TYPE = "login_type"
    const val USER_ID = "user_id"
    const val OFFSET = "offset"
    const val LATITUDE = "latitude"
    const val LONGITUDE = "longitude"
    const val DISTANCE = "distance"
    const val BADGE = "badge"
    const val DEVICE_TOKEN = "device_token"
    const val DEVICE_TYPE = "device_type"
    const val REMEMBER_ME = "is_remember_me"
    const val FACEBOOK_ID = "facebook_id"
    const val INSTAGRAM_ID = "instagram_id"
    const val OTHER_USER_ID = "other_user_id"
    const val MEET_USER_ID = "meet_user_id"
    const val IS_DISPLAY = "is_display"
    const val AVAILABILITY_STATUS = "availability_status"
    /**
     * Unlike the keys around it, this value is a service name, as are CHAT_UPLOAD_FILE and
     * CHAT_MESSAGES_LIST; ChatApiProvider appends all three to BASE_API.
     */
    const val CHAT_USERS_LIST = "conversionlist"
    const val SENDER_ID = "sender_id"
    const val CONVERSION_ID = "conversion_id"
    const val LAST_MESSAGE_ID = "last_message_id"
    const val TYPE = "type"
    const val RECEIVER_ID = "receiver_id"
    const val CHAT_UPLOAD_FILE = "uploadchatfile"
    const val CHAT_MEDIA = "chat_media"
    const val CHAT_IMAGE = "chat_image"
    const val CHAT_MESSAGES_LIST = "chatmessagelist"
    const val MEET_STATUS = "meet_status"
    const val FRIEND_CATEGORY_NAME = "friend_category_name"
    const val RATING = "rating_star"
    const val REVIEW_STATUS = "review_status"
    const val BLOCK = "is_block"
    const val TAGGED = "is_tagged"
    const val MEET = "is_meet"
    const val RATED_BY_USER_ID = "rated_by_user_id"
    const val SELF_USER_ID = "self_user_id"
    const val RATED_STAR = "rate_star"
    const val RATED_MESSAGE = "rate_message"
    const val MIN_AGE = "min_age"
    const val MAX_AGE = "max_age"
    const val LOADING_TYPE = "loading_type"
    const val MOBILE_NUMBER = "mobile_number"
    const val DETAILS = "details"

    const val USER_INFO = "user_info"
    const val PROFILE_IMAGE = "profile_image"
    const val TEXT = "text"
    const val MEDIA = "media"
    const val CREATED_DATE = "created_date"
    const val REQUEST_LISTING = "request_listing"
    const val OTHER_USER_PRIFILE_PIC = "other_user_profile_pic"
    const val OTHER_USER_FIRST_NAME = "other_user_first_name"
    const val OTHER_USER_LAST_NAME = "other_user_last_name"
    const val SENDER_PROFILE_PIC = "sender_profile_pic"
    const val SENDER_FIRST_NAME = "sender_first_name"
    const val SENDER_LAST_NAME = "sender_last_name"

    /**
     * This mixed-case service name is appended as written, so API_GET_FRIEND_CATEGORIES ends in
     * Service=GetFriendsCategories.
     */
    const val GET_FRIEND_CATEGORIES = "GetFriendsCategories"
    const val AGE = "age"
    const val DOB = "dob"
    const val CITY = "city"
    const val LOCATION = "location"
    const val GENDER = "gender"
    const val IS_IN_RELATIONSHIP = "is_in_relationship"
    const val IS_AT_HOME_BASE = "is_home_base"
    const val IS_IN_FAMILY = "is_in_family"
    const val IS_ROMENTIC = "is_romantic"


    const val STATUS = "status"
    const val MESSAGE = "message"
    const val DATA = "data"
    const val ID = "id"
    const val TITLE = "title"
    const val IMAGE = "image"
    const val HIDE_ID = "hide_id"
    const val HIDE_LOCATION = "hide_location"


    /** Notification type */
    const val N_TYPE = "notification_type"
    /**
     * Same text as N_TYPE, so code can use either name for the one key.
     */
    const val NOTIFICATION_TYPE = "notification_type"

    /**
     * Each constant is BASE_API plus one service name, which gives callers full URLs with no
     * string building. Example: API_TAG_USER ends in Service=taguser.
     */
    object ApiProvider {
        const val API_USER_LOGIN = BASE_API + USER_LOGIN
        const val API_USERS_LIST = BASE_API + USERS_LIST
        const val API_TAG_USER = BASE_API + TAG_USER
        const val API_MEET_USER = BASE_API + MEET_USER
        const val API_UPDATE_LOCATION = BASE_API + UPDATE_LOCATION
        const val API_RECEIVED_TAG_LIST = BASE_API + RECEIVED_TAG_LIST
        /**
         * Reads SENT_TAGS_LIST_ with its trailing underscore, so renaming that constant means
         * updating this line too.
         */
        const val API_SENT_TAGS_LIST = BASE_API + SENT_TAGS_LIST_
        const val API_RECEIVED_MEET_REQUEST_LIST = BASE_API + RECEIVED_MEET_REQUEST_LIST
        const val API_SENT_MEET_REQUEST_LIST = BASE_API + SENT_MEET_REQUEST_LIST
        const val API_FACEBOOK_LOGIN = BASE_API + FACEBOOK_LOGIN
        const val API_UPDATE_TAG_REQUEST = BASE_API + UPDATE_TAG_REQUEST
        const val API_ACCEPT_MEET_REQUEST = BASE_API + ACCEPT_MEET_REQUEST
        const val API_GET_USER_PROFILE = BASE_API + GET_USER_PROFILE
        const val API_GET_FRIEND_CATEGORIES = BASE_API + GET_FRIEND_CATEGORIES
        const val API_INSTAGRAM_LOGIN = BASE_API + INSTAGRAM_LOGIN
        const val API_CANCEL_MEET_REQUEST = BASE_API + CANCEL_MEET_REQUEST
        const val API_BLOCK_USER = BASE_API + BLOCK_USER
        /**
         * These four spell their service names as literals that equal ADD_HIDE_LOCATION,
         * LIST_HIDE_LOCATION, DELETE_HIDE_LOCATION and EDIT_HIDE_LOCATION; a change to those
         * constants does not reach these URLs.
         */
        const val API_ADD_HIDE_LOCATION = BASE_API + "addhidelocation"
        const val API_LIST_HIDE_LOCATION = BASE_API + "listhidelocation"
        const val API_DELETE_HIDE_LOCATION = BASE_API + "deletehidelocation"
        const val API_EDIT_HIDE_LOCATION = BASE_API + "edithidelocation"
        const val API_UPDATE_PROFILE = BASE_API + UPDATE_PROFILE
        const val API_NOTIFICATIONS_LIST = BASE_API + NOTIFICATIONS_LIST
        const val API_UPDATE_AVAILABILITY_STATUS = BASE_API + UPDATE_AVAILABILITY_STATUS
        /**
         * Built from ADVERTIMENT_LIST, so it ends in Service=listofadvertisment.
         */
        const val API_GET_ADVERTIMENT = BASE_API + ADVERTIMENT_LIST
        const val API_GIVE_REVIEW_TO_USER = BASE_API + GIVE_REVIEW_TO_USER
    }

    /**
     * Chat endpoints follow the same BASE_API plus service-name pattern, grouped apart from
     * ApiProvider.
     */
    object ChatApiProvider {
        const val API_CHAT_USERS_LIST = BASE_API + CHAT_USERS_LIST
        const val API_CHAT_UPLOAD_FILE = BASE_API + CHAT_UPLOAD_FILE
        const val API_CHAT_MESSAGES_LIST = BASE_API + CHAT_MESSAGES_LIST
    }

    /**
     * Unlike the rest of the file, these values point at Instagram's own hosts rather than
     * BASE_URL. USER_NAME here (username) differs from the outer USER_NAME (user_name), and inside
     * this object the inner one shadows the outer.
     */
    object Instagram {
        const val INSTAGRAM_AUTHENTICATION_URL = "https://api.instagram.com/oauth/authorize/"
        const val INSTAGRAM_BASE_URL = "https://api.instagram.com/v1/"
        const val USER_NAME = "username"
        const val PROFILE_PICTURE = "profile_picture"
    }
}
