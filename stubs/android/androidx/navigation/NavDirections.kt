// Stand-in for Jetpack Navigation's NavDirections (androidx.navigation), which is not served here:
// only what this app uses.
package androidx.navigation

import android.os.Bundle

/**
 * An action id together with the arguments to pass along with it.
 */
interface NavDirections {
    val actionId: Int
    val arguments: Bundle
}
