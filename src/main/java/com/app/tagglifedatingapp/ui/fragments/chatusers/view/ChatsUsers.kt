/*
 * Shows the user's chat conversations in a RecyclerView backed by the adapter from
 * ChatConversionsPresenter. It loads them when the view is created unless the login is a guest
 * login, and refreshes them when the fragment becomes visible or the chatting screen returns. The
 * presenter answers through the ChatInteractor callbacks, which toggle the progress bar, switch
 * between the list and the empty message, or show a snackbar on failure.
 */
package com.app.tagglifedatingapp.ui.fragments.chatusers.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView

import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.models.ChatUser
import com.app.tagglifedatingapp.ui.base.BaseFragment
import com.app.tagglifedatingapp.ui.chatting.view.ChattingActivity
import com.app.tagglifedatingapp.ui.fragments.chatusers.presenter.ChatConversionsPresenter
import com.app.tagglifedatingapp.ui.login.presenter.LoginPresenter
import com.app.tagglifedatingapp.utility.AppConstants
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.Logs

class ChatsUsers : BaseFragment(), ChatInteractor {
    
    private val TAG = ChatsUsers::class.java.simpleName
    /**
     * Created along with the fragment, using realmManager from BaseFragment, and given this
     * fragment so it can report loading, results and failures.
     */
    private val presenter = ChatConversionsPresenter(realmManager, this)
    override val myContext: Context get() = context!!


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_chat_and_notification, container, false)
    }


    override fun onViewCreated(chatListLayout: View, savedInstanceState: Bundle?) {
        super.onViewCreated(chatListLayout, savedInstanceState)

        // Sets the title and the default empty text; the root view passed in is the same view that
        // requireView returns.
        requireView().findViewById<TextView>(R.id.tvName).setText(R.string.chats)
        requireView().findViewById<TextView>(R.id.tvMessage).setText(R.string.users_not_available)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rvList)
        recyclerView.adapter = presenter.getAdapter()
        // Guests start no load; only the empty text changes, to the guest message.
        if (preference.loginType != LoginPresenter.LOGIN_AS_GUEST) {
            presenter.loadChatUsers()
        } else {
            requireView().findViewById<TextView>(R.id.tvMessage).setText(R.string.guest_login_message)
        }
    }

    override fun onDestroyView() {
        // Asks the presenter to cancel before super runs; the callbacks below call requireView,
        // which throws IllegalStateException once the view is gone.
        presenter.cancelChatConversions()
        super.onDestroyView()
    }

    /**
     * This hint can arrive while no view exists, so any exception from the refresh is only logged,
     * and super is called either way.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (isVisibleToUser) {
            try {
                presenter.updateChatConversions()
            } catch (e: Exception) {
                Logs.printMessages(TAG, e.message)
            }
        }
        super.setUserVisibleHint(isVisibleToUser)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 108: request code used when opening the chatting screen
        if (requestCode == AppConstants.REQUEST_CHAT_MESSAGING) {
            try {
                presenter.updateChatConversions()
            } catch (e: Exception) {
                Logs.printMessages(TAG, e.message)
            }
        }
    }

    override fun onShowLoader(tag: String) {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        if (requireView().findViewById<TextView>(R.id.tvMessage).visibility == View.VISIBLE) {
            requireView().findViewById<TextView>(R.id.tvMessage).visibility = View.GONE
        }
    }

    /**
     * Only the size is read: one or more users shows rvList and hides tvMessage, and zero does the
     * reverse, showing whichever text was last set, such as the no-users message.
     */
    override fun onSuccess(apiResponse: List<ChatUser>, tag: String) {
        if (apiResponse.size > 0) {
            requireView().findViewById<TextView>(R.id.tvMessage).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rvList).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.tvMessage).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvList).visibility = View.GONE
        }
    }


    override fun onHideLoader(tag: String) {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    override fun onFailed(message: String, tag: String) {
        CommonUtility.showMessageInSnackbar(requireView().findViewById<CoordinatorLayout>(R.id.mainLayout), message)
    }

    /**
     * The extra keys are plain strings, so any rename must also be made where they are read;
     * REQUEST_CHAT_MESSAGING routes the result to onActivityResult, which refreshes the list.
     */
    override fun startChatting(userId: Int, userName: String, profilePic: String, conversionId: Int) {
        val intent = Intent(activity, ChattingActivity::class.java)
        intent.putExtra("user_id", userId)
        intent.putExtra("user_name", userName)
        intent.putExtra("profile_pic", profilePic)
        intent.putExtra("conversion_id", conversionId)
        startActivityForResult(intent, AppConstants.REQUEST_CHAT_MESSAGING)
    }

}
