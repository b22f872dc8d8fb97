package ir.norsaza.daramad.internal

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MediatorLiveData
import android.arch.lifecycle.Observer
import android.support.v4.app.Fragment
import android.view.View

/**
 * Forwards a value only when it is not equal to the last one held.
 */
fun <T> LiveData<T>.distinctUntilChanged(): LiveData<T> {
    val distinctLiveData = MediatorLiveData<T>()
    distinctLiveData.addSource(this, object : Observer<T> {
        override fun onChanged(t: T?) {
            // While the held value is null, every update passes, so repeated nulls are all
            // re-emitted.
            if (distinctLiveData.value == null) {
                distinctLiveData.setValue(t);
            } else {
                if (distinctLiveData.value != t)
                    distinctLiveData.setValue(t);
            }
        }
    })
    return distinctLiveData
}

/**
 * The support library's Fragment has no requireView(); this gives the view or throws while there is none.
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
