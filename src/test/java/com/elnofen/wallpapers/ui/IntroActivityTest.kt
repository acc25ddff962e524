/*
 * Drives IntroActivity's three-page ViewPager and checks what follows the page. That covers the
 * dots in pageControl, the continue text and whether it takes taps, the skip button's alpha and
 * back navigation. It also checks the stored intro-viewed flag that continue and skip set before
 * the activity finishes. Analytics are set up before each activity is built, and the Tracker is
 * closed after each test.
 */
package com.elnofen.wallpapers.ui

import android.content.Context
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elnofen.wallpapers.R
import com.elnofen.wallpapers.idle
import com.elnofen.wallpapers.helpers.SetupHelper
import com.snowplowanalytics.snowplow.tracker.Tracker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntroActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var activity: IntroActivity
    private lateinit var pager: ViewPager

    @Before
    fun start() {
        SetupHelper.setupAnalytics(context)
        activity = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        // Runs pending main-looper work before the pager is read.
        idle()
        pager = activity.findViewById(R.id.introViewPager)
    }

    @After
    fun closeTracker() = Tracker.close()

    private fun currentDot(): Int {
        val dots = activity.findViewById<LinearLayout>(R.id.pageControl)
        assertEquals(3, dots.childCount)
        // single fails unless exactly one of the three dots shows the current-page drawable, so
        // its index is the page the dots mark.
        return (0 until 3).single {
            shadowOf((dots.getChildAt(it) as ImageView).drawable).createdFromResId == R.drawable.page_indicator_current
        }
    }

    private fun goTo(page: Int) {
        // false jumps without a smooth scroll, so the page is current as soon as the looper idles.
        pager.setCurrentItem(page, false)
        idle()
    }

    /**
     * Reads the flag from the app's preference file, giving false when it was never written.
     */
    private fun introViewed() = context.getSharedPreferences(context.getString(R.string.PREFERENCE_FILE_KEY), Context.MODE_PRIVATE)
            .getBoolean(context.getString(R.string.PREFERENCE_INTRO_VIEWED_KEY), false)

    @Test
    fun pagesDotsAndContinueFollowThePage() {
        val next = activity.findViewById<TextView>(R.id.introContinue)
        val skip = activity.findViewById<View>(R.id.skip)
        assertEquals(3, pager.adapter!!.count)
        assertEquals(0, currentDot())
        // On the first page, continue only shows the swipe hint and does not react to taps.
        assertEquals(activity.getString(R.string.swipe_to_continue), next.text.toString())
        assertFalse(next.isClickable)

        for (page in 0 until 3) {
            goTo(page)
            val titles = ArrayList<View>()
            pager.findViewsWithText(titles, activity.getString(listOf(R.string.intro_slide_1_title,
                    R.string.intro_slide_2_title, R.string.intro_slide_3_title)[page]), View.FIND_VIEWS_WITH_TEXT)
            assertTrue(titles.isNotEmpty())
            assertEquals(page, currentDot())
        }
        assertEquals(activity.getString(R.string.intro_continue), next.text.toString())
        assertTrue(next.isClickable)
        // On the last page, continue becomes a tappable button and skip is hidden.
        assertEquals(0f, skip.alpha)

        // Back from page 2 goes one page back to 1, where continue and skip return to their
        // middle-page state.
        activity.onBackPressed()
        idle()
        pager.computeScroll() // the frame that ends the scroll back
        assertEquals(1, pager.currentItem)
        assertEquals(1, currentDot())
        assertFalse(next.isClickable)
        assertEquals(1f, skip.alpha)
    }

    @Test
    fun slidesKeepTitleTextAndImageWhenTheScreenIsRecreated() {
        // Both IntroActivity types, the ui one and the one in the root package, must rebuild their
        // slides after recreate.
        for (type in listOf(IntroActivity::class.java, com.elnofen.wallpapers.IntroActivity::class.java)) {
            val recreated = Robolectric.buildActivity(type).setup().recreate().get()
            idle()
            val titles = ArrayList<View>()
            recreated.findViewById<View>(R.id.introViewPager).findViewsWithText(titles,
                    recreated.getString(R.string.intro_slide_1_title), View.FIND_VIEWS_WITH_TEXT)
            // Exactly one view carries the first title, and its parent is the slide that holds the
            // text and the image.
            val slide = titles.single().parent as View
            assertEquals(recreated.getString(R.string.intro_slide_1_text),
                    slide.findViewById<TextView>(R.id.introSlideText).text.toString())
            assertNotNull(slide.findViewById<ImageView>(R.id.introSlideImageView).drawable)
        }
    }

    @Test
    fun continueOnTheLastPageMarksTheIntroViewedAndCloses() {
        // Page 2 is the last page, where continue takes taps.
        goTo(2)
        activity.findViewById<View>(R.id.introContinue).performClick()

        assertTrue(introViewed())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun skipMarksTheIntroViewedAndCloses() {
        // Skip works from the first page, with no paging before it.
        activity.findViewById<View>(R.id.skip).performClick()

        assertTrue(introViewed())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backOnTheFirstPageStaysOnIt() {
        // On page 0, back neither changes the page nor finishes the activity.
        activity.onBackPressed()

        assertEquals(0, pager.currentItem)
        assertFalse(activity.isFinishing)
    }
}
