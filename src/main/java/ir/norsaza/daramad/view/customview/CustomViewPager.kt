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

    private var scroller: FixedDurationScroller? = null

    /**
     * Makes every later page change scroll over duration milliseconds. ViewPager keeps its
     * scroller in a private field, so it is swapped through reflection.
     */
    fun setScrollDuration(duration: Int) {
        val current = scroller
        if (current != null) {
            current.fixedDuration = duration
            return
        }
        try {
            val field = ViewPager::class.java.getDeclaredField("mScroller")
            field.isAccessible = true
            val newScroller = FixedDurationScroller(context, duration)
            field.set(this, newScroller)
            scroller = newScroller
        } catch (e: Exception) {
            // The field is missing or not writable: keep the default scroll duration.
            e.printStackTrace()
        }
    }

    private class FixedDurationScroller(context: Context, var fixedDuration: Int) :
        Scroller(context, DecelerateInterpolator()) {

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            super.startScroll(startX, startY, dx, dy, fixedDuration)
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, fixedDuration)
        }
    }
}
