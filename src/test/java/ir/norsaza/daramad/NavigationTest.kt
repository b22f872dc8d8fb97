package ir.norsaza.daramad

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.View
import ir.apptik.daramad.R
import ir.norsaza.daramad.internal.PlayerService.State
import ir.norsaza.daramad.internal.SharedPrefs
import ir.norsaza.daramad.view.activity.IntroActivity
import ir.norsaza.daramad.view.activity.MainActivity
import ir.norsaza.daramad.view.activity.RegisterActivity
import ir.norsaza.daramad.view.fragment.AboutUsDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest : AppTestBase() {
    private fun intro(help: Boolean = false): IntroActivity =
        Robolectric.buildActivity(IntroActivity::class.java, Intent(app, IntroActivity::class.java).putExtra("isHelp", help)).setup().get()

    @Test
    fun theIntroWalksThroughThreePagesToMain() {
        val activity = intro()
        val pager = activity.findViewById<ViewPager>(R.id.intro_viewPager)
        assertEquals(3, pager.adapter!!.count)
        assertTrue(activity.window.decorView.allText().contains("با هر بار شنیدن آهنگ"))
        activity.click(R.id.tv_next)
        activity.click(R.id.tv_next)
        assertEquals(2, pager.currentItem)
        assertEquals("بریم!", activity.text(R.id.tv_next))
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.tv_finish).visibility)
        activity.click(R.id.tv_next)
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(0, main.flags and Intent.FLAG_ACTIVITY_NO_HISTORY)
        assertTrue(activity.isFinishing)

        val skipped = intro()
        skipped.click(R.id.tv_finish)
        assertEquals(MainActivity::class.java.name, shadowOf(skipped).nextStartedActivity.component!!.className)
    }

    @Test
    fun helpFromTheDrawerOnlyGoesBack() {
        val main = openMain()
        main.pick(R.id.nav_help)
        val started = shadowOf(main).nextStartedActivity
        assertTrue(started.getBooleanExtra("isHelp", false))
        val help = Robolectric.buildActivity(IntroActivity::class.java, started).setup().get()
        help.click(R.id.tv_finish)
        assertTrue(help.isFinishing)
        assertNull(shadowOf(help).nextStartedActivity)
    }

    @Test
    fun exitAtHomeStoresTheSongThatThePlayButtonResumesLater() {
        setVolume(100)
        val activity = openMain()
        activity.row(2).performClick()
        val service = host.service.get()
        idleUntil("playing") { service.state.value == State.PLAYING }
        activity.onBackPressed()
        assertTrue(latestDialog().window!!.decorView.allText().contains("آیا می خواهید خارج شوید؟"))
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil("stopped and closed") { service.state.value == State.STOPPED && activity.isFinishing }
        assertEquals("s12", SharedPrefs(app).getString(SharedPrefs.Key.SONG_ID))

        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil("songs shown") { (again.songList().adapter?.itemCount ?: 0) > 0 }
        again.click(R.id.btn_play_player)
        idleUntil("resumed") { service.state.value == State.PLAYING }
        assertEquals("s12", service.song.value!!.id)
    }

    @Test
    fun backClosesTheDrawerAndReturnsHomeFromAnotherScreen() {
        val activity = openMain()
        activity.pick(R.id.nav_point)
        assertFalse(activity.viewModel.isHomeFragment)
        activity.onBackPressed()
        idleUntil("home again") { activity.findViewById<View>(R.id.recyclerView) != null }
        assertTrue(activity.viewModel.isHomeFragment)

        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        val screen = Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888))
        activity.click(R.id.btn_menu)
        idleUntil("open") { activity.window.decorView.draw(screen); drawer.isDrawerOpen(Gravity.RIGHT) }
        activity.onBackPressed()
        idleUntil("closed") { activity.window.decorView.draw(screen); !drawer.isDrawerVisible(Gravity.RIGHT) }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun logoutClearsAutoLoginAndOpensSignIn() {
        val activity = openMain()
        activity.pick(R.id.nav_exit)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil("logged out") { !SharedPrefs(app).getBoolean(SharedPrefs.Key.AUTO_LOGGED_IN) }
        assertEquals(RegisterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun shareSendsTheAppTextAndAboutShowsItsDialog() {
        val activity = openMain()
        activity.pick(R.id.nav_share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("مگاهیت"))

        activity.pick(R.id.nav_about)
        val about = activity.supportFragmentManager.findFragmentByTag("fragmentDialog") as AboutUsDialogFragment
        assertTrue(about.dialog!!.isShowing)
    }
}
