/*
 * Runs a one-to-one chat screen. It keeps a growing Realm window of messages that the adapter
 * reads through messages, and it pulls newer or older pages from the server into Realm. Paging
 * works by raising loadMessagesCount and re-running the Realm query on each read of messages,
 * while getChatMessages sends a boundary message id so the server returns the right slice.
 * Download callbacks update the visible row when it is on screen and also store the status, so the
 * row draws correctly when it is bound again. Sending an image inserts a local placeholder message
 * first, then uploads the compressed file on a background task and records the result against the
 * message's unique id.
 */
package com.app.tagglifedatingapp.ui.chatting.presenter

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.view.View
import androidx.annotation.UiThread
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.adapters.ChatMessagesAdapter
import com.app.tagglifedatingapp.callbacks.DownloadInitialized
import com.app.tagglifedatingapp.database.manager.RealmInteractor
import com.app.tagglifedatingapp.models.ChatMessages
import com.app.tagglifedatingapp.models.MediaDetails
import com.app.tagglifedatingapp.networkadapter.api.ApiInterface
import com.app.tagglifedatingapp.ui.chatting.repository.ChatMessagesRepository
import com.app.tagglifedatingapp.ui.chatting.repository.ImageUploadRepository
import com.app.tagglifedatingapp.ui.chatting.view.ChatView
import com.app.tagglifedatingapp.ui.chatting.view.OnImageUpload
import com.app.tagglifedatingapp.ui.fragments.chatusers.repository.ChatUserRepository
import com.app.tagglifedatingapp.utility.AppConstants
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.DownloadManager
import com.app.tagglifedatingapp.utility.FileIO
import com.app.tagglifedatingapp.utility.ImageProcessor
import com.app.tagglifedatingapp.utility.Logs
import com.app.tagglifedatingapp.utility.NetworkProvider
import com.google.gson.JsonObject
import io.realm.RealmResults
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Passes itself to DownloadManager.downloadFile, so the download start, progress and failure
 * callbacks below come back into this object with the adapter position they started from.
 */
class ChatPresenter(
    private val view: ChatView, private val otherUserId: Int,
    otherUserProfileImage: String, internal val realmManager: RealmInteractor
) : ChatMessagesAdapter.OnItemClickListener, DownloadInitialized {
    private val TAG = ChatPresenter::class.java.simpleName
    /**
     * Size of the Realm window, starting at one page and growing by one page on each
     * loadPreviousMessages call; with a limit of 20 the second call asks Realm for 40 messages.
     */
    private var loadMessagesCount = AppConstants.GET_CHAT_MESSAGES_API_LIMIT
    /**
     * Assigned only when messages is read. The download callbacks, getChatMessages,
     * loadPreviousMessages and getListSize all index it, so they throw if called before the
     * adapter first reads messages.
     */
    private lateinit var loadMoreMessages: RealmResults<ChatMessages>
    private var userImage = ""
    /**
     * Set from page sizes in getChatMessages. Once false, loadPreviousMessages still grows the
     * local window but stops asking the server for more.
     */
    private var isPreviousMessagesAvailable = true
    /**
     * Message id of the first element of the window, captured in loadPreviousMessages and sent as
     * last_message_id when older messages are requested.
     */
    private var firstMessageId = 0
    private val preference = TaggLifeApplication.instance.preference
    private val apiInterface = TaggLifeApplication.instance.apiClient
    /**
     * A separate Realm result for this pair of users, independent of the paged window, used for
     * size checks in loadPreviousMessages and notifyMessageAtPosition.
     */
    private val messagesResult = realmManager.getChatMessages(otherUserId, preference.userId.toInt())
    private val adapter = ChatMessagesAdapter(this, otherUserProfileImage)

    /**
     * Each read re-queries with the current loadMessagesCount and replaces loadMoreMessages, so
     * positions passed to the callbacks refer to the most recently read window.
     */
    override val messages: RealmResults<ChatMessages> get() {
        loadMoreMessages =
            realmManager.getPreviousMessages(otherUserId, preference.userId.toInt(), loadMessagesCount)
        return loadMoreMessages
    }

    /**
     * Only the "IMAGE" type starts a download. Any other type, or missing storage permission, ends
     * the call with nothing done.
     */
    override fun onDownloadFile(mPosition: Int, imageName: String, fileType: String) {
        if (NetworkProvider.isConnected(view.myContext)) {
            if (view.isStoragePermissionGranted()) {
                when (fileType) {
                    "IMAGE" -> DownloadManager.downloadFile(this, mPosition, imageName, fileType)
                }
            }
        } else {
            view.noConnection()
        }
    }

    override fun onCancelUpload(mPosition: Int) {
    }

    /**
     * Deletes the local file named by mediaUrl and stores that name and status 3 for the message.
     * These are the same writes onProgressUpdate makes when a download reaches 100.
     */
    override fun onCancelDownload(mPosition: Int) {
        try {
            val chatMessage = loadMoreMessages[mPosition]
            if (chatMessage != null) {
                FileIO.deleteChatImageFile(chatMessage.chatMedia.mediaUrl)
                realmManager.updateMediaName(chatMessage.chatMedia.mediaUrl, chatMessage.uniqueId)
                realmManager.updateDownloadStatus(3, chatMessage.uniqueId)
            }
        } catch (exception: Exception) {
            Logs.printMessages(TAG, exception.message)
        }
    }

    override fun getMyContext(): Context {
        return view.myContext
    }

    /**
     * Resets the on-screen row to a progress bar at zero with a cancel option, then stores
     * MediaDownloading. On any exception the interactor's cancelTransaction is called before
     * logging.
     */
    override fun onDownloadStarted(mPosition: Int) {
        try {
            Logs.printMessages(TAG, "onDownloadStarted")
            val holder =
                view.chatListView.findViewHolderForAdapterPosition(mPosition) as ChatMessagesAdapter.ChatMessageHolder?
            if (holder != null) {
                holder.mProgressBar!!.progress = 0
                holder.mProgressBar!!.visibility = View.VISIBLE
                holder.tvDownload!!.visibility = View.GONE
                holder.tvCancel!!.visibility = View.VISIBLE
            }
            val chatMessage = loadMoreMessages[mPosition]
            if (chatMessage != null) {
                realmManager.updateDownloadStatus(AppConstants.MediaStatus.MediaDownloading, chatMessage.uniqueId)
            }
        } catch (e: Exception) {
            realmManager.cancelTransaction()
            Logs.printMessages(TAG, "onDownloadStarted --- " + " " + e.message)
        }
    }

    /**
     * Progress is stored on every call. At 100 the bar and cancel option are hidden, the media
     * name and status 3 are stored, and notifyItemChanged rebinds the row from the stored data.
     */
    override fun onProgressUpdate(mPosition: Int, progress: Int) {
        try {
            Logs.printMessages(TAG, "onProgressUpdate --- position : $mPosition --- progress : $progress")
            val holder =
                view.chatListView.findViewHolderForAdapterPosition(mPosition) as ChatMessagesAdapter.ChatMessageHolder?
            // The item may be scrolled off screen; the download state is still stored below
            if (holder != null) {
                holder.mProgressBar!!.progress = progress
                if (progress == 100) {
                    holder.mProgressBar!!.visibility = View.GONE
                    holder.mProgressBar!!.progress = progress
                    holder.tvCancel!!.visibility = View.GONE
                }
            }
            val chatMessage = loadMoreMessages[mPosition]
            if (chatMessage != null) {
                realmManager.updateDownloadProgress(progress, chatMessage.uniqueId)
                if (progress == 100) {
                    realmManager.updateMediaName(chatMessage.chatMedia.mediaUrl, chatMessage.uniqueId)
                    realmManager.updateDownloadStatus(3, chatMessage.uniqueId)
                    adapter.notifyItemChanged(mPosition)
                }
            }
        } catch (e: Exception) {
            realmManager.cancelTransaction()
            Logs.printMessages(TAG, "onProgressUpdate --- " + " " + e.message)
        }
    }

    /**
     * Hides the bar, shows the download option again, stores MediaDownloadFailed and deletes the
     * partly written file named by the message's mediaUrl.
     */
    override fun onDownloadFailed(mPosition: Int, messages: String) {
        try {
            Logs.printMessages(TAG, "onDownloadFailed")
            val holder =
                view.chatListView.findViewHolderForAdapterPosition(mPosition) as ChatMessagesAdapter.ChatMessageHolder?
            if (holder != null) {
                holder.mProgressBar!!.visibility = View.GONE
                holder.mProgressBar!!.progress = 0
                holder.tvDownload!!.visibility = View.VISIBLE
            }
            val chatMessage = loadMoreMessages[mPosition]
            if (chatMessage != null) {
                realmManager.updateDownloadStatus(AppConstants.MediaStatus.MediaDownloadFailed, chatMessage.uniqueId)
            }

            FileIO.deleteChatImageFile(chatMessage?.chatMedia?.mediaUrl ?: "")
        } catch (e: Exception) {
            realmManager.cancelTransaction()
            Logs.printMessages(TAG, "onDownloadFailed --- " + " " + e.message)
        }
    }

    /**
     * Get chat conversions
     */
    private fun getChatConversions() {
        // Does nothing offline. Only a status of 1 is saved to Realm; HTTP errors and other
        // statuses are ignored. Callers invoke it only when a list holds exactly one message.
        if (NetworkProvider.isConnected(view.myContext)) {
            val jsonObject = JsonObject()
            jsonObject.addProperty("user_id", preference.userId)
            apiInterface.getChatUsersList(jsonObject).enqueue(object : Callback<ChatUserRepository> {
                override fun onFailure(call: Call<ChatUserRepository>, t: Throwable) {
                    call.cancel()
                    Logs.printMessages(TAG, t.message)
                }

                override fun onResponse(call: Call<ChatUserRepository>, response: Response<ChatUserRepository>) {
                    if (response.isSuccessful) {
                        val chatUserRepository: ChatUserRepository = response.body()!!
                        if (chatUserRepository.status == 1) {
                            try {
                                realmManager.saveConversations(chatUserRepository.getChatUsersList())
                            } catch (exception: Exception) {
                                realmManager.cancelTransaction()
                                Logs.printMessages(TAG, exception.message)
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * get chat messages from server
     */
    private fun getChatMessages(context: Context, isGetPreviousMessages: Boolean = false) {
        // Nothing is sent offline. loading_type is "1" for older and "0" for newer messages.
        // Example: for a window whose first element has id 101 and last has 120, a refresh sends 0
        // and 120, and after loadPreviousMessages it sends 1 and 101.
        if (NetworkProvider.isConnected(context)) {
            val jsonObject = JsonObject()
            jsonObject.addProperty("user_id", preference.userId)
            jsonObject.addProperty("other_user_id", otherUserId)
            jsonObject.addProperty(
                "loading_type",
                if (isGetPreviousMessages) "1" else "0"
            )
            // Stays 0 for an empty window. The callback reads this captured value to tell a first
            // load (0) from a refresh.
            var lastMessageId = 0
            if (loadMoreMessages.size > 0) {
                lastMessageId = if (!isGetPreviousMessages) {
                    val lastMessage = loadMoreMessages.last()
                    lastMessage?.messageId ?: 0
                } else {
                    firstMessageId
                }
            }
            jsonObject.addProperty("last_message_id", lastMessageId)
            // The loader flag mirrors loading_type, so the view can tell an older-page load from a
            // refresh.
            view.onShowLoader(if (isGetPreviousMessages) "1" else "0")
            Logs.printMessages(TAG, jsonObject.toString())
            apiInterface.getChatMessages(jsonObject).enqueue(object : Callback<ChatMessagesRepository> {
                override fun onFailure(call: Call<ChatMessagesRepository>, t: Throwable) {
                    view.onHideLoader()
                    call.cancel()
                    view.onFailed(t.message ?: context.getString(R.string.no_server_connection))
                }

                override fun onResponse(
                    call: Call<ChatMessagesRepository>,
                    response: Response<ChatMessagesRepository>
                ) {
                    try {
                        if (response.isSuccessful) {
                            val messagesRepository = response.body()
                            if (messagesRepository != null) {
                                if (messagesRepository.status == 1) {
                                    realmManager.insertOrUpdateMessages(messagesRepository.messagesList)
                                    // A first or older page of fewer than 20 messages is taken to
                                    // mean the server has no older history, which stops further
                                    // previous-message requests; newer messages say nothing of it.
                                    if (isGetPreviousMessages || lastMessageId == 0) isPreviousMessagesAvailable = messagesRepository.messagesList.size >= AppConstants.GET_CHAT_MESSAGES_API_LIMIT
                                }
                            }
                        } else {
                            view.onFailed(response.message() ?: context.getString(R.string.something_wrong))
                        }
                        // Reached after any non-exceptional response, including a failed HTTP
                        // status or a status other than 1, so the list is redrawn and the
                        // conversation marked read in those cases too.
                        adapter.notifyData()
                        realmManager.readAllMessages(otherUserId)
                    } catch (e: Exception) {
                        realmManager.cancelTransaction()
                        Logs.printMessages(TAG, e.message)
                    }
                    // Placed after the try, so it runs even when saving or notifying threw.
                    view.onHideLoader()
                    if (loadMoreMessages.size == 1) {
                        getChatConversions()
                    }
                }
            })
        }
    }

    /**
     * Set user image
     */
    fun setUserImage(userImage: String) {
        this.userImage = userImage
    }

    fun getAdapter(): ChatMessagesAdapter = adapter

    /**
     * refresh the list and fetch new messages from server
     */
    fun loadMessages(context: Context) {
        adapter.notifyDataSetChanged()
        getChatMessages(context)
    }

    /**
     * load previous messages and fetch older ones from server
     */
    fun loadPreviousMessages(context: Context) {
        loadMessagesCount += AppConstants.GET_CHAT_MESSAGES_API_LIMIT
        val previousMessage = loadMoreMessages.first()
        firstMessageId = previousMessage?.messageId ?: 0
        // The adapter is refreshed only when its item count differs from the size of
        // messagesResult.
        if (messagesResult.size != adapter.itemCount) {
            adapter.notifyData()
        }
        if (isPreviousMessagesAvailable) {
            getChatMessages(context, true)
        }
    }

    /**
     * @param uniqueId - message id
     */
    fun notifyMessageAtPosition(uniqueId: String) {
        val chatMessage = realmManager.getChatMessage(uniqueId)
        if (chatMessage != null) {
            val indexOfMessage = loadMoreMessages.indexOf(chatMessage)
            if (indexOfMessage >= 0) {
                adapter.notifyItemChanged(indexOfMessage)
            }
        }

        if (messagesResult.size == 1) {
            getChatConversions()
        }
    }

    /**
     * upload image to server
     * @param imagePath - local image path to compress and upload
     */
    fun uploadImage(imagePath: String, onImageUpload: OnImageUpload) {
        try {
            when {
                NetworkProvider.isConnected(view.myContext) -> {
                    // The file name and the message's uniqueId come from two separate getUniqueId
                    // calls.
                    val originalImageName = CommonUtility.getUniqueId(otherUserId.toString()) + ".jpg"
                    val compressedImagePath = FileIO.getSentFolderAbsolutePath() + originalImageName
                    ImageProcessor.compressImage(imagePath, compressedImagePath)
                    val uniqueId = CommonUtility.getUniqueId(otherUserId.toString())
                    val message = ChatMessages()
                    message.uniqueId = uniqueId
                    message.messageType = "IMAGE"
                    message.senderId = preference.userId.toInt()
                    message.receiverId = otherUserId
                    message.isMessageSent = false
                    val mediaDetails = MediaDetails()
                    mediaDetails.setMediaType("IMAGE")
                    mediaDetails.mediaPath = originalImageName
                    message.chatMedia = mediaDetails
                    realmManager.insertOrUpdateMessage(message)
                    notifyOnNewMessageInserted()
                    view.scrollToLastPosition()
                    val imageFile = File(compressedImagePath)
                    if (imageFile.exists() && imageFile.length() > 0) {
                        ImageUpload(
                            view.myContext.getString(R.string.something_wrong),
                            uniqueId,
                            apiInterface,
                            onImageUpload
                        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, compressedImagePath)
                    }
                }
                else -> view.noConnection()
            }
        } catch (exception: Exception) {
            // Exceptions from compressing or inserting are only logged after cancelTransaction.
            // The view gets no failure callback from this path.
            realmManager.cancelTransaction()
            Logs.printMessages(TAG, exception.message)
        }
    }

    /**
     * get messages list size
     */
    fun getListSize(): Int = loadMoreMessages.size

    /**
     * notifies on new messages inserted
     */
    @UiThread
    fun notifyOnNewMessageInserted() {
        // Redraws the whole list. A window of exactly one message also triggers a conversation
        // list refresh.
        adapter.notifyDataSetChanged()
        if (loadMoreMessages.size == 1) {
            getChatConversions()
        }
    }

    /**
     * show day wise date header
     * @param position - recyclerView position
     */
    fun getHeaderDate(position: Int): String = adapter.isShowDateHeader(position)

    /**
     * Upload image files background thread
     *
     * @param errorMessage          error message to show
     * @param uniqueId              message unique id
     * @param apiInterface          server api interface
     */
    @SuppressLint("StaticFieldLeak")
    inner class ImageUpload(
        private val errorMessage: String,
        private val uniqueId: String,
        private val apiInterface: ApiInterface,
        private val onImageUpload: OnImageUpload
    ) : AsyncTask<String, Void, String>() {

        private val TAG = ImageUpload::class.java.simpleName
        // Replaced in doInBackground by the compressed file. Its name is later matched by
        // FileIO.renameFile after a successful upload.
        private var uploadedImageFile = File("")

        /**
         * When actual work is executing
         */
        override fun doInBackground(vararg imageFile: String): String {
            uploadedImageFile = File(imageFile[0])
            val imageBody = RequestBody.create(MediaType.parse("image/*"), uploadedImageFile)
            val imageAttachment = MultipartBody.Part.createFormData(
                "chat_media",
                uploadedImageFile.name, imageBody
            )
            apiInterface.uploadFile(imageAttachment).enqueue(apiResponse)
            return ""
        }

        /**
         * After upload complete post actions
         */
        private val apiResponse = object : Callback<ImageUploadRepository> {
            override fun onFailure(call: Call<ImageUploadRepository>, t: Throwable) {
                try {
                    realmManager.updateMediaUploadStatus(AppConstants.MediaStatus.MediaUploadFailed, uniqueId)
                    onImageUpload.onUploadFail(errorMessage)
                    call.cancel()
                    Logs.printMessages(TAG, "VKA1" + t.message)
                } catch (e: Exception) {
                    Logs.printMessages(TAG, "VKA" + e.message)
                }
                notifyMessageAtPosition(uniqueId)
            }

            override fun onResponse(
                call: Call<ImageUploadRepository>,
                response: Response<ImageUploadRepository>
            ) {
                try {
                    if (response.isSuccessful && response.body() != null) {
                        val uploadRepository = response.body()
                        if (uploadRepository != null && uploadRepository.status == 1) {
                            val chatMedia = uploadRepository.mediaDetails
                            // The compressed file is renamed to the server's mediaUrl, and the
                            // stored media name is updated to match, before onUploadSuccessful
                            // receives the server's media details.
                            FileIO.renameFile(uploadedImageFile.name, chatMedia.mediaUrl)
                            realmManager.updateMediaName(chatMedia.mediaUrl, uniqueId)
                            onImageUpload.onUploadSuccessful(uniqueId, chatMedia)
                        } else {
                            realmManager.updateMediaUploadStatus(AppConstants.MediaStatus.MediaUploadFailed, uniqueId)
                            // A status other than 1 prefers the server's own message and otherwise
                            // uses the generic error text passed into the task.
                            onImageUpload.onUploadFail(uploadRepository?.message ?: errorMessage)
                        }
                    } else {
                        // An HTTP error or an empty body is stored as a failed upload and reported
                        // with the generic error text.
                        realmManager.updateMediaUploadStatus(AppConstants.MediaStatus.MediaUploadFailed, uniqueId)
                        onImageUpload.onUploadFail(errorMessage)
                    }
                } catch (exception: Exception) {
                    realmManager.cancelTransaction()
                    Logs.printMessages(TAG, exception.message)
                }
                notifyMessageAtPosition(uniqueId)
            }
        }

        /**
         * Before starting post upload actions
         */
        override fun onPreExecute() {
            super.onPreExecute()
            try {
                realmManager.updateMediaUploadStatus(AppConstants.MediaStatus.MediaUploading, uniqueId)
            } catch (exception: Exception) {
                Logs.printMessages(TAG, exception.message)
                realmManager.cancelTransaction()
            }
        }

        /**
         * After upload cancel actions
         */
        override fun onCancelled() {
            super.onCancelled()
            try {
                cancel(true)
                FileIO.deleteFile(File(""))
            } catch (e: Exception) {
                Logs.printMessages(TAG, e.message)
            }
        }
    }
}
