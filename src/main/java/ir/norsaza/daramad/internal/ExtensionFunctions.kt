package ir.norsaza.daramad.internal

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MediatorLiveData
import android.arch.lifecycle.Observer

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
