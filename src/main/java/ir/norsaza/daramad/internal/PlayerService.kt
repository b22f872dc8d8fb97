/*
 * Plays a list of songs with ExoPlayer inside a bound, foreground Android service, and decides
 * when a song counts as listened to. A client must bind first, because onBind builds the player
 * and the data source factory. After that, a start intent carrying the song list goes to
 * initExoPlayer, which queues the songs and attaches a listener that keeps the song and state
 * LiveData fields in step with the player. Each change re-posts a foreground notification whose
 * play and cancel buttons send intents back to onStartCommand. A 500 ms Timer task, run on the
 * main thread, tracks music volume and progress and sends at most one listen request per song
 * through ApiService once every threshold passes.
 */
package ir.norsaza.daramad.internal

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.arch.lifecycle.MutableLiveData
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.util.Log
import android.widget.RemoteViews

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import ir.norsaza.daramad.model.Song
import ir.norsaza.daramad.view.activity.MainActivity
import ir.apptik.daramad.R

import java.util.Timer
import java.util.TimerTask

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info
import org.jetbrains.anko.runOnUiThread

/**
 * Logs through AnkoLogger, whose loggerTag is also used by the direct Log calls further down.
 */
class PlayerService : Service(), AnkoLogger {
    /**
     * VOLUME_THERSHOLD is percent of volume that allowed minimum percent
     * TIME_THERSHOLD is percent of audio progress that allowed minimum percent
     */
    companion object {
        const val VOLUME_THERSHOLD = 60
        const val TIME_THERSHOLD = 80
        /**
         * Extra names shared by the start intent this service reads and the MainActivity intent
         * built in showNotification, so the activity gets back the same list, playlist id and
         * position.
         */
        const val KEY_SONGS = "song"
        const val KEY_INDEX = "reg_index"
        const val KEY_PLAYLIST_ID = "playlistID"
    }

    /**
     * NOTREADY is only the starting value and STOPPED is set only by stopService; the others come
     * from play, pause or ExoPlayer callbacks.
     */
    enum class State {
        PLAYING, PAUSED, NOTREADY, ENDED, BUFFERING, STOPPED, ERROR
    }

    interface Client {
        fun onStop()
    }
    lateinit var apiService: ApiService
    var onRequestSend: OnRequestSend? = null
    var onSoundLimitCall: OnSoundLimitCall? = null
    /**
     * Lets a client bound in the same process call the service's methods directly through the
     * service property.
     */
    inner class MediaBinder : Binder() {
        val service: PlayerService
            get() = this@PlayerService
    }

    /**
     * Sets state to STOPPED before exoPlayer.stop(true) resets the playlist, so the timeline
     * change that reset may fire skips showNotification instead of posting the foreground
     * notification again. The volume timer and any sleep timer are ended before stopSelf.
     */
    fun stopService() {
        info("Stopping service")
        state.value = State.STOPPED
        started = false
        stopForeground(true)
        exoPlayer.stop(true)
        // timerTask is lateinit and set only in initExoPlayer, so this catch also covers a stop
        // before any list was played.
        try {
            timerTask.purge()
            timerTask.cancel()
        } catch (e: Exception) {
            e.stackTrace
        }
        info("ExoPlayer Stopped")
        stopTimer()
        stopSelf()
    }

    private lateinit var dataSourceFactory: DataSource.Factory
    lateinit var exoPlayer: SimpleExoPlayer
    /**
     * Consecutive 500 ms ticks at or above VOLUME_THERSHOLD; any tick below it resets the count.
     */
    var countOfVolumeLevelMoreThanThershold = 0
    /**
     * Ticks counted toward the sound-limit callback; it grows on low ticks and on the first six
     * high ticks, and resets only once volume has stayed high for seven ticks.
     */
    var countOfVolumeLevelLessThanThershold = 0
    /**
     * Becomes true after seven consecutive high-volume ticks and false on the first low one; it is
     * one of the listen-request conditions.
     */
    private var isVolumeValid = false
    /**
     * Limits listen requests to one per song; cleared when a new list is loaded and on every
     * timeline or track change.
     */
    var isRequestSendForCurrentSong = false
    private var shuffle: Boolean = false
    var started = false
    lateinit var timerTask: Timer
    private var playerListener: Player.EventListener? = null
    private var imageTarget: Target? = null
    private lateinit var runnable: Runnable
    /**
     * Kept in the same order as the windows of the ConcatenatingMediaSource, so
     * exoPlayer.currentWindowIndex indexes it directly even with shuffle on.
     */
    private var songs: ArrayList<Song> = arrayListOf()
    /**
     * Written only on the main thread, as MutableLiveData.value requires; VolumeTimer reaches it
     * through runOnUiThread.
     */
    var state = MutableLiveData<State>().apply { value = State.NOTREADY }
    var song = MutableLiveData<Song>()
    var playlistId: String = ""

    /**
     * Intent actions for the notification buttons; onStartCommand dispatches on them.
     */
    val ACTION_PLAY = "studio.norsaza.daramad.action_play"
    val ACTION_CANCEL = "studio.norsaza.daramad.action_cancel"

    /**
     * The same id is used by startForeground and by the later notify from the image callback, so
     * both update one notification.
     */
    private val NOTIFICATION_ID = 107
    private val CHANNEL_ID = "Daramad"

    private lateinit var playPendingIntent: PendingIntent
    private lateinit var cancelPendingIntent: PendingIntent

    private var mediaBinder: MediaBinder = MediaBinder()

    private val MINUTE = 60 * 1000L
    private var handler : Handler = Handler()


    /**
     * The shuffle setting is read once per service instance and applied to every list loaded
     * afterwards.
     */
    override fun onCreate() {
        shuffle = SharedPrefs(this).getBoolean(SharedPrefs.Key.CONFIG_SHUFFLE)
        apiService = ApiService(this)
        super.onCreate()

    }

    /**
     * The player is built here rather than in onCreate, so a start intent carrying songs must
     * arrive after the first bind.
     */
    override fun onBind(intent: Intent?): IBinder? {
        val bandwidthMeter = DefaultBandwidthMeter()
        val adaptiveTrackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector: TrackSelector = DefaultTrackSelector(adaptiveTrackSelectionFactory)
        dataSourceFactory = DefaultDataSourceFactory(this, Util.getUserAgent(this, "Daramad"), bandwidthMeter )
        exoPlayer = SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build()

        info("Player Service Bounded.")
        return mediaBinder
    }

    /**
     * Handles three kinds of intent: a new song list (with an optional playlist id), a
     * notification button action, or anything else, which only re-posts the notification.
     * START_STICKY asks the system to restart the service after it is killed, and such a restart
     * delivers a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        info("Starting Player Service ...")
        started = true

        if (intent == null) {
            error("intent was null")
        } else {
            if (intent.hasExtra(KEY_SONGS)) {
                if (intent.hasExtra(KEY_PLAYLIST_ID)){
                    playlistId = intent.getStringExtra(KEY_PLAYLIST_ID).toString()
                }
                initExoPlayer(intent)
            } else {
                info("No new song information found for intent, intent's action: ${intent.action}")
            }
            // The when below sends an empty action to else, the same as null, so a plain start
            // shows the notification.
            if (intent.action == null) {
                intent.action = ""
            }


            when (intent.action) {
                // Toggle from the notification: pausing always works, but resuming needs music
                // volume of at least 60 percent, otherwise the tap does nothing.
                ACTION_PLAY -> {
                    if (isPlaying()) {
                        pause()

                    } else if (getVolumePercent() >= VOLUME_THERSHOLD) {
                        play()
                    }
                }
                ACTION_CANCEL -> {
                    stopService()
                }
                else -> {
                    showNotification()
                }
            }
        }
        return START_STICKY
    }

    /**
     * Precondition: onBind has run, and the intent holds a non-empty ArrayList<Song> with
     * KEY_INDEX (default 0) inside its range.
     */
    private fun initExoPlayer(intent: Intent) {
        /* Timer to send listen request (listenReq) and check Volume Status  */
        // A new song list ends the previous list's timer first.
        if (::timerTask.isInitialized) timerTask.cancel()
        timerTask = Timer()
        // Starts the volume and progress check at once and then every 500 ms, on the Timer's own
        // thread.
        timerTask.schedule(VolumeTimer(), 0, 500)
        /* variable relates to if sent request or not */
        isRequestSendForCurrentSong = false
        @Suppress("UNCHECKED_CAST") songs = intent.getSerializableExtra(KEY_SONGS) as ArrayList<Song>
        val index = intent.getIntExtra(KEY_INDEX, 0)

        val concatenatingMediaSource = ConcatenatingMediaSource()
        songs.forEach { song ->
            concatenatingMediaSource.addMediaSource(ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(song.sourceUrl)))
            Log.i("PlayerService", "song url : " + Uri.parse(song.sourceUrl))
        }



        exoPlayer.repeatMode = Player.REPEAT_MODE_OFF
        exoPlayer.shuffleModeEnabled = shuffle
        exoPlayer.prepare(concatenatingMediaSource)
        exoPlayer.playWhenReady = true
        // song and state are set right away, so the notification and observers have values before
        // the first player callback.
        exoPlayer.seekTo(index, 0)
        song.value = songs[index]
        state.value = State.BUFFERING

        // The previous list's listener is removed, so each event is handled once.
        playerListener?.let { exoPlayer.removeListener(it) }
        playerListener = object : Player.EventListener {
            // Fires when the playlist timeline changes, including when a stop resets it; the
            // current window may now be a different song, so the per-song request flag is cleared
            // and the notification is redrawn unless the service is stopping.
            override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {

                info(
                    "timeline changed. current songs size:${songs.size}" + " and current song's name:${song.value!!.name}"
                )
                isRequestSendForCurrentSong = false
                try {
                    song.value = songs[exoPlayer.currentWindowIndex]
                } catch (e: IllegalStateException) {
                    song.value = songs[exoPlayer.currentWindowIndex]
                }
                if (state.value != State.STOPPED)
                    showNotification()
            }

            // A track change also marks a move to another song, for example an automatic advance
            // from window 2 to 3, so the same reset and update run here.
            override fun onTracksChanged(
                trackGroups: TrackGroupArray?,
                trackSelections: TrackSelectionArray?
            ) {
                info(
                    "tracks changed. current songs size:${songs.size}" + " and current song's name:${song.value!!.name}"
                )
                isRequestSendForCurrentSong = false

                try {
                    song.value = songs[exoPlayer.currentWindowIndex]
                } catch (e: IllegalStateException) {
                    song.value = songs[exoPlayer.currentWindowIndex]
                }
                if (state.value != State.STOPPED)
                    showNotification()
            }

            // STATE_IDLE is not mapped, so state keeps its previous value, such as STOPPED after
            // stopService.
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    Player.STATE_ENDED -> state.value = State.ENDED
                    Player.STATE_BUFFERING -> {
                        debug("Player is buffering")
                        state.value = State.BUFFERING
                    }
                    Player.STATE_READY -> {
                        state.value = if (playWhenReady) State.PLAYING else State.PAUSED
                    }
                }
            }

            // Only state records the error; the notification and the timer are left running.
            override fun onPlayerError(error: ExoPlaybackException?) {
                error("Player error: ${error?.message}")
                state.value = State.ERROR
            }
        }
        exoPlayer.addListener(playerListener!!)
    }

    /**
     * Sleep timer: stopService runs on the handler's thread after time milliseconds, for example
     * 30 * 60 * 1000 for thirty minutes.
     */
    fun startTimer(time : Long) {
         runnable = Runnable {
            stopService()
        }
        handler.postDelayed(runnable, time)
    }

    fun stopTimer() {
        // Without a sleep timer set there is nothing to remove.
        if (::runnable.isInitialized) handler.removeCallbacks(runnable)
    }

    /**
     * Sets PLAYING at once rather than waiting for READY, so the notification icon switches to
     * pause straight away.
     */
    fun play() {
        exoPlayer.playWhenReady = true
        state.value = State.PLAYING
        showNotification()
    }

    fun pause() {
        exoPlayer.playWhenReady = false
        state.value = State.PAUSED
        showNotification()
    }

    /**
     * Reports the requested play state rather than actual output, so it is true while buffering
     * with playWhenReady set.
     */
    fun isPlaying(): Boolean {
        if (state.value == State.STOPPED) return false
        debug("Player status is: ${state.value!!.name}")
        return exoPlayer.playWhenReady
    }

    fun getIndex(): Int {
        val index = exoPlayer.currentWindowIndex
        debug("Player reg_index is: $index")
        return index
    }

    /**
     * Rebuilds both button intents and the notification on every call; startForeground with the
     * same id replaces the one already shown. Needs song.value, which initExoPlayer sets.
     */
    private fun showNotification() {
        val notificationIntent = Intent(this, MainActivity::class.java).apply {
            putExtra(KEY_SONGS, songs)
            putExtra(KEY_PLAYLIST_ID, playlistId)
            putExtra(KEY_INDEX, exoPlayer.currentWindowIndex)
            setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

        // Both service intents use request code 0, but their different actions keep them as
        // separate PendingIntents.
        playPendingIntent =
            PendingIntent.getService(this, 0, Intent(this, PlayerService::class.java).apply {
                action = ACTION_PLAY
            }, PendingIntent.FLAG_MUTABLE)

        cancelPendingIntent =
            PendingIntent.getService(this, 0, Intent(this, PlayerService::class.java).apply {
                action = ACTION_CANCEL
            }, PendingIntent.FLAG_MUTABLE)
        val notification: Notification =
            getCustomNotification(song.value!!.name, notificationIntent, song.value!!.imageUrl)
        startForeground(NOTIFICATION_ID, notification)
        info("Notification started")
    }

    private fun getCustomNotification(
        songName: String, showMainActivity: Intent, imageUrl: String
    ): Notification {

        // Channels exist only from API 26; creating a channel whose id already exists updates it,
        // here renaming it to the current song.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                CHANNEL_ID,
                songName,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "no sound"
                setSound(null, null)
                enableLights(false)
                lightColor = Color.GREEN
                enableVibration(false)
                setShowBadge(false)
            }

            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager!!.createNotificationChannel(notificationChannel)
        }
        // The icon shows what the button will do: pause while playWhenReady is set, play
        // otherwise.
        val playIcon: Int
        if (exoPlayer.playWhenReady) {
            playIcon = R.drawable.pause
        } else {
            playIcon = R.drawable.play_button
        }
        val notificationLayout: RemoteViews
        // Uses the dark layout when system night mode is on.
        notificationLayout = if (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
             RemoteViews(packageName, R.layout.notification_player_dark)
        else
             RemoteViews(packageName, R.layout.notification_player)

        notificationLayout.setTextViewText(R.id.text_notification_name, songName)
        notificationLayout.setImageViewResource(R.id.btn_play, playIcon)
        notificationLayout.setOnClickPendingIntent(R.id.btn_play, playPendingIntent)
        notificationLayout.setOnClickPendingIntent(R.id.btn_cancel, cancelPendingIntent)

        // Declared lateinit because the Picasso callback below refers to it before the builder
        // result is assigned.
        lateinit var notification: Notification
        val target: Target = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                if (bitmap != null)
                    notificationLayout.setImageViewBitmap(R.id.image_notification, bitmap)
                // Only a memory hit arrives before the notification is built; a later image is
                // shown by posting the notification again, unless a newer one has replaced it.
                if (bitmap != null && from != Picasso.LoadedFrom.MEMORY && imageTarget === this && state.value != State.STOPPED)
                    getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION_ID, notification)
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                Log.e("Picasso", "Image load failed", e)
            }
        }
        // Picasso holds its targets weakly, so the field keeps this one until the image arrives.
        imageTarget = target
        Picasso.get().load(imageUrl).placeholder(R.drawable.icon_megahit)
            .error(R.drawable.no_image).transform(CircleTransformation()).into(target)

        // Tapping the notification reopens MainActivity with the list extras; FLAG_UPDATE_CURRENT
        // refreshes the extras of the existing PendingIntent with request code 0.
        notification =
            NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.icon_megahit)
                .setCustomContentView(notificationLayout).setContentIntent(
                    PendingIntent.getActivity(
                        this, 0, showMainActivity, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                ).setOngoing(true).setAutoCancel(false).build()
        // Overwrites, rather than adds to, the flags the builder set.
        notification.flags = Notification.FLAG_ONGOING_EVENT
        return notification
    }

    /**
     * Each release step has its own try, since either lateinit field may still be unset if the
     * service was never bound or never given songs.
     */
    override fun onDestroy() {

        try {
            timerTask.purge()
            timerTask.cancel()
        } catch (e: Exception) {
            e.stackTrace
        }
        try {

            exoPlayer.release()
            info("OnDestroy: exoPlayer released")
        } catch (e: Exception) {
            e.stackTrace
        }
        super.onDestroy()
    }

    /**
     * Integer math before the conversion truncates: volume 9 of 15 gives 900 / 15 = 60, which
     * meets VOLUME_THERSHOLD, while 8 of 15 gives 53.
     */
    fun getVolumePercent(): Float {
        val am = getSystemService(AUDIO_SERVICE) as AudioManager

        return (am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).toFloat()
    }

    /**
     * Percent of the current song already played, for example 150000 ms of 180000 ms gives 83.3.
     */
    fun getTimePassedPercent(): Float {
        val position = exoPlayer.currentPosition.toFloat()
        val duration: Float = exoPlayer.duration.toFloat()
        return position / duration * 100
    }

    /**
     * Called after a listen request reports success.
     */
    interface OnRequestSend {
        fun onSend()
    }

    /**
     * Called each time the low-volume counter reaches exactly 25 ticks.
     */
    interface OnSoundLimitCall {
        fun onCall()
    }

    /**
     * All four must hold: volume valid, state PLAYING, more than 80 percent played (exactly 80 is
     * not enough), and no request yet for this song.
     */
    fun getListenRequestValidation(): Boolean {
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "getListenRequestValidation() :  $isVolumeValid && ${state.value} && ${getTimePassedPercent() > TIME_THERSHOLD} && ${!isRequestSendForCurrentSong}")
        }
        return isVolumeValid && state.value == State.PLAYING  && getTimePassedPercent() > TIME_THERSHOLD && !isRequestSendForCurrentSong
    }

    /**
     * Runs on the Timer thread and moves all its work to the main thread, because it reads the
     * player and writes LiveData. At 500 ms per tick, seven high ticks take 3.5 s and 25 counted
     * ticks take 12.5 s.
     */
    inner class VolumeTimer : TimerTask() {
        override fun run() {
            runOnUiThread {
                Log.i("VolumeTimer", "volumePercent : " + getVolumePercent())
                Log.i("VolumeTimer", "timePercent : " + getTimePassedPercent())

                if (getVolumePercent() < VOLUME_THERSHOLD) {
                    isVolumeValid = false
                    countOfVolumeLevelMoreThanThershold = 0
                    countOfVolumeLevelLessThanThershold++
                } else {
                    countOfVolumeLevelMoreThanThershold++
                    if (countOfVolumeLevelMoreThanThershold > 6) {
                        isVolumeValid = true
                        countOfVolumeLevelLessThanThershold = 0
                    } else {
                        countOfVolumeLevelLessThanThershold++
                    }
                }


                // Testing equality rather than >= makes the callback fire once per run; the
                // counter keeps growing past 25 until seven high ticks reset it.
                if (countOfVolumeLevelLessThanThershold == 25) {
                    if (Log.isLoggable(loggerTag, Log.INFO)) {
                        Log.i(loggerTag, "VolumeTimer onSoundLimitCall")
                    }
                    onSoundLimitCall?.onCall()
                }


                if (getListenRequestValidation()) {
                    // A missing song id is sent as an empty string; a failure is ignored and not
                    // retried, since the flag below is set whatever the result.
                    apiService.listenRequest(song.value?.id ?: "", object : ApiService.Callback{
                        override fun onSuccess(body: String?) {
                            onRequestSend?.onSend()
                        }

                        override fun onFailed(code: Int) {
                        }

                    })
                    if (Log.isLoggable(loggerTag, Log.INFO)) {
                        Log.i(loggerTag, "listenReq VolumeTimer request send: id " + song.value?.id)
                    }

                    // Set as soon as the request is made, not on success, so the next tick 500 ms
                    // later does not send a second one.
                    isRequestSendForCurrentSong = true
                }


            }
        }
    }
}
