/*
 * Shows a three-page swipeable introduction, then either returns to the caller or opens
 * MainActivity. onCreate builds the pages from the fragments getter, gives them to
 * ViewPagerAdapter and binds the page indicator to the same pager. The page-change listener
 * rewrites tv_next's label depending on the page, and tv_next's click handler later branches on
 * those exact label strings, so the two sets of strings must stay identical. In both click
 * handlers the "isHelp" intent extra decides whether leaving goes back or starts MainActivity.
 */
package ir.norsaza.daramad.view.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.WindowManager

import ir.norsaza.daramad.adapters.ViewPagerAdapter
import ir.norsaza.daramad.view.fragment.IntroPageFragment
import ir.apptik.daramad.R

import kotlinx.android.synthetic.main.activity_intro.*

import java.util.ArrayList

class IntroActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        // Setting the status-bar colour through Window needs Lollipop or later; older devices keep
        // the theme's bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }

        // fragments is a computed property, so this single read creates the three page fragments
        // for the adapter.
        intro_viewPager.adapter = ViewPagerAdapter(supportFragmentManager, fragments)
        indicator.setViewPager(intro_viewPager)
        intro_viewPager.setScrollDuration(500)

        intro_viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                Log.i("introViewPager", intro_viewPager.currentItem.toString())
                // Position 2 is the last of the three pages. There tv_next gets the finishing
                // label, and the skip button is hidden and made unclickable. Any other page
                // restores the "next" label and the skip button.
                if (position == 2) {
                    tv_next.text = "بریم!"
                    tv_finish.visibility = View.INVISIBLE
                    tv_finish.isClickable = false
                } else {
                    tv_next.text = "بعدی"
                    tv_finish.visibility = View.VISIBLE
                    tv_finish.isClickable = true
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })

        tv_next.setOnClickListener {
            // Dispatches on the label set in onPageSelected. The "next" label advances one page,
            // for example from 0 to 1. The finishing label leaves the intro. Text matching neither
            // branch does nothing.
            when (tv_next.text) {
                "بعدی" -> {
                    intro_viewPager.currentItem = intro_viewPager.currentItem + 1
                }
                "بریم!" -> {
                    // When isHelp is true, the intro closes through back navigation. Otherwise
                    // MainActivity is started and this activity is finished, so Back does not
                    // return to the intro.
                    if(intent.getBooleanExtra("isHelp", false)){
                        onBackPressed()
                    } else {
                        startActivity(Intent(this@IntroActivity, MainActivity::class.java))
                        finish()
                    }
                }
            }
        }

        // The skip button leaves from any page where it is visible, following the same isHelp rule
        // as the finishing label.
        tv_finish.setOnClickListener {
            if(intent.getBooleanExtra("isHelp", false)){
                onBackPressed()
            } else {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
                Log.i("introViewPager", "finish clicked")
            }
        }

    }

    /**
     * A new list is built on every read. Pages appear in insertion order, and each pairs a text
     * with an illustration drawable passed to IntroPageFragment.newInstance.
     */
    private val fragments: ArrayList<Fragment>
        get() {
            val list = ArrayList<Fragment>()
            list.add(
                IntroPageFragment.newInstance("با هر بار شنیدن آهنگ" +
                        " های موجود در صفحه ی اصلی برنامه، مبلغی که برای اون آهنگ در نظر گرفته شده " +
                        "به اعتبار حساب شما افزوده خواهد شد.", R.drawable.music_earning)
            )
            list.add(
                IntroPageFragment.newInstance("با انتخاب هر قطعه، مبلغ قابل دریافت، تعداد پخش" +
                        " های باقی مانده ی آهنگ و درآمد خودتون از اون آهنگ رو مشاهده کنید." +
                        " همچنین شما میتوانید آهنگ ها رو بر اساس گران ترین و یا تعداد پخش های باقیمانده مرتب سازی کنید", R.drawable.music_ranking)
            )
            list.add(
                IntroPageFragment.newInstance("پس از رسیدن اعتبار حسابتون به حداقل 500" +
                        " هزار تومان، با کلیک بر روی دکمه ی \"درخواست برداشت\" و تکمیل مشخصات پروفایل خودتون، پول به حساب بانکی شما واریز خواهد شد!", R.drawable.mobile_payment)
            )
            return list
        }
}
