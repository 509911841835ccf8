package com.app.tagglifedatingapp.callbacks

interface OnItemClickListener<T> {

    fun onItemClick(itemData: T)
}
