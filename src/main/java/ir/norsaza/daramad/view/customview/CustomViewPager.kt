package ir.norsaza.daramad.view.customview

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller

/**
 * ViewPager whose page changes can be made to scroll over a fixed duration.
 */
class CustomViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    /**
     * Makes every later page change scroll over duration milliseconds. ViewPager keeps its
     * scroller in a private field, so it is swapped through reflection.
     */
    fun setScrollDuration(duration: Int) {
        val field = ViewPager::class.java.getDeclaredField("mScroller")
        field.isAccessible = true
        field.set(this, FixedDurationScroller(context, duration))
    }

    private class FixedDurationScroller(context: Context, private val fixedDuration: Int) :
        Scroller(context, DecelerateInterpolator()) {

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, fixedDuration)
        }
    }
}
