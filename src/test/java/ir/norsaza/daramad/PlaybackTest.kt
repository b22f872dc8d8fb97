package ir.norsaza.daramad

import android.content.Context
import android.media.AudioManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import ir.apptik.daramad.R
import ir.norsaza.daramad.internal.PlayerService
import ir.norsaza.daramad.view.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackTest : AppTestBase() {
    @Test
    fun tapPlaysTheSongAndCreditsTheListen() {
        signIn()
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil("songs shown") { list.adapter?.itemCount ?: 0 > 0 }
        list.measure(0, 0); list.layout(0, 0, 320, 2000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val service = host.service.get()
        org.robolectric.shadows.ShadowLog.stream = System.out
        host.idleUntil(3000) { println("state " + service.state.value + " exo " + service.exoPlayer.playbackState + " pos " + service.exoPlayer.currentPosition + "/" + service.exoPlayer.duration + " clock " + android.os.SystemClock.elapsedRealtime()); false }
        idleUntil("playing") { service.state.value == PlayerService.State.PLAYING }
        println("duration " + service.exoPlayer.duration + " text " + activity.findViewById<TextView>(R.id.tv_duration).text)
        val t0 = System.currentTimeMillis()
        idleUntil("credited") { println("pos " + service.exoPlayer.currentPosition + " " + service.isRequestSendForCurrentSong); service.isRequestSendForCurrentSong }
        println("took " + (System.currentTimeMillis() - t0))
        host.idleUntil(3000) { false }
        println(activity.findViewById<TextView>(R.id.tv_remaining_play_player1).text)
    }
}
