package com.elnofen.wallpapers

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

class IntroSlideFragment : Fragment() {

    var image: Drawable? = null
    /**
     * -1 means "not set". onCreateView then leaves the layout's own text in place.
     */
    var titleResId = -1
    var textResId = -1

    override fun onCreateView(inflater: LayoutInflater?,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Returns null if the inflater is null or the inflated root is not a ViewGroup.
        inflater?.inflate(R.layout.fragment_intro_slide, container, false)?.let { view ->
            (view as? ViewGroup)?.let { vg ->
                if (this@IntroSlideFragment.titleResId != -1) {
                    val label: TextView = vg.findViewById(R.id.introSlideTitle)
                    label.setText(this@IntroSlideFragment.titleResId)
                }

                if (this@IntroSlideFragment.textResId != -1) {
                    val label: TextView = vg.findViewById(R.id.introSlideText)
                    label.setText(this@IntroSlideFragment.textResId)
                }

                // A null image leaves whatever the layout already shows.
                this@IntroSlideFragment.image?.let { image ->
                    val imageView: ImageView = vg.findViewById(R.id.introSlideImageView)
                    imageView.setImageDrawable(image)
                }

                return view
            }
        }

        return null
    }
}
