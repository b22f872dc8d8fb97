package ir.norsaza.daramad.internal

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.content.Context

import ir.norsaza.daramad.viewmodel.RegisterActivityVM

/**
 * Builds RegisterActivityVM with the context given to the factory.
 */
class RegisterActivityVMFactory(private val context: Context) : ViewModelProvider.NewInstanceFactory() {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = RegisterActivityVM(context) as T
}
