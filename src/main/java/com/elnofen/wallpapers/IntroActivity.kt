/*
 * Runs a three-page swipeable introduction and records that it was seen. onCreate wires the pager
 * and builds one indicator per page, filling the viewPager field and pageIndicators array that the
 * callbacks read. Each scroll updates the continue label, skip visibility and highlighted
 * indicator from the current page. Skip and continue both log an event, set the intro-viewed
 * preference and finish; back only steps to the previous page.
 */
package com.elnofen.wallpapers

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.snowplowanalytics.snowplow.tracker.Tracker
import com.snowplowanalytics.snowplow.tracker.events.ScreenView
import com.snowplowanalytics.snowplow.tracker.events.Structured

class IntroActivity : AppCompatActivity(), ViewPager.OnPageChangeListener {

    /**
     * Null until onCreate finishes wiring the pager; onBackPressed and onPageScrolled reach it
     * through let, so they do nothing before then.
     */
    private var viewPager: ViewPager? = null
    /**
     * One slot per page, indexed by page number, filled in onCreate and redrawn on every scroll.
     */
    private val pageIndicators: Array<ImageView?> = arrayOfNulls(NUM_PAGES)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // translucent status and navigation bars
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

        setContentView(R.layout.activity_intro)

        val viewPager: ViewPager = findViewById(R.id.introViewPager)
        val pagerAdapter = IntroPagerAdapter(supportFragmentManager)
        viewPager.adapter = pagerAdapter
        // The activity itself is the listener, so onPageScrolled below drives all label and
        // indicator updates.
        viewPager.addOnPageChangeListener(this@IntroActivity)
        this@IntroActivity.viewPager = viewPager

        // add page indicator
        val pageControl: LinearLayout = findViewById(R.id.pageControl)
        // With 3 pages this adds indicators 0, 1 and 2; index 0 starts highlighted since the pager
        // opens on its first item.
        for (i in 0..(NUM_PAGES-1)) {
            val pageIndicator = ImageView(this@IntroActivity)

            pageIndicator.setImageDrawable(
                if (i == 0) {
                    getDrawable(R.drawable.page_indicator_current)
                } else {
                    getDrawable(R.drawable.page_indicator)
                }
            )

            pageIndicators[i] = pageIndicator

            val indicatorLayoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            // These margin values are raw pixels, not dp.
            indicatorLayoutParams.setMargins(0, 0, 32, 0) // add margin on the right side
            pageControl.addView(pageIndicator, indicatorLayoutParams)
        }

        // Log screen view
        val screenView = ScreenView.builder()
                .id(getString(R.string.SCREENVIEW_INTRO))
                .build()
        Tracker.instance().track(screenView)
    }

    /**
     * Super is never called, so back never closes the intro: on page 2 it moves to page 1, and on
     * page 0 it does nothing.
     */
    override fun onBackPressed() {
        this@IntroActivity.viewPager?.let {
            val currentPage = it.currentItem

            if(currentPage > 0) {
                it.setCurrentItem(currentPage-1)
            }
        }
    }

    /**
     * Its View parameter, unused, fits a layout click handler. apply writes the flag in the
     * background, so finish is not held up.
     */
    fun skipPressed(view: View) {
        val event = Structured.builder()
                .category(getString(R.string.SCREENVIEW_INTRO))
                .action(getString(R.string.EVENT_PRESSED_SKIP))
                .build()
        Tracker.instance().track(event)

        val sharedPref = this@IntroActivity.getSharedPreferences(
                getString(R.string.PREFERENCE_FILE_KEY), Context.MODE_PRIVATE)

        with (sharedPref.edit()) {
            putBoolean(getString(R.string.PREFERENCE_INTRO_VIEWED_KEY), true)
            apply()
        }

        this.finish()
    }

    /**
     * Same steps as skipPressed, differing only in the logged action.
     */
    fun continuePressed(view: View) {
        val event = Structured.builder()
                .category(getString(R.string.SCREENVIEW_INTRO))
                .action(getString(R.string.EVENT_PRESSED_CONTINUE))
                .build()
        Tracker.instance().track(event)

        val sharedPref = this@IntroActivity.getSharedPreferences(
                getString(R.string.PREFERENCE_FILE_KEY), Context.MODE_PRIVATE)

        with (sharedPref.edit()) {
            putBoolean(getString(R.string.PREFERENCE_INTRO_VIEWED_KEY), true)
            apply()
        }

        this.finish()
    }

    override fun onPageScrollStateChanged(state: Int) {
        // do nothing
    }

    /**
     * Uses the pager's currentItem, not the position argument, and repeats every lookup on each
     * call, which can come many times per swipe.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        this@IntroActivity.viewPager?.let { viewPager ->
            val currentPage = viewPager.currentItem

            val continueLabel: TextView = findViewById(R.id.introContinue)
            val isLastPage = currentPage == NUM_PAGES -1
            // The continue label accepts clicks only on the last page.
            continueLabel.isClickable = isLastPage
            val continueText = if (isLastPage) {
                R.string.intro_continue
            } else {
                R.string.swipe_to_continue
            }
            continueLabel.setText(continueText)

            val skipLabel: TextView = findViewById(R.id.skip)
            // Alpha only changes how skip is drawn, not its layout or click handling.
            skipLabel.alpha = if (isLastPage) {
                0f
            } else {
                1f
            }

            for (i in 0..(NUM_PAGES-1)) {
                pageIndicators[i]?.let { indicator ->
                    indicator.setImageDrawable(
                        if (i == currentPage) {
                            getDrawable(R.drawable.page_indicator_current)
                        } else {
                            getDrawable(R.drawable.page_indicator)
                        }
                    )
                }
            }
        }
    }

    override fun onPageSelected(position: Int) {
        // do nothing
    }

    /**
     * Builds a new slide fragment each time the pager asks for a page.
     */
    private inner class IntroPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getCount(): Int = NUM_PAGES

        override fun getItem(position: Int): Fragment {
            val slideFragment = IntroSlideFragment()
            // A position with no branch gets a slide with every id at -1, which keeps the layout's
            // defaults; getCount keeps positions within 0..2.
            when (position) {
                0               -> {
                    slideFragment.titleResId = R.string.intro_slide_1_title
                    slideFragment.textResId = R.string.intro_slide_1_text
                    slideFragment.imageResId = R.drawable.intro_slide_1_image
                }
                1               -> {
                    slideFragment.titleResId = R.string.intro_slide_2_title
                    slideFragment.textResId = R.string.intro_slide_2_text
                    slideFragment.imageResId = R.drawable.intro_slide_2_image
                }
                2               -> {
                    slideFragment.titleResId = R.string.intro_slide_3_title
                    slideFragment.textResId = R.string.intro_slide_3_text
                    slideFragment.imageResId = R.drawable.intro_slide_3_image
                }
            }
            return slideFragment
        }

    }

    companion object {
        /**
         * Sizes the indicator array, the adapter count, both loops and the last-page test; a new
         * page also needs its own branch in getItem.
         */
        private const val NUM_PAGES = 3
    }
}
