// Stand-in for Jetpack Navigation's NavDirections (androidx.navigation), which is not served here:
// only what this app uses.
package androidx.navigation

/**
 * Where a navigation action leads; the app only hands these on.
 */
interface NavDirections
