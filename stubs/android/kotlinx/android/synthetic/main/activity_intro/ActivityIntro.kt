// Stand-in for the view accessors that the retired Kotlin Android Extensions plugin generated for
// layout activity_intro (kotlinx.android.synthetic), which is not available here: only the views
// this app uses.
package kotlinx.android.synthetic.main.activity_intro

import android.app.Activity
import android.widget.TextView

import ir.apptik.daramad.R
import ir.norsaza.daramad.view.customview.CustomViewPager
import me.relex.circleindicator.CircleIndicator

val Activity.intro_viewPager: CustomViewPager
    get() = findViewById(R.id.intro_viewPager)

val Activity.indicator: CircleIndicator
    get() = findViewById(R.id.indicator)

val Activity.tv_next: TextView
    get() = findViewById(R.id.tv_next)

val Activity.tv_finish: TextView
    get() = findViewById(R.id.tv_finish)
