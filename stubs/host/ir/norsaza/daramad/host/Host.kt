// Stand-in for the Android system's part that Robolectric does not do by itself: it creates the
// manifest's content provider (Picasso's), binds and starts PlayerService, lets HttpURLConnection send PATCH (Android's does, the JVM's refuses it),
// and runs the main looper until an answer from the network or the player has arrived.
package ir.norsaza.daramad.host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import ir.norsaza.daramad.internal.PlayerService
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.net.HttpURLConnection
import java.time.Duration

class Host(private val app: Application, apiUrl: String) {
    val service: ServiceController<PlayerService> = Robolectric.buildService(PlayerService::class.java).create()
    private var startId = 0

    init {
        System.setProperty("daramad.api.url", apiUrl)
        allowPatch()
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val binder = service.get().onBind(Intent(app, PlayerService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlayerService::class.java), binder)
    }

    /**
     * Hands every intent passed to startService since the last call to the service. Robolectric
     * lists bindService's intents there too: those carry neither action nor extras.
     */
    fun deliverStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            if (intent.action == null && intent.extras == null) continue
            if (intent.component?.className == PlayerService::class.java.name)
                service.get().onStartCommand(copied(intent), 0, ++startId)
        }
    }

    /** The intent as the service gets it on Android: a copy, through a parcel. */
    private fun copied(intent: Intent): Intent {
        val parcel = Parcel.obtain()
        try {
            intent.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            return Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(PlayerService::class.java.classLoader) }
        } finally {
            parcel.recycle()
        }
    }

    /** Runs the main looper, its clock keeping pace with real time, until [done] holds or [timeoutMs] has passed. */
    fun idleUntil(timeoutMs: Long = 20000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            deliverStartedServices()
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }

    companion object {
        fun allowPatch() {
            val field = HttpURLConnection::class.java.getDeclaredField("methods")
            field.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val methods = field.get(null) as Array<String>
            if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
        }
    }
}
