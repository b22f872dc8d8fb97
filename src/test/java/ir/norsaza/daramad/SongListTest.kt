package ir.norsaza.daramad

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import ir.apptik.daramad.R
import ir.norsaza.daramad.view.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SongListTest : AppTestBase() {
    @Test
    fun showsTheFirstPageOfSongs() {
        signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil("songs shown") { list.adapter?.itemCount ?: 0 > 0 }
        list.measure(0, 0); list.layout(0, 0, 320, 2000)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("s14", first.findViewById<TextView>(R.id.tv_name).text)
    }
}
