package com.elnofen.wallpapers.ui

import android.graphics.drawable.Drawable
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
     * -1 marks an unset resource id. onCreateView then keeps the text already in the layout.
     */
    var titleResId = -1
    var textResId = -1
    var image : Drawable? = null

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

            // A null image leaves the layout's own image in place.
            if (image != null) {
                val imageView: ImageView = slideLayout.findViewById(R.id.introSlideImageView)
                imageView.setImageDrawable(image)
            }

            return slideLayout
        }

        return null
    }
}
