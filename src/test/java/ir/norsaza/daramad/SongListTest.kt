/*
 * Drives the home song list of MainActivity under Robolectric against the server fixture. Most
 * tests use its default 14 songs, while serveSongs restarts the fixture with a generated catalogue
 * for the paging and empty-list cases. Rows are read through the row and songList helpers, and a
 * load counts as finished when progress_bar is GONE. The tests cover row contents and greyed rows,
 * the sort popup, the expandable detail row, pull to refresh, the drawer, paging after coming back
 * home, and a first page that fails or arrives late.
 */
package ir.norsaza.daramad

import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.view.Gravity
import android.view.View
import android.support.v7.widget.RecyclerView
import android.widget.ListView
import ir.apptik.daramad.R
import ir.norsaza.daramad.adapters.SongRecyclerViewAdapter
import ir.norsaza.daramad.host.StubServer
import ir.norsaza.daramad.internal.ApiService
import ir.norsaza.daramad.view.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.nio.file.Files
import java.nio.file.Path

@RunWith(RobolectricTestRunner::class)
class SongListTest : AppTestBase() {
    /** Restarts the backend stand-in with that many songs of its own. */
    private fun serveSongs(count: Int) {
        // Builds a fresh data directory: the two media files are copied from stubs/data, and
        // songs.tsv gets one tab-separated line per song with ids m1 to mN. Each line gets a
        // distinct time taken from its index; song 75, for example, gets 01:15, since 75/60 is 1
        // and 75%60 is 15. With a count of 0 the file is empty.
        val data = Files.createTempDirectory("songs")
        for (file in listOf("art.png", "tone.wav")) Files.copy(Path.of("stubs/data", file), data.resolve(file))
        Files.write(data.resolve("songs.tsv"), (1..count).map { "m$it\tSong $it\tArtist\tAbout it\t1000\t3\t2024-01-01T%02d:%02d:00Z".format(it / 60, it % 60) })
        // The property is set only around StubServer.start(0) and cleared afterwards, so any later
        // start without it gets nothing from this directory. Port 0 lets the server take a free
        // port.
        server.stop()
        System.setProperty("stub.data", data.toString())
        server = StubServer.start(0)
        System.clearProperty("stub.data")
        online()
    }

    private fun MainActivity.loaded() = findViewById<View>(R.id.progress_bar).visibility == View.GONE

    /**
     * Setting isRefreshing does not call the refresh listener. The private mListener field is
     * therefore read by reflection and its onRefresh called by hand, as a real pull would do. The
     * layout is returned so callers can wait for isRefreshing to fall.
     */
    private fun MainActivity.pullToRefresh(): SwipeRefreshLayout {
        val swipe = findViewById<SwipeRefreshLayout>(R.id.swip_layout)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        return swipe
    }

    @Test
    fun showsTheNewestSongsAndGreysThoseWithNoPlaysLeft() {
        setVolume(100)
        val activity = openMain()
        // Row 0 has plays left and shows its info button.
        assertEquals(14, activity.songList().adapter!!.itemCount)
        assertEquals("پنجره", activity.row(0).text(R.id.tv_name))
        assertEquals("4", activity.row(0).text(R.id.tv_remaining_play))
        assertEquals(View.VISIBLE, activity.row(0).findViewById<View>(R.id.btn_info).visibility)

        // Row 1 has its info button INVISIBLE. A click on it leaves s13 from becoming the current
        // song, even after 300 ms of idling.
        val greyed = activity.row(1)
        assertEquals("گندم‌زار", greyed.text(R.id.tv_name))
        assertEquals(View.INVISIBLE, greyed.findViewById<View>(R.id.btn_info).visibility)
        greyed.performClick()
        host.idleUntil(300) { false }
        assertNull(activity.viewModel.currentSong.value?.takeIf { it.id == "s13" })
    }

    @Test
    fun eachSortItemReordersTheList() {
        val activity = openMain()
        // Opens the sort popup and clicks the item at that index. The list is looked up inside the
        // popup's content first, with the content itself as the fallback ListView.
        fun sortBy(item: Int) {
            activity.click(R.id.frame_sort)
            val menu = shadowOf(app).latestPopupWindow.contentView.findViewById<ListView>(android.R.id.list)
                ?: shadowOf(app).latestPopupWindow.contentView as ListView
            menu.performItemClick(null, item, 0)
            idleUntil("sorted") { activity.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        }
        // Index 1 changes the sort label and puts another song first. Index 2 puts 0 remaining
        // plays at row 0 and 1 at row 3. Index 0 restores the first order.
        sortBy(1)
        assertEquals("بیشترین درآمد هر پخش", activity.text(R.id.tv_sort_type))
        assertEquals("دریا", activity.row(0).text(R.id.tv_name))
        sortBy(2)
        assertEquals("0", activity.row(0).text(R.id.tv_remaining_play))
        assertEquals("1", activity.row(3).text(R.id.tv_remaining_play))
        sortBy(0)
        assertEquals("پنجره", activity.row(0).text(R.id.tv_name))
    }

    @Test
    fun infoExpandsOneRowAndTheArrowCollapsesIt() {
        val activity = openMain()
        activity.row(0).findViewById<View>(R.id.btn_info).performClick()
        idleUntil("expanded") { activity.row(0).findViewById<View>(R.id.layout_detail).visibility == View.VISIBLE }
        assertEquals("پنجره", activity.row(0).text(R.id.tv_name_detail))

        // Opening row 2's info collapses row 0's, so only one row is expanded at a time here. The
        // up arrow inside the detail collapses it.
        activity.row(2).findViewById<View>(R.id.btn_info).performClick()
        idleUntil("moved") { activity.row(0).findViewById<View>(R.id.layout_detail).visibility == View.GONE }
        assertEquals(View.VISIBLE, activity.row(2).findViewById<View>(R.id.layout_detail).visibility)

        activity.row(2).findViewById<View>(R.id.btn_arrow_up).performClick()
        idleUntil("collapsed") { activity.row(2).findViewById<View>(R.id.layout_detail).visibility == View.GONE }
    }

    @Test
    fun pullToRefreshReloadsTheListAndTheEarnings() {
        val activity = openMain()
        var credited = false
        // Credits s14 through ApiService directly, outside the screen, so the list learns of it
        // only on the pull.
        ApiService(app).listenRequest("s14", object : ApiService.Callback {
            override fun onSuccess(data: String?) { credited = true }
            override fun onFailed(reason: Int) {}
        })
        idleUntil("credited") { credited }

        val swipe = activity.pullToRefresh()
        idleUntil("refreshed") { !swipe.isRefreshing }
        // After the pull, row 0's remaining plays drop from 4 to 3 and the drawer's earnings read
        // 28000.
        assertEquals("3", activity.row(0).text(R.id.tv_remaining_play))
        idleUntil("earnings") { activity.navView.text(R.id.tv_my_earn_nav) == "28000" }
    }

    @Test
    fun theMenuButtonOpensAndClosesTheDrawer() {
        val activity = openMain()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The drawer slides as it is drawn, so each step draws the screen.
        val screen = Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888))
        activity.click(R.id.btn_menu)
        idleUntil("open") { activity.window.decorView.draw(screen); drawer.isDrawerOpen(Gravity.RIGHT) }
        activity.click(R.id.btn_menu)
        // Closing waits on isDrawerVisible rather than on the open check, so it lasts until the
        // drawer is fully off screen.
        idleUntil("closed") { activity.window.decorView.draw(screen); !drawer.isDrawerVisible(Gravity.RIGHT) }
    }

    @Test
    fun scrollingToTheEndAfterComingBackHomeListsEverySongOnce() {
        // 130 songs: the first page holds 100, the end of the list loads the other 30.
        serveSongs(130)
        val activity = openMain()
        // The points page is visited and left first, so the list that pages is the one shown on
        // coming back. Row 99 is the last of the first page, and reaching it triggers the next
        // load.
        activity.pick(R.id.nav_point)
        activity.onBackPressed()
        idleUntil("home again") { activity.findViewById<View>(R.id.recyclerView) != null }
        activity.row(99)
        idleUntil("more loaded") { activity.songList().adapter!!.itemCount >= 130 }
        // Scrolling to the last row again and idling half a second gives any repeated load time to
        // append. Both the size and the count of distinct ids must be 130, so no page was added
        // twice.
        activity.row(activity.songList().adapter!!.itemCount - 1)
        host.idleUntil(500) { false }
        val songs = (activity.songList().adapter as SongRecyclerViewAdapter).songs
        assertEquals(130, songs.size)
        assertEquals(130, songs.map { it.id }.toSet().size)
    }

    @Test
    fun aFirstPageThatFailsSaysSoAndPullingDownLoadsIt() {
        signIn()
        // With the app offline the first page fails, yet the progress bar still ends GONE and a
        // toast reports the failure. Once back online, a pull loads all 14 songs.
        offline()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil("given up") { activity.loaded() }
        assertEquals("خطا در دریافت آهنگ ها", ShadowToast.getTextOfLatestToast())

        online()
        activity.pullToRefresh()
        idleUntil("songs shown") { (activity.songList().adapter?.itemCount ?: 0) == 14 }
    }

    @Test
    fun anEmptyFirstPageShowsAnEmptyList() {
        // serveSongs(0) runs before signIn, so the sign-in goes to the restarted server. With no
        // songs the adapter is empty and no current song is set.
        serveSongs(0)
        signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil("loaded") { activity.loaded() }
        assertEquals(0, activity.songList().adapter!!.itemCount)
        assertNull(activity.viewModel.currentSong.value)
    }

    @Test
    fun leavingHomeBeforeTheFirstPageArrivesListsItOnComingBack() {
        signIn()
        // Answers are held before the activity is built, so the first page arrives only after the
        // points page is open. Coming back must still list all 14 songs.
        val answers = holdAnswers()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.pick(R.id.nav_point)
        answers.countDown()
        idleUntil("points shown") { activity.findViewById<RecyclerView>(R.id.rcv_items)?.adapter != null }
        activity.onBackPressed()
        idleUntil("songs shown") { (activity.songList().adapter?.itemCount ?: 0) == 14 }
    }
}
