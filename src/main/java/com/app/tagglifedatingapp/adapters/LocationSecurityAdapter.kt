/*
 * Lists saved locations by address, with edit and delete buttons on each row routed through one
 * click handler. Edit goes straight to the presenter. Delete first asks for confirmation in an
 * AlertDialog and calls the presenter only on the positive button. The adapter itself never
 * changes locationList or notifies.
 */
package com.app.tagglifedatingapp.adapters

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.models.Location
import com.app.tagglifedatingapp.ui.settings.locationsecurity.presenter.LocationSecurityPresenter
import com.app.tagglifedatingapp.utility.Logs

class LocationSecurityAdapter(
        private val locationList: List<Location>,
        private val presenter: LocationSecurityPresenter
) : androidx.recyclerview.widget.RecyclerView.Adapter<LocationSecurityAdapter.SecurityHolder>() {
    private val TAG = LocationSecurityAdapter::class.java.simpleName

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SecurityHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.location_security_list_item_layout, parent, false)
        return SecurityHolder(view)
    }

    override fun getItemCount(): Int {
        return locationList.size
    }

    /**
     * Only the address is bound; a failing lookup is logged and the row keeps its old text.
     */
    override fun onBindViewHolder(holder: SecurityHolder, position: Int) {
        try {
            val location = locationList[position]
            holder.tvAddress.text = location.address
        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }

    }

    /**
     * Both buttons share this holder as listener, and onClick tells them apart by view id.
     */
    inner class SecurityHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val tvAddress: TextView = itemView.findViewById(R.id.tvAddress)
        init {
            itemView.findViewById<TextView>(R.id.btnEdit).setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.btnDelete).setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            try {
                val position = adapterPosition
                // The location is resolved at click time and captured by the dialog, so confirming
                // deletes that object even if the list shifts before the user answers.
                val location = locationList[position]
                when (view?.id) {
                    R.id.btnEdit -> {
                        presenter.editLocation(location)
                    }
                    R.id.btnDelete -> {
                        showAlertToDelete(view.context, location)
                    }
                }
            } catch (e: Exception) {
                Logs.printMessages(TAG, e.message)
            }

        }

    }

    private fun showAlertToDelete(context: Context, location : Location) {
        AlertDialog.Builder(context)
                .setTitle(R.string.delete)
                .setMessage(R.string.delete_place_alert_message)
                .setPositiveButton(R.string.delete_location)
                { dialog, _ ->
                    dialog.dismiss()
                    // The dialog is closed before the presenter is asked to delete; the negative
                    // button only dismisses.
                    presenter.deleteLocation(location)
                }
                .setNegativeButton(android.R.string.no, DismissDialogListener)
                .create().show()
    }
}
