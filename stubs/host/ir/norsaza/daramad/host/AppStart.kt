// The app's start under Robolectric, its host here: starts the backend stand-in on a free local
// port, points the app at it and launches the launcher activity as Android would, then prints the
// activity that shows and the texts on its screen. Run: mvn -q test -Dtest=AppStart
package ir.norsaza.daramad.host

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val server = StubServer.start(0)
        try {
            val app = RuntimeEnvironment.getApplication()
            Host(app, server.baseUrl())
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val activity = Robolectric.buildActivity(Class.forName(launcher.component!!.className).asSubclass(Activity::class.java), launcher).setup().get()
            show(activity)
            val next: Intent? = shadowOf(activity).nextStartedActivity
            if (next != null) println("It starts ${next.component?.className}")
        } finally {
            server.stop()
        }
    }

    private fun show(activity: Activity) {
        println("Showing ${activity.javaClass.name}")
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
    }
}
