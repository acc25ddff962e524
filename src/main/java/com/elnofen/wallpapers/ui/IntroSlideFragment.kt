package com.elnofen.wallpapers.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.elnofen.wallpapers.R

class IntroSlideFragment : Fragment() {
    /**
     * -1 marks an unset resource id. onCreateView then keeps the text already in the layout. The
     * ids are kept in the arguments, so a slide that the pager restores keeps them.
     */
    var titleResId: Int
        get() = arguments.getInt("titleResId", -1)
        set(value) = arguments.putInt("titleResId", value)
    var textResId: Int
        get() = arguments.getInt("textResId", -1)
        set(value) = arguments.putInt("textResId", value)
    var imageResId: Int
        get() = arguments.getInt("imageResId", -1)
        set(value) = arguments.putInt("imageResId", value)

    init {
        arguments = Bundle()
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val fragmentView = inflater.inflate(R.layout.fragment_intro_slide,
                container, false)

        // If the inflated root is not a ViewGroup, no view is returned.
        val slideLayout = fragmentView as? ViewGroup

        if (slideLayout != null) {
            if (titleResId != -1) {
                val text: TextView = slideLayout.findViewById(R.id.introSlideTitle)
                text.setText(titleResId)
            }

            if (textResId != -1) {
                val text: TextView = slideLayout.findViewById(R.id.introSlideText)
                text.setText(textResId)
            }

            // An unset image id leaves the layout's own image in place.
            if (imageResId != -1) {
                val imageView: ImageView = slideLayout.findViewById(R.id.introSlideImageView)
                imageView.setImageResource(imageResId)
            }

            return slideLayout
        }

        return null
    }
}
