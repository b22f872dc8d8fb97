package ir.norsaza.daramad.internal

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.content.Context

import ir.norsaza.daramad.viewmodel.MainActivityVM

/**
 * Builds MainActivityVM with the context given to the factory.
 */
class MainActivityVMFactory(private val context: Context) : ViewModelProvider.NewInstanceFactory() {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = MainActivityVM(context) as T
}
