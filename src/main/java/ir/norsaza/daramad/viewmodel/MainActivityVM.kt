/*
 * Holds the main screen's state as LiveData and passes requests on to ApiService. Song and point
 * results are appended to mSongs and mPoints before the caller's own callback runs, so the lists
 * grow page after page, and a received user is saved through SharedPrefs before being forwarded.
 * The other requests hand the caller's callback straight through, and menu clicks go to whichever
 * OnClicked the view assigns.
 */
package ir.norsaza.daramad.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.content.Context

import ir.norsaza.daramad.internal.ApiService
import ir.norsaza.daramad.internal.ApiService.Callback
import ir.norsaza.daramad.internal.ApiService.OnPointsReceived
import ir.norsaza.daramad.internal.ApiService.OnSonsReceived
import ir.norsaza.daramad.internal.ApiService.OnTransactionReceived
import ir.norsaza.daramad.internal.ApiService.OnUserReceived
import ir.norsaza.daramad.internal.SharedPrefs
import ir.norsaza.daramad.model.Point
import ir.norsaza.daramad.model.Song
import ir.norsaza.daramad.model.User

class MainActivityVM(context: Context) : ViewModel() {

    interface OnClicked {
        fun onClick()
    }

    /**
     * Must be assigned before menuClicked is called, because reading an unset lateinit throws
     * UninitializedPropertyAccessException.
     */
    lateinit var onClicked: OnClicked

    private val apiService = ApiService(context)
    val sharedPrefs = SharedPrefs(context)

    var currentSong = MutableLiveData<Song>()
    var isMusicPlayerExpand = MutableLiveData<Boolean>().apply { value = false }
    var isPlaying = MutableLiveData<Boolean>().apply { value = false }
    var songListendId = MutableLiveData<String>().apply { value = "" }
    var isHomeFragment: Boolean = true
    var mSongs = MutableLiveData<ArrayList<Song>>().apply { value = ArrayList() }
    var mPoints = MutableLiveData<ArrayList<Point>>().apply { value = ArrayList() }
    /**
     * Defaults only: getSongs takes its sort and order as arguments and does not read these
     * fields.
     */
    var sort = ApiService.SORT_NEWEST
    var order = ApiService.ORDER_ASCEND

    fun musicPlayerClicked() {
        // Relies on the false set at construction, and flips false to true and back on each click.
        isMusicPlayerExpand.value = !isMusicPlayerExpand.value!!
    }

    fun menuClicked() {
        onClicked.onClick()
    }

    fun updateUserInformation(user: User, callback: Callback) {
        apiService.updateUserInformation(user, callback)
    }

    fun getSongs(
        sort: String,
        order: Int,
        skip: Int,
        limit: Int,
        onSonsReceived: OnSonsReceived
    ) {
        apiService.getSongs(sort, order, skip, limit, object : OnSonsReceived {
            override fun onReceived(songs: ArrayList<Song>) {
                // Appends in place without setting value, so observers of mSongs are not notified;
                // the forwarded callback is what signals that new songs arrived.
                mSongs.value!!.addAll(songs)
                onSonsReceived.onReceived(songs)
            }
            override fun onFailed(reason: Int) {
                onSonsReceived.onFailed(reason)
            }
        })
    }
    fun getPoints(skip: Int, limit: Int, onPointsReceived: OnPointsReceived) {
        apiService.getPoints(skip, limit, object : OnPointsReceived {
            override fun onReceived(points: ArrayList<Point>) {
                // Same in-place append as mSongs: skip 0 limit 20 followed by skip 20 limit 20
                // leaves up to 40 points in the list.
                mPoints.value!!.addAll(points)
                onPointsReceived.onReceived(points)
            }
            override fun onFailed(reason: Int) {
                onPointsReceived.onFailed(reason)
            }
        })
    }

    fun getUser(onUserReceived: OnUserReceived) {
        apiService.getUser(object : OnUserReceived {
            override fun onReceived(user: User) {
                // Saving comes before the forward, so the caller's handler runs only after
                // saveUser returns.
                sharedPrefs.saveUser(user)
                onUserReceived.onReceived(user)
            }

            override fun onFailed(reason: Int) {
                onUserReceived.onFailed(reason)
            }
        })
    }

    fun getTransaction(onTransactionReceived: OnTransactionReceived) {
        apiService.getTransactions(onTransactionReceived)
    }

    fun payRequest(callback: Callback) {
        apiService.payRequest(callback)
    }

}
