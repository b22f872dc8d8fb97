// Stand-in for Jetpack Navigation's ActionOnlyNavDirections (androidx.navigation), which is not
// served here: only what this app uses.
package androidx.navigation

/**
 * Directions made of an action id alone, with no arguments.
 */
class ActionOnlyNavDirections(val actionId: Int) : NavDirections
