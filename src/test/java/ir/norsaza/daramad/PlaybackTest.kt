package ir.norsaza.daramad

import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import ir.apptik.daramad.R
import ir.norsaza.daramad.internal.PlayerService
import ir.norsaza.daramad.internal.PlayerService.State
import ir.norsaza.daramad.model.Song
import ir.norsaza.daramad.view.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackTest : AppTestBase() {
    private val service: PlayerService get() = host.service.get()

    private fun playFirstSong(): MainActivity {
        setVolume(100)
        val activity = openMain()
        activity.row(0).performClick()
        idleUntil("playing") { service.state.value == State.PLAYING }
        return activity
    }

    private fun MainActivity.playButtonShows(drawable: Int) =
        assertEquals(drawable, shadowOf(findViewById<View>(R.id.btn_play_player).background).createdFromResId)

    @Test
    fun tappingARowPlaysItAndThePlayButtonPausesAndResumes() {
        val activity = playFirstSong()
        assertEquals("پنجره", activity.text(R.id.song_name_player))
        assertEquals("s14", service.song.value!!.id)
        assertEquals("00:10", activity.text(R.id.tv_duration))
        activity.playButtonShows(R.drawable.pause)

        activity.click(R.id.btn_play_player)
        assertEquals(State.PAUSED, service.state.value)
        assertFalse(service.exoPlayer.playWhenReady)
        activity.playButtonShows(R.drawable.play_button)

        activity.click(R.id.btn_play_player)
        assertEquals(State.PLAYING, service.state.value)
        assertTrue(service.exoPlayer.playWhenReady)
    }

    @Test
    fun hearingPastEightyPercentCreditsTheListenOnce() {
        val activity = playFirstSong()
        assertEquals("4", activity.text(R.id.tv_remaining_play_player1))
        idleUntil("credited") { activity.text(R.id.tv_remaining_play_player1) == "3" }
        assertEquals("28000", activity.text(R.id.tv_my_earn_player1))
        assertTrue(activity.text(R.id.snackbar_text).startsWith("28000"))
        assertEquals("3", activity.row(0).text(R.id.tv_remaining_play))
        idleUntil("earnings in the drawer") { activity.navView.text(R.id.tv_my_earn_nav) == "28000" }

        idleUntil("ended") { service.state.value == State.ENDED }
        assertEquals("3", activity.text(R.id.tv_remaining_play_player1))
        assertEquals("3", activity.row(0).text(R.id.tv_remaining_play))
    }

    @Test
    fun lowVolumeAsksForMoreInsteadOfPlaying() {
        setVolume(40)
        val activity = openMain()
        activity.row(0).performClick()
        activity.click(R.id.btn_play_player)
        host.idleUntil(500) { false }
        assertEquals(State.NOTREADY, service.state.value)
        assertEquals("برای پخش آهنگ صدا را زیاد کنید", activity.text(R.id.snackbar_text))
    }

    @Test
    fun thePlayerPanelExpandsAndCollapses() {
        val activity = playFirstSong()
        val seekBar = activity.findViewById<View>(R.id.seek_bar)
        assertEquals(View.GONE, seekBar.visibility)
        activity.click(R.id.frame_player)
        assertEquals(View.VISIBLE, seekBar.visibility)
        activity.click(R.id.frame_player)
        assertEquals(View.GONE, seekBar.visibility)
    }

    @Test
    fun theNotificationsButtonsReachTheService() {
        playFirstSong()
        val notification = shadowOf(service).lastForegroundNotification
        val views = notification.contentView.apply(app, FrameLayout(app))
        views.findViewById<View>(R.id.btn_play).performClick()
        idleUntil("paused") { service.state.value == State.PAUSED }
        views.findViewById<View>(R.id.btn_cancel).performClick()
        idleUntil("stopped") { service.state.value == State.STOPPED }
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun playingAnotherSongEndsTheOldTimerAndTheNotificationOpensIt() {
        val activity = playFirstSong()
        val timer = service.timerTask
        activity.row(2).performClick()
        idleUntil("the other song") { service.song.value!!.id == "s12" && service.state.value == State.PLAYING }
        assertTrue(timer.isCancelled())
        val opens = shadowOf(shadowOf(service).lastForegroundNotification.contentIntent).savedIntent
        @Suppress("UNCHECKED_CAST")
        assertEquals("s12", (opens.getSerializableExtra(PlayerService.KEY_SONGS) as ArrayList<Song>)[0].id)
    }

    @Test
    fun aStoppedSleepTimerLetsTheSongPlayOn() {
        playFirstSong()
        service.startTimer(300)
        service.stopTimer()
        host.idleUntil(800) { false }
        assertEquals(State.PLAYING, service.state.value)
    }

    @Test
    fun theSeekBarTimerStopsWithTheScreenAndStartsAgainWithIt() {
        signIn()
        setVolume(100)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil("songs shown") { (screen.get().songList().adapter?.itemCount ?: 0) > 0 }
        screen.get().row(0).performClick()
        idleUntil("playing") { service.state.value == State.PLAYING && service.exoPlayer.currentPosition > 0 }
        val timer = screen.get().timerProgress
        screen.pause().resume()
        screen.pause().stop()
        assertTrue(timer.isCancelled())

        val seekBar = screen.get().findViewById<SeekBar>(R.id.seek_bar)
        seekBar.progress = 0
        screen.restart().resume()
        idleUntil("seek bar following the player") { seekBar.progress > 0 }
        assertFalse(screen.get().timerProgress.isCancelled())
    }
}
