/*
 * Shows a scrolling list of songs that is shared through the activity's MainActivityVM. It fetches
 * the first page of 100 only when the view model's mSongs list is empty; otherwise it rebuilds the
 * list from the songs already held. When that first page arrives, it picks a current song,
 * preferring the one saved in SharedPrefs if that song is on the page, and registers a scroll-end
 * listener. That listener asks for the next 100 songs, starting at the size of mSongs.
 * Pull-to-refresh and the sort menu each request offset 0 with the view model's sort and order,
 * then replace the adapter's songs. onResume and onPause keep isHomeFragment true only while this
 * screen is resumed.
 */
package ir.norsaza.daramad.view.fragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar

import ir.norsaza.daramad.adapters.SongRecyclerViewAdapter
import ir.norsaza.daramad.internal.ApiService
import ir.norsaza.daramad.internal.Injection
import ir.norsaza.daramad.internal.SharedPrefs
import ir.norsaza.daramad.internal.distinctUntilChanged
import ir.norsaza.daramad.model.Song
import ir.norsaza.daramad.model.User
import ir.norsaza.daramad.view.activity.MainActivity
import ir.norsaza.daramad.viewmodel.MainActivityVM
import ir.apptik.daramad.R

class HomeFragment : Fragment() {

    /**
     * Taken from the activity's ViewModelProviders scope, so it outlives this fragment's view and
     * keeps the songs, sort and order across view recreation.
     */
    lateinit var mainActivityVM: MainActivityVM
    /**
     * Reassigned whenever the view is built or the first page succeeds or fails; the refresh, sort
     * and scroll-end handlers all read this field, so they act on whichever adapter was set last.
     */
    lateinit var recyclerViewAdapter : SongRecyclerViewAdapter
    /**
     * Holds the saved song id and the saved user.
     */
    lateinit var sharedPrefs : SharedPrefs

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The scope is the activity, not this fragment, which is why an already filled mSongs can
        // be shown without a new request.
        mainActivityVM = ViewModelProviders.of(activity!! , Injection.getMainActivityVMFactory(context!!)).get(
            MainActivityVM::class.java)

        sharedPrefs = SharedPrefs(context!!)
        val recyclerView = getView()!!.findViewById<RecyclerView>(R.id.recyclerView)
        // Vertical and not reversed, so the first song of a page sits at the top.
        recyclerView.layoutManager = LinearLayoutManager(context ,LinearLayoutManager.VERTICAL  , false)

        // An empty mSongs list means nothing was loaded yet, so the first page is fetched; a
        // filled one is shown directly in the else branch.
        if (mainActivityVM.mSongs.value?.size == 0) {
            // First page: newest first, descending, offset 0, 100 songs.
            mainActivityVM.getSongs(ApiService.SORT_NEWEST, ApiService.ORDER_DESCEND, 0, 100  , object : ApiService.OnSonsReceived{
                override fun onReceived(songs: ArrayList<Song>) {
                    // The saved song is kept only if its id appears in this page; for example, a
                    // saved id that is not among the 100 newest clears the stored SONG_ID, and the
                    // first song becomes current instead.
                    var mSong = sharedPrefs.getSong()

                    if (mSong != null) {
                        var isSongExist = false
                        for(song in songs){
                            if(song.id == mSong!!.id)
                                isSongExist = true
                        }

                        if (!isSongExist) {
                            sharedPrefs.saveString(SharedPrefs.Key.SONG_ID, "")
                            mSong = null
                        }

                    }


                    // Only choose a current song when none is set, so returning to this screen
                    // does not replace the song already selected. An empty page leaves it unset.
                    if (mainActivityVM.currentSong.value == null && (mSong != null || songs.size > 0)) {
                        // With no usable saved song, songs[0], the newest, becomes current; the
                        // size check above keeps this from indexing an empty page.
                        if (mSong == null)
                            mainActivityVM.currentSong.value = songs[0]
                        else
                            mainActivityVM.currentSong.value = mSong
                    }


                    // The callback can arrive after the fragment has lost its view or context, so
                    // the list setup below is skipped then; the list is built from mSongs when the
                    // view is made again.
                    if (getView() == null) return
                    if (context != null) {

                        recyclerViewAdapter =
                            SongRecyclerViewAdapter(context!!, songs, mainActivityVM,activity as MainActivity)
                        val recyclerView = getView()!!.findViewById<RecyclerView>(R.id.recyclerView)
                        recyclerView.adapter = recyclerViewAdapter

                        // Each listened song id goes to the adapter so it can update that song's
                        // remaining plays, with null passed as an empty string; unlike the else
                        // branch, repeated equal ids are not filtered out here.
                        mainActivityVM.songListendId.observe(viewLifecycleOwner, Observer{
                            recyclerViewAdapter.updateRemainingPlay( it ?: "")
                        })

                    }


                    // The safe call keeps a layout without this bar from failing.
                    getView()!!.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE


                    // The next page starts at the current size of mSongs; for example, with 100
                    // held, the request is offset 100 and count 100. A non-empty result is
                    // appended, and a failure is ignored, so reaching the end again retries.
                    recyclerViewAdapter.setOnEndScrollReached(object : SongRecyclerViewAdapter.OnEndReached {
                        override fun onEnd() {

                            // The view model's sort and order are used rather than the fixed
                            // newest order, so paging follows whatever the sort menu last chose.
                            mainActivityVM.getSongs(
                                mainActivityVM.sort,
                                mainActivityVM.order,
                                mainActivityVM.mSongs.value!!.size,
                                100,
                                object : ApiService.OnSonsReceived {
                                    override fun onReceived(songs: ArrayList<Song>) {

                                        if (songs.size > 0)
                                            recyclerViewAdapter.addItem(songs)

                                    }

                                    override fun onFailed(reason: Int) {
                                    }

                                })

                        }
                    })

                }

                override fun onFailed(reason: Int) {
                    // A failure with no view does nothing; otherwise the spinner is hidden and an
                    // empty adapter is set, so refresh and sort have an adapter to fill.
                    if (getView() == null) return
                    // An empty list that pulling down fills, as it does a loaded one.
                    recyclerViewAdapter =
                        SongRecyclerViewAdapter(context!!, ArrayList(), mainActivityVM, activity as MainActivity)
                    getView()!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = recyclerViewAdapter
                    getView()!!.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                    Toast.makeText(context!!, "خطا در دریافت آهنگ ها", Toast.LENGTH_SHORT).show()
                }

            })

        }
        else
        {
            // The adapter gets a new list holding the items of mSongs, rather than the view
            // model's list object itself.
            recyclerViewAdapter =
                SongRecyclerViewAdapter(context!!, ArrayList(mainActivityVM.mSongs.value!!), mainActivityVM,activity as MainActivity)
            val recyclerView = getView()!!.findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.adapter = recyclerViewAdapter

            // distinctUntilChanged passes an id on only when it differs from the previous one.
            mainActivityVM.songListendId.distinctUntilChanged().observe(viewLifecycleOwner, Observer{
                recyclerViewAdapter.updateRemainingPlay(it ?: "")
            })

            getView()!!.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE

            // Same paging rule as after the first page: offset equals the size of mSongs, count
            // 100, and failures are dropped.
            recyclerViewAdapter.setOnEndScrollReached(object : SongRecyclerViewAdapter.OnEndReached {
                override fun onEnd() {

                    mainActivityVM.getSongs(
                        mainActivityVM.sort,
                        mainActivityVM.order,
                        mainActivityVM.mSongs.value!!.size,
                        100,
                        object : ApiService.OnSonsReceived {
                            override fun onReceived(songs: ArrayList<Song>) {

                                if (songs.size > 0)
                                    recyclerViewAdapter.addItem(songs)


                            }

                            override fun onFailed(reason: Int) {
                            }

                        })

                }
            })

        }


        // Refresh reloads from offset 0 with the current sort, replaces the list, stops the
        // spinner, then reloads the user to update the earnings shown in the navigation drawer.
        getView()!!.findViewById<SwipeRefreshLayout>(R.id.swip_layout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {

                mainActivityVM.getSongs(
                    mainActivityVM.sort,
                    mainActivityVM.order,
                    0,
                    100,
                    object : ApiService.OnSonsReceived {
                        override fun onReceived(songs: ArrayList<Song>) {
                            // mSongs becomes a fresh list holding exactly this page, so after a
                            // full page its size is 100 and the next scroll-end request starts at
                            // offset 100.
                            mainActivityVM.mSongs.value = ArrayList()
                            mainActivityVM.mSongs.value!!.addAll(songs)
                            recyclerViewAdapter.set_Songs(songs)

                            getView()!!.findViewById<SwipeRefreshLayout>(R.id.swip_layout).isRefreshing = false

                            mainActivityVM.getUser(object : ApiService.OnUserReceived {
                                override fun onReceived(user: User) {
                                    // earnedMoney is a string; a non-empty value is parsed as a
                                    // float for the progress bar and shown as text, while an empty
                                    // one sets the progress to 0 and leaves the text as it was.
                                    if (user.earnedMoney != "") {
                                        (activity as MainActivity).navView.findViewById<RoundCornerProgressBar>(R.id.progress).setProgress(user.earnedMoney.toFloat())
                                        (activity as MainActivity).navView.findViewById<TextView>(R.id.tv_my_earn_nav).text =
                                            user.earnedMoney
                                    } else {
                                        (activity as MainActivity).navView.findViewById<RoundCornerProgressBar>(R.id.progress).setProgress(
                                            0f
                                        )
                                    }


                                    // The user is stored only after a successful fetch; failures
                                    // leave the saved user unchanged.
                                    sharedPrefs.saveUser(user)

                                }

                                override fun onFailed(reason: Int) {


                                }
                            })

                        }

                        override fun onFailed(reason: Int) {
                            // The spinner stops on failure too, so the pull gesture does not stay
                            // stuck.
                            getView()!!.findViewById<SwipeRefreshLayout>(R.id.swip_layout).isRefreshing = false
                            if (context != null) {

                                Toast.makeText(context!!, "خطا در بروزرسانی", Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }
                    })
            }

        })


        // The sort control opens a popup whose choice sets the view model's sort and order, then
        // reloads from offset 0.
        getView()!!.findViewById<FrameLayout>(R.id.frame_sort).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                val popup = PopupMenu(context!!, view)
                popup.menuInflater.inflate(R.menu.sort_menu, popup.menu)

                popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {

                        // The held songs are emptied before the new request, while the adapter
                        // keeps showing the old list until the result arrives.
                        mainActivityVM.mSongs.value = ArrayList()
                        when (menuItem!!.itemId) {
                            R.id.newest -> {
                                // The order is ORDER_DESCEND for newest or highest first and
                                // ORDER_ASCEND for lowest first, matching each menu item.
                                mainActivityVM.sort = ApiService.SORT_NEWEST
                                mainActivityVM.order = ApiService.ORDER_DESCEND

                            }

                            // Highest earnings per play first.
                            R.id.earn_per_play_more -> {
                                mainActivityVM.sort = ApiService.SORT_POINT_PER_PLAY
                                mainActivityVM.order = ApiService.ORDER_DESCEND
                            }

                            // Fewest remaining plays first, hence ascending.
                            R.id.play_remaining_less -> {
                                mainActivityVM.sort = ApiService.SORT_PLAY_REMAINING
                                mainActivityVM.order = ApiService.ORDER_ASCEND
                            }

                        }

                        // The label shows the title of the chosen menu item.
                        getView()!!.findViewById<TextView>(R.id.tv_sort_type).text = menuItem.title
                        getView()!!.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE

                        mainActivityVM.getSongs(
                            mainActivityVM.sort,
                            mainActivityVM.order,
                            0,
                            100,
                            object : ApiService.OnSonsReceived {
                                override fun onReceived(songs: ArrayList<Song>) {


                                    // Any exception from replacing the songs or from reaching the
                                    // view is caught, so a result that arrives after the view is
                                    // gone does not crash.
                                    try {
                                        recyclerViewAdapter.set_Songs(songs)

                                        getView()!!.findViewById<ProgressBar>(R.id.progress_bar).visibility =
                                            View.GONE

                                    } catch (e: Exception) {
                                        e.stackTrace

                                    }

                                }

                                override fun onFailed(reason: Int) {
                                    getView()?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
                                    if (context != null)
                                        Toast.makeText(context!!, "خطا در بروزرسانی", Toast.LENGTH_SHORT).show()
                                }

                            })


                        // Returning false reports the click as not consumed.
                        return false

                    }

                })

                popup.show()

            }

        })


        // The menu button only forwards the click to the view model's menuClicked.
        getView()!!.findViewById<ImageButton>(R.id.btn_menu).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mainActivityVM.menuClicked()
            }

        })


    }

    override fun onPause() {
        // The flag is cleared before the superclass call, so the view model stops treating this
        // screen as the home screen while it is paused.
        mainActivityVM.isHomeFragment = false
        super.onPause()

    }

    override fun onResume() {
        // Set on each resume, including when returning from another screen.
        mainActivityVM.isHomeFragment = true
        super.onResume()
    }
    

}
