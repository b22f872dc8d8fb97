// Stand-in for Jetpack Navigation's Navigation entry point (androidx.navigation), which is not
// served here: only the members this app calls.
package androidx.navigation

import android.app.Activity
import android.support.v4.app.FragmentActivity

import androidx.navigation.fragment.NavHostFragment

object Navigation {

    /**
     * The NavController of the NavHostFragment that the activity holds under viewId.
     */
    @JvmStatic
    fun findNavController(activity: Activity, viewId: Int): NavController {
        val fragment = (activity as? FragmentActivity)?.supportFragmentManager?.findFragmentById(viewId)
        val host = fragment as? NavHostFragment
            ?: throw IllegalStateException("Activity $activity has no NavHostFragment with id $viewId")
        return host.navController
    }
}
