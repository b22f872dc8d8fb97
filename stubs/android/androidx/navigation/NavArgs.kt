// Stand-in for Jetpack Navigation's NavArgs (androidx.navigation), which is not served here: only
// what this app uses.
package androidx.navigation

/**
 * Marks a generated class that holds a destination's arguments.
 */
interface NavArgs
