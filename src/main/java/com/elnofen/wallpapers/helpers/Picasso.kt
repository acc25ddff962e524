/*
 * Picasso shortcuts: a Context accessor and an ImageView loader that takes request options.
 */
package com.elnofen.wallpapers.helpers

import android.content.Context
import android.widget.ImageView
import com.squareup.picasso.RequestCreator

// . Get picasso instance
val Context.picasso: com.squareup.picasso.Picasso
    get() = com.squareup.picasso.Picasso.with(this)

inline fun ImageView.load(path: String, request: RequestCreator.() -> RequestCreator)
{
    val creator = context.picasso.load(path)
    // The creator the lambda returns, not necessarily the original, is the one loaded into this
    // view.
    request(creator).into(this)
}
