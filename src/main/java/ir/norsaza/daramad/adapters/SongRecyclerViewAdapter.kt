/*
 * Shows songs in a RecyclerView, each row as either a compact title view or an expanded detail
 * view, and starts playback when a row is tapped. Binding greys out songs with no plays left and
 * keeps them collapsed, while the info and arrow buttons change the isExpand flags on the shared
 * Song objects and re-notify the rows involved. A tap on an active row checks the current song in
 * MainActivityVM, the player service state and the music volume before it stores the song as
 * current and starts PlayerService. Binding the last row calls the OnEndReached listener, and
 * addItem appends later pages once the adapter is attached.
 */
package ir.norsaza.daramad.adapters

import android.content.Context
import android.content.Intent
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.media.AudioManager
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import ir.norsaza.daramad.internal.PlayerService
import ir.norsaza.daramad.model.Song
import ir.norsaza.daramad.view.activity.MainActivity
import ir.norsaza.daramad.viewmodel.MainActivityVM
import ir.apptik.daramad.R

class SongRecyclerViewAdapter(val context: Context, var songs: ArrayList<Song>, private val mainActivityVM: MainActivityVM, val mainActivity: MainActivity) :
    RecyclerView.Adapter<SongRecyclerViewAdapter.SongViewHolder>() {

    class SongViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.image)
        val image_detail: ImageView = itemView.findViewById(R.id.image_detail)
        val name: TextView = itemView.findViewById(R.id.tv_name)
        val name_detail: TextView = itemView.findViewById(R.id.tv_name_detail)
        val reamaining_play_detail: TextView = itemView.findViewById(R.id.tv_remaining_play_detail)
        val reamaining_play: TextView = itemView.findViewById(R.id.tv_remaining_play)
        val earn_per_play: TextView = itemView.findViewById(R.id.tv_earn_per_play)
        val earn_per_play_detail: TextView = itemView.findViewById(R.id.tv_earn_per_play_detail)
        val my_earn_detail: TextView = itemView.findViewById(R.id.tv_my_earn_detail)
        val artist_name: TextView = itemView.findViewById(R.id.tv_artist_name)
        val artist_name_detail: TextView = itemView.findViewById(R.id.tv_artist_name_detail)
        val description_detail: TextView = itemView.findViewById(R.id.tv_description_detail)
        val btn_info: FrameLayout = itemView.findViewById(R.id.btn_info)
        val btn_arrow_up: FrameLayout = itemView.findViewById(R.id.btn_arrow_up)
        val layout_title: ConstraintLayout = itemView.findViewById(R.id.layout_title)
        val layout_detail: ConstraintLayout = itemView.findViewById(R.id.layout_detail)
    }


    /**
     * Set in onAttachedToRecyclerView; addItem posts through it, so calling addItem before the
     * adapter is attached throws for an uninitialized lateinit.
     */
    lateinit var rcView: RecyclerView
    interface OnEndReached {
        fun onEnd()
    }

    private var onEndReached: OnEndReached? = null

    override fun onCreateViewHolder(viewGroup: ViewGroup, itemType: Int): SongViewHolder {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.item_song, viewGroup, false)
        return SongViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return songs.size
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        rcView = recyclerView
    }

    /**
     * Recycled holders keep their old state, so every bind resets the active/inactive styling and
     * which layout is visible.
     */
    override fun onBindViewHolder(holder: SongViewHolder, position: Int) {
        // Fires each time the last row is bound. addItem defers its notify with post, so a
        // listener that appends through it does not notify in the middle of a bind.
        if (position == itemCount - 1)
            onEndReached?.onEnd()

        val song = songs.get(position)

        if (!isSongActive(song))
            deactivateHolder(holder)
        else activateHolder(holder)

        // An inactive song never shows expanded, even if its isExpand flag is still true.
        val expand = song.isExpand && isSongActive(song)

        if (!expand) {
            initTitleView(song, holder)
        } else if (expand) {
            initExpandedView(song, holder)
        }

        // Collapses every other expanded row before expanding this one, so after a tap at most one
        // row is expanded.
        holder.btn_info.setOnClickListener {
            for (i in 0 until songs.size) {
                if (i == position) continue
                if (songs.get(i).isExpand) {
                    songs.get(i).isExpand = false
                    notifyItemChanged(i)
                }
            }
            songs.get(position).isExpand = true
            Log.i("cccc", "${songs.get(position).isExpand} info")
            notifyItemChanged(position)
        }

        // Also collapses any other expanded row, then collapses this one.
        holder.btn_arrow_up.setOnClickListener {
            for (i in 0 until songs.size) {
                if (i == position) continue
                if (songs.get(i).isExpand) {
                    songs.get(i).isExpand = false
                    notifyItemChanged(i)
                }
            }
            songs.get(position).isExpand = false
            Log.i("cccc", "${songs.get(position).isExpand} arrowUp")
            notifyItemChanged(position)
        }

        holder.itemView.setOnClickListener {

            // Songs with no plays left ignore taps.
            if (!isSongActive(song)) return@setOnClickListener

            // the same song is already playing and has not ended
            if (mainActivityVM.currentSong.value?.id != song.id || (mainActivity.playerService.isPlaying() &&
                        mainActivity.playerService.state.value != PlayerService.State.ENDED)
            ) if (mainActivityVM.currentSong.value?.id == song.id)
                // Taken together, this returns only when this song is already current and the
                // service is playing in a state other than ENDED. A current song that is paused or
                // ended starts again, and a different song always goes on to the volume check.
                return@setOnClickListener

            // Integer percent against VOLUME_THERSHOLD (60): 9 of 15 gives 60 and plays, 8 of 15
            // gives 53 and is blocked.
            if (getVolumePercent(context) < PlayerService.VOLUME_THERSHOLD) {
                mainActivity.showSnackBar("برای پخش آهنگ صدا را زیاد کنید")
                return@setOnClickListener
            }

            // Sets the current song before starting the service, so observers of currentSong see
            // it whatever the service then does.
            mainActivityVM.currentSong.value = song
            val intentPlayService = Intent(context, PlayerService::class.java)
            val songs = java.util.ArrayList<Song>()
            songs.add(song)
            // The service receives a one-element list under the KEY_SONGS extra.
            intentPlayService.putExtra(PlayerService.KEY_SONGS, songs)
            context.startService(intentPlayService)

        }
    }

    private fun initExpandedView(song: Song, holder: SongViewHolder) {
        Picasso.get()
            .load(song.imageUrl)
            .error(R.drawable.artist_sample)
            .into(holder.image_detail)
        holder.name_detail.text = song.name
        holder.artist_name_detail.text = song.artist
        holder.reamaining_play_detail.text = song.remainingPlay.toString()
        holder.earn_per_play_detail.text = song.earnPerPlay.toString()
        holder.my_earn_detail.text = song.myEarn.toString()
        holder.description_detail.text = song.desciription
        // INVISIBLE keeps the title's space in the layout, while the title view uses GONE so the
        // detail layout takes up no space.
        holder.layout_title.visibility = View.INVISIBLE
        holder.layout_detail.visibility = View.VISIBLE
    }

    private fun initTitleView(song: Song, holder: SongViewHolder) {
        Picasso.get()
            .load(song.imageUrl)
            .error(R.drawable.artist_sample)
            .into(holder.image)
        holder.name.text = song.name
        holder.artist_name.text = song.artist
        holder.reamaining_play.text = song.remainingPlay.toString()
        holder.earn_per_play.text = song.earnPerPlay.toString()
        holder.layout_title.visibility = View.VISIBLE
        holder.layout_detail.visibility = View.GONE
    }

    /**
     * Greys the row: hides the info button, sets the disabled background, drops the saturation of
     * the thumbnail and recolors the title texts.
     */
    private fun deactivateHolder(holder: SongViewHolder) {

        holder.btn_info.visibility = View.INVISIBLE
        holder.layout_title.setBackgroundColor(ContextCompat.getColor(context, R.color.colorDisabled))

        // convert to black and white
        val matrix = ColorMatrix()
        matrix.setSaturation(0f)

        // Only the title thumbnail is filtered, and activateHolder clears the filter again by
        // setting it to null.
        holder.image.colorFilter = ColorMatrixColorFilter(matrix)

        changeChildViewColors(holder.layout_title, R.color.colorPrimaryDark)
    }

    private fun activateHolder(holder: SongViewHolder) {

        holder.btn_info.visibility = View.VISIBLE
        holder.layout_title.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryLight))
        holder.image.colorFilter = null
        changeChildViewColors(holder.layout_title, R.color.colorSongText)
        // Set after the loop, so if name is a child of layout_title the accent color is not
        // overwritten by colorSongText.
        holder.name.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
    }

    /**
     * Recolors the TextView children and recurses only into FrameLayout children, so TextViews
     * inside other kinds of ViewGroup keep their color.
     */
    private fun changeChildViewColors(layout: ViewGroup, color: Int) {
        for (i in 0 until layout.childCount) {
            val childView = layout.getChildAt(i)
            if (childView is TextView) {
                childView.setTextColor(ContextCompat.getColor(context, color))
            } else if (childView is FrameLayout) {
                changeChildViewColors(childView, color)
            }
        }
    }

    private fun isSongActive(song: Song): Boolean {
        // Only a count of exactly 0 counts as inactive.
        if (song.remainingPlay == 0) return false
        return true
    }

    private fun getVolumePercent(context: Context): Float {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Multiplies before dividing in integer arithmetic, so the percent is truncated. For
        // example, 9 * 100 / 15 gives 60.
        val vol =
            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / audioManager.getStreamMaxVolume(
                AudioManager.STREAM_MUSIC
            )
        // variable vol now contains the percent of how loud the device is
        return vol.toFloat()
    }

    fun addItem(items: ArrayList<Song>) {
        // Takes the old size before adding, so the inserted range starts at the previous end. For
        // example, with 10 items and 5 added, positions 10 to 14 are inserted.
        val pos = itemCount
        songs.addAll(items)
        rcView.post {
            notifyItemRangeInserted(pos, items.size)
        }
    }

    fun setOnEndScrollReached(onEndReached: OnEndReached) {
        this.onEndReached = onEndReached
    }

    /**
     * Stores the given list reference and rebinds every row, so later changes to that list show up
     * in the adapter.
     */
    fun set_Songs(songs: ArrayList<Song>) {
        this.songs = songs
        notifyDataSetChanged()
    }

    /**
     * Each song whose id matches loses one remaining play and gains earnPerPlay in myEarn. For
     * example, remainingPlay 5 and myEarn 300 with earnPerPlay 100 become 4 and 400.
     */
    fun updateRemainingPlay(id: String) {
        for (i in 0 until songs.size) {
            if (songs[i].id == id) {
                songs[i].remainingPlay -= 1
                songs[i].myEarn += songs[i].earnPerPlay
                notifyItemChanged(i)
            }
        }
    }
}
