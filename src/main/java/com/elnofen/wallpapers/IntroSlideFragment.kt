/*
 * Shows one intro slide by inflating a fixed layout and filling in its title, text and image. The
 * resource ids live in the fragment's arguments Bundle, so the adapter sets them right after
 * construction and onCreateView reads them back.
 */
package com.elnofen.wallpapers

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

class IntroSlideFragment : Fragment() {

    /**
     * -1 means "not set". onCreateView then leaves the layout's own text or image in place. The
     * ids are kept in the arguments, so a slide that the pager restores keeps them.
     */
    var imageResId: Int
        get() = arguments.getInt("imageResId", -1)
        set(value) = arguments.putInt("imageResId", value)
    var titleResId: Int
        get() = arguments.getInt("titleResId", -1)
        set(value) = arguments.putInt("titleResId", value)
    var textResId: Int
        get() = arguments.getInt("textResId", -1)
        set(value) = arguments.putInt("textResId", value)

    /**
     * The Bundle must exist before any property setter runs, since each setter writes straight
     * into it.
     */
    init {
        arguments = Bundle()
    }

    override fun onCreateView(inflater: LayoutInflater?,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // A null inflater or a root that is not a ViewGroup yields no view; each view id used
        // below must be in the layout, or the non-null declaration fails.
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

                if (this@IntroSlideFragment.imageResId != -1) {
                    val imageView: ImageView = vg.findViewById(R.id.introSlideImageView)
                    imageView.setImageResource(this@IntroSlideFragment.imageResId)
                }

                // Returns from onCreateView itself, not just the let block.
                return view
            }
        }

        return null
    }
}
