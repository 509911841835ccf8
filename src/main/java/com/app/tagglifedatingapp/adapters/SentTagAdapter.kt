/*
 * Reports zero items, so a RecyclerView using it shows nothing and never asks it to create or bind
 * a row. If a holder were created, it would wrap an empty View built from the parent's context.
 */
package com.app.tagglifedatingapp.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class SentTagAdapter : RecyclerView.Adapter<SentTagAdapter.SenttagViewHolder>() {
    private val TAG = SentTagAdapter::class.java.simpleName

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SenttagViewHolder {
        return SenttagViewHolder(View(parent.context))
    }

    override fun getItemCount(): Int {
        return 0
    }

    override fun onBindViewHolder(holder: SenttagViewHolder, position: Int) {
    }

    inner class SenttagViewHolder(itemView: View) : RecyclerView.ViewHolder(

        itemView
    )
}
