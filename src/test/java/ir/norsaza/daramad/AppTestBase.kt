package ir.norsaza.daramad

import android.app.Activity
import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.support.design.widget.NavigationView
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import ir.apptik.daramad.R
import ir.norsaza.daramad.host.Host
import ir.norsaza.daramad.host.StubServer
import ir.norsaza.daramad.internal.ApiService
import ir.norsaza.daramad.internal.SharedPrefs
import ir.norsaza.daramad.model.User
import ir.norsaza.daramad.view.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/** Starts the backend stand-in and the host part for each test. */
abstract class AppTestBase {
    lateinit var server: StubServer
    lateinit var host: Host
    lateinit var app: Application
    private val closing = ArrayList<Closeable>()

    @Before
    fun startHost() {
        server = StubServer.start(0)
        app = RuntimeEnvironment.getApplication()
        host = Host(app, server.baseUrl())
    }

    @After
    fun stopHost() {
        closing.forEach { it.close() }
        server.stop()
    }

    fun pointAt(baseUrl: String) = System.setProperty("daramad.api.url", baseUrl)

    /** Points the app at a closed port, as if there were no network. */
    fun offline() = pointAt("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/api/")

    fun online() = pointAt(server.baseUrl())

    /** Points the app at a proxy that answers every request with its own HTML error page. */
    fun brokenProxy() {
        val proxy = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        proxy.createContext("/") { exchange ->
            val page = "<html><body>502 Bad Gateway</body></html>".toByteArray()
            exchange.sendResponseHeaders(502, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        proxy.start()
        closing.add(Closeable { proxy.stop(0) })
        pointAt("http://127.0.0.1:${proxy.address.port}/api/")
    }

    /**
     * Points the app at a relay to the backend stand-in: the server gets each request at once,
     * its answer reaches the app only once the returned latch is counted down.
     */
    fun holdAnswers(): CountDownLatch {
        val gate = CountDownLatch(1)
        val relay = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        closing.add(relay)
        thread(isDaemon = true) {
            while (!relay.isClosed) {
                val client = runCatching { relay.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    Socket(InetAddress.getLoopbackAddress(), server.port()).use { upstream ->
                        client.use {
                            thread(isDaemon = true) {
                                runCatching { client.getInputStream().copyTo(upstream.getOutputStream()) }
                                upstream.close()
                            }
                            gate.await()
                            runCatching { upstream.getInputStream().copyTo(client.getOutputStream()) }
                        }
                    }
                }
            }
        }
        pointAt("http://127.0.0.1:${relay.localPort}/api/")
        return gate
    }

    /** A cancelled timer refuses new tasks. */
    fun Timer.isCancelled() = runCatching { schedule(object : TimerTask() { override fun run() {} }, 0) }.isFailure

    fun idleUntil(what: String, done: () -> Boolean) = assertTrue(what, host.idleUntil(done = done))

    /** Signs in through ApiService as the sign-in screen does, so the token and auto-login are stored. */
    fun signIn(phone: String = "09120000001") {
        val api = ApiService(app)
        val callback = object : ApiService.Callback {
            override fun onSuccess(data: String?) {}
            override fun onFailed(reason: Int) {}
        }
        api.getCode(phone, callback)
        idleUntil("code sent") { server.lastCode(phone) != null }
        api.sendCode(phone, server.lastCode(phone), callback)
        idleUntil("signed in") { SharedPrefs(app).getBoolean(SharedPrefs.Key.AUTO_LOGGED_IN) }
    }

    fun Activity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun setVolume(percent: Int) {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * percent / 100, 0)
    }

    /** Opens MainActivity as a signed-in user and waits for the first page of songs. */
    fun openMain(): MainActivity {
        signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil("songs shown") { (activity.songList().adapter?.itemCount ?: 0) > 0 }
        return activity
    }

    fun MainActivity.songList(): RecyclerView = findViewById(R.id.recyclerView)

    fun MainActivity.row(position: Int): View {
        songList().scrollToPosition(position)
        idleUntil("row $position shown") { songList().findViewHolderForAdapterPosition(position) != null }
        return songList().findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** Hears the songs, one after another, through ApiService as PlayerService reports a listen. */
    fun credit(vararg songIds: String) {
        for (id in songIds) {
            var answered = false
            ApiService(app).listenRequest(id, object : ApiService.Callback {
                override fun onSuccess(data: String?) { answered = true }
                override fun onFailed(reason: Int) { answered = true }
            })
            idleUntil("listen answered") { answered }
        }
    }

    fun completeProfile() {
        var saved = false
        val user = User().apply { name = "Sara Karimi"; cardNumber = "6037991234567890" }
        ApiService(app).updateUserInformation(user, object : ApiService.Callback {
            override fun onSuccess(data: String?) { saved = true }
            override fun onFailed(reason: Int) {}
        })
        idleUntil("profile saved") { saved }
    }

    /** Picks a drawer item as a tap on it does. */
    fun MainActivity.pick(item: Int) {
        findViewById<NavigationView>(R.id.nav_view_main).menu.performIdentifierAction(item, 0)
        idleUntil("item shown") { supportFragmentManager.executePendingTransactions(); true }
    }

    fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** Every text the view shows, one after another. */
    fun View.allText(): String = when {
        visibility != View.VISIBLE -> ""
        this is TextView -> text.toString()
        this is ViewGroup -> (0 until childCount).joinToString(" ") { getChildAt(it).allText() }
        else -> ""
    }
}
