// Stand-in for Jetpack Navigation's NavController (androidx.navigation), which is not served here:
// only the members this app calls.
package androidx.navigation

import android.os.Bundle

import androidx.navigation.fragment.NavHostFragment

/**
 * Navigates within the graph of the NavHostFragment that owns it.
 */
class NavController internal constructor(private val host: NavHostFragment) {

    /**
     * Shows the fragment destination with id resId, with args as its arguments, on top of the
     * current one. Back pops it again.
     */
    fun navigate(resId: Int, args: Bundle?) {
        host.showDestination(resId, args)
    }
}
