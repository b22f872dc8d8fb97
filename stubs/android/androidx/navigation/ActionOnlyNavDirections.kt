// Stand-in for Jetpack Navigation's ActionOnlyNavDirections (androidx.navigation), which is not
// served here: only what this app uses.
package androidx.navigation

import android.os.Bundle

/**
 * Directions made of an action id alone, with no arguments.
 */
class ActionOnlyNavDirections(override val actionId: Int) : NavDirections {
    override val arguments: Bundle
        get() = Bundle()
}
