/*
 * Shows a swipeable intro of three pages, with a row of indicator dots and skip and continue
 * controls, and records Snowplow analytics events. onCreate connects an IntroPagerAdapter to the
 * ViewPager, registers the activity as its page listener and adds one indicator ImageView per page
 * to pageIndicators. On each onPageScrolled call, the UI is rebuilt from the pager's current item:
 * the dot images, the continue label's text and clickability, and the skip label's alpha. Skip and
 * continue both store the intro-viewed flag in shared preferences and finish the activity. They
 * differ only in the action they track.
 */
package com.elnofen.wallpapers.ui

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
import com.elnofen.wallpapers.R

class IntroActivity : AppCompatActivity(), ViewPager.OnPageChangeListener {
    companion object {
        /**
         * Sets the adapter's page count, the size of the indicator array and the last-page test.
         * Positions without a branch in IntroPagerAdapter.getItem get a slide with no ids set.
         */
        private const val NUM_PAGES = 3
    }

    /**
     * Nullable and copied to a local before use, so back presses and scroll callbacks do nothing
     * until onCreate has stored it.
     */
    private var viewPager: ViewPager? = null
    private val pageIndicators = arrayOfNulls<ImageView>(NUM_PAGES)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both flags let the layout draw behind the status bar and the navigation bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

        setContentView(R.layout.activity_intro)

        val viewPager : ViewPager = findViewById(R.id.introViewPager)
        val fragmentManager : FragmentManager = supportFragmentManager
        val pagerAdapter = IntroPagerAdapter(fragmentManager)

        viewPager.adapter = pagerAdapter
        viewPager.addOnPageChangeListener(this)

        this.viewPager = viewPager

        val pageControl: LinearLayout = findViewById(R.id.pageControl)

        // Dot 0 starts as current because the pager opens on the first item. The margin of 32
        // pixels on the right spaces the dots apart.
        for (i in 0..NUM_PAGES - 1) {
            val pageIndicator = ImageView(this)

            pageIndicator.setImageDrawable(getDrawable(if (i == 0) R.drawable.page_indicator_current else R.drawable.page_indicator))

            pageIndicators[i] = pageIndicator

            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(0, 0, 32, 0)

            pageControl.addView(pageIndicator, params)
        }

        val event = ScreenView.builder().id(this.getString(R.string.SCREENVIEW_INTRO)).build()
        Tracker.instance().track(event)
    }

    /**
     * Moves one page back and never calls super, so Back never leaves the intro. On page 0 it does
     * nothing.
     */
    override fun onBackPressed() {
        val viewPager = this.viewPager

        if (viewPager != null) {
            val currentPage = viewPager.currentItem
            if (currentPage > 0) viewPager.currentItem = currentPage - 1
        }
    }

    fun skipPressed(view: View) {
        val event = Structured.builder()
                .category(this.getString(R.string.SCREENVIEW_INTRO))
                .action(this.getString(R.string.EVENT_PRESSED_SKIP))
                .build()
        Tracker.instance().track(event)

        val sharedPref = getSharedPreferences(
                this.getString(R.string.PREFERENCE_FILE_KEY), Context.MODE_PRIVATE)
        // apply writes the flag asynchronously, so the finish that follows does not wait on the
        // disk write.
        with(sharedPref.edit()) {
            putBoolean(this@IntroActivity.getString(R.string.PREFERENCE_INTRO_VIEWED_KEY), true)
            apply()
        }

        this.finish()
    }

    fun continuePressed(view: View) {
        val event = Structured.builder()
                .category(this.getString(R.string.SCREENVIEW_INTRO))
                .action(this.getString(R.string.EVENT_PRESSED_CONTINUE))
                .build()
        Tracker.instance().track(event)

        val sharedPref = getSharedPreferences(
                this.getString(R.string.PREFERENCE_FILE_KEY), Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            putBoolean(this@IntroActivity.getString(R.string.PREFERENCE_INTRO_VIEWED_KEY), true)
            apply()
        }

        this.finish()
    }

    /**
     * Reads currentItem instead of position, so the labels and dots change when the pager's
     * selected page changes, not as the swipe offset grows. Example with NUM_PAGES 3: currentItem
     * 2 makes continue clickable with the intro_continue text and sets skip's alpha to 0. Items 0
     * and 1 show swipe_to_continue and keep skip at alpha 1.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val viewPager = this.viewPager

        if (viewPager != null) {
            val currentPage = viewPager.currentItem

            val continueLabel: TextView = findViewById(R.id.introContinue)

            val isLastPage = currentPage == NUM_PAGES - 1

            continueLabel.isClickable = isLastPage
            continueLabel.setText(if (isLastPage) R.string.intro_continue else R.string.swipe_to_continue)

            val skipLabel: TextView = findViewById(R.id.skip)
            skipLabel.alpha = if (isLastPage) 0.0f else 1.0f

            for (i in 0..NUM_PAGES - 1) {
                val pageIndicator = pageIndicators[i]

                if (pageIndicator != null) {
                    pageIndicator.setImageDrawable(getDrawable(if (i == currentPage) R.drawable.page_indicator_current else R.drawable.page_indicator))
                }
            }
        }
    }

    /**
     * Left empty; every UI update happens in onPageScrolled.
     */
    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageSelected(position: Int) {}

    /**
     * Builds a new IntroSlideFragment for each requested position and sets its resource ids by
     * position. The ids are stored in the fragment's arguments, so the slides that
     * FragmentStatePagerAdapter rebuilds keep them.
     */
    private inner class IntroPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            val slide = IntroSlideFragment()

            when (position) {
                0 -> {
                    slide.titleResId = R.string.intro_slide_1_title
                    slide.textResId = R.string.intro_slide_1_text
                    slide.imageResId = R.drawable.intro_slide_1_image
                }
                1 -> {
                    slide.titleResId = R.string.intro_slide_2_title
                    slide.textResId = R.string.intro_slide_2_text
                    slide.imageResId = R.drawable.intro_slide_2_image
                }
                2 -> {
                    slide.titleResId = R.string.intro_slide_3_title
                    slide.textResId = R.string.intro_slide_3_text
                    slide.imageResId = R.drawable.intro_slide_3_image
                }
            }

            // A position outside 0 to 2 returns a slide with ids left at -1, and that slide shows
            // the layout's own content.
            return slide
        }

        override fun getCount(): Int {
            return NUM_PAGES
        }
    }
}
