/*
 * Builds a fresh view-model factory per call, for the main or register screen, from the given
 * Context.
 */
package ir.norsaza.daramad.internal

import android.content.Context

object Injection {
    fun getMainActivityVMFactory(context: Context): MainActivityVMFactory {
        return MainActivityVMFactory(context)
    }

    fun getRegisterActivityVMFactory(context: Context): RegisterActivityVMFactory {
        return RegisterActivityVMFactory(context)
    }
}
