/*
 * Adds a Picasso accessor on any Context and an ImageView load helper that lets the caller adjust
 * the request before it targets the view.
 */
package com.elnofen.wallpapers

import android.content.Context
import android.widget.ImageView

import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

val Context.picasso: Picasso
    get() = Picasso.with(this)

fun ImageView.load(path: String, request: (RequestCreator) -> RequestCreator) {
    val builder = context.picasso.load(path)
    request(builder).into(this)
}
