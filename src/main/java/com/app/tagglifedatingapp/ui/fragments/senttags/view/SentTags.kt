/*
 * Fragment that shows tag requests in a RecyclerView and switches between the list and a message
 * view depending on the result. On view creation it reads an optional page_type argument and
 * builds a SentReceiverPresenter with itself as the ReceiverView callback. It then attaches the
 * presenter's adapter to the list and asks the presenter to load data. The presenter reports back
 * through the loader, success, failure and no-connection methods, which only change the visibility
 * of the progress bar, message and list, or show a snackbar. The presenter is lateinit and is only
 * set in onViewCreated.
 */
package com.app.tagglifedatingapp.ui.fragments.senttags.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.ui.base.BaseFragment
import com.app.tagglifedatingapp.ui.fragments.receivedtags.model.SentReceiverTag
import com.app.tagglifedatingapp.ui.fragments.receivedtags.presenter.SentReceiverPresenter
import com.app.tagglifedatingapp.ui.fragments.receivedtags.view.ReceiverView
import com.app.tagglifedatingapp.utility.CommonUtility

class SentTags : BaseFragment(), ReceiverView {
    private val TAG = SentTags::class.java.simpleName
    private lateinit var presenter: SentReceiverPresenter
    /**
     * Stays empty unless the arguments carry page_type, and is passed unchanged to the presenter.
     */
    private var pageName = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.list_layout, container, false)
    }

    override fun onViewCreated(sentTagsView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(sentTagsView, savedInstanceState)
        val extra = arguments
        if (extra != null && extra.containsKey("page_type")) {
            pageName = extra.getString("page_type", "")
        }
        presenter = SentReceiverPresenter(this, false, pageName)
        // The adapter comes from the presenter, so the presenter owns the rows; this fragment only
        // shows or hides the RecyclerView.
        requireView().findViewById<RecyclerView>(R.id.rvList).adapter = presenter.getAdapter()
        // Data is requested only after the adapter has been attached to the list.
        presenter.getRequestsData()
    }

    /**
     * Read this only while the fragment is attached, because context is null otherwise and the
     * non-null assertion throws.
     */
    override val myContext: Context get() {
        return context!!
    }

    override fun noConnection() {
        CommonUtility.showMessageInSnackbar(
            requireView().findViewById<FrameLayout>(R.id.flMainLayout),
            R.string.no_internet_connection
        )
    }

    override fun onShowLoader(tag: String) {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = VISIBLE
    }

    /**
     * Only the taguserrequestlisting tag changes the screen, and other tags are ignored. A
     * non-empty result shows the list and hides tvMessage. Zero items do the opposite and show
     * tvMessage in place of the list.
     */
    override fun onSuccess(apiResponse: List<SentReceiverTag>, tag: String) {
        when (tag) {
            "taguserrequestlisting" -> {
                if (apiResponse.size > 0) {
                    requireView().findViewById<TextView>(R.id.tvMessage).visibility = GONE
                    requireView().findViewById<RecyclerView>(R.id.rvList).visibility = VISIBLE
                } else {
                    requireView().findViewById<TextView>(R.id.tvMessage).visibility = VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.rvList).visibility = GONE
                }
            }
        }
    }

    override fun onHideLoader(tag: String) {
        // Checks that the progress bar exists before hiding it, because findViewById returns null
        // when the layout has no view with that id.
        if (requireView().findViewById<ProgressBar>(R.id.progressBar) != null)
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = GONE
    }

    /**
     * Any failure, whatever its tag, shows the message view in place of the list.
     */
    override fun onFailed(message: String, tag: String) {
        requireView().findViewById<TextView>(R.id.tvMessage).visibility = VISIBLE
        requireView().findViewById<RecyclerView>(R.id.rvList).visibility = GONE
    }
}
