/*
 * Runs the main screen: a navigation drawer with the user's earnings and a withdraw button, a
 * navigation host, and a mini player bar driven by a bound PlayerService. onCreate sets the font,
 * the status bar, the view model and the pay button, and fills the earnings progress from a user
 * request. onStart binds the service and registers a volume receiver. onServiceConnected stores
 * the service, installs its callbacks and then calls load(), which wires the observers, listeners
 * and the 500 ms progress timer. Because of this, everything in load() needs playerService to be
 * set first. onStop cancels the timer and undoes the binding and registration, and onRestart makes
 * a fresh timer for the next connection.
 */
package ir.norsaza.daramad.view.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.support.design.widget.NavigationView
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.SubMenu
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.navigation.Navigation

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.google.android.exoplayer2.Player
import com.squareup.picasso.Picasso

import ir.norsaza.daramad.internal.AnimationHandler
import ir.norsaza.daramad.internal.ApiService
import ir.norsaza.daramad.internal.CustomTypefaceSpan
import ir.norsaza.daramad.internal.Injection
import ir.norsaza.daramad.internal.PlayerService
import ir.norsaza.daramad.internal.SharedPrefs
import ir.norsaza.daramad.internal.Utility
import ir.norsaza.daramad.model.Song
import ir.norsaza.daramad.model.User
import ir.norsaza.daramad.view.fragment.AboutUsDialogFragment
import ir.norsaza.daramad.viewmodel.MainActivityVM
import ir.apptik.daramad.R

import java.util.Timer
import java.util.TimerTask

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, ServiceConnection, AnkoLogger {

    /**
     * Created in onCreate through the injection factory, and shared by every observer below as the
     * holder of the current song, the expand flag and the playing flag.
     */
    lateinit var viewModel: MainActivityVM
    /**
     * Assigned only in onServiceConnected. Reading it earlier, for example from the exit dialog
     * before the binding completes, throws UninitializedPropertyAccessException.
     */
    lateinit var playerService: PlayerService
    /**
     * Created in onCreate and again in onRestart, scheduled in load(), and cancelled in onStop.
     */
    lateinit var timerProgress: Timer
    /**
     * Header view of the drawer, which holds the pay button, the earnings progress bar and the
     * earnings text.
     */
    lateinit var navView: View
    lateinit var sharedPrefs: SharedPrefs
    lateinit var font: Typeface
    /**
     * A new receiver is built in each onStart, and that same instance is unregistered in onStop.
     */
    private lateinit var soundLevelListener: SoundLevelChangeListener
    /**
     * Holds the snackbar most recently made by showSnackBar. Each call replaces it, so older
     * snackbars are no longer reachable through this field.
     */
    var volumeValidationSnackBar: Snackbar? = null


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        // Makes the hardware volume keys change the music stream while this activity is in front.
        // That stream is the one getVolumePercent measures.
        volumeControlStream = AudioManager.STREAM_MUSIC

        // Must load before setFontToNavView, any snackbar and any dialog, since they all read this
        // field.
        font = Typeface.createFromAsset(assets, "irs_mobile.ttf")
        //status bar color change
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary);
        }

        viewModel = ViewModelProviders.of(this, Injection.getMainActivityVMFactory(this)).get(MainActivityVM::class.java)
        sharedPrefs = SharedPrefs(this)
        findViewById<NavigationView>(R.id.nav_view_main).setNavigationItemSelectedListener(this)
        // Index 0 is the first header view, where the pay button and progress widgets live.
        navView = findViewById<NavigationView>(R.id.nav_view_main).getHeaderView(0)

        // Sets both the progress bar and the earnings text. The getUser call further down sets
        // only the progress bar.
        updateProgressEarnedMoney()
        navView.findViewById<Button>(R.id.btn_pay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The button stays disabled while the request is pending and is re-enabled in both
                // callbacks, so a second tap cannot start another request. A successful request
                // also refreshes the earnings.
                view.isEnabled = false
                viewModel.payRequest(object : ApiService.Callback {
                    override fun onSuccess(s: String?) {
                        showPayAlertDialog("درخواست شما ثبت شد. میتوانید در قسمت تراکنش ها وضعیت درخواست خود را پیگیری کنید.", false)
                        updateProgressEarnedMoney()
                        view.isEnabled = true
                    }

                    override fun onFailed(reason: Int) {
                        view.isEnabled = true
                        // Only BROKEN_INFO opens the dialog with the profile shortcut (isInfo =
                        // true). NOT_ENOUGH_MONEY shows a plain notice, and any other code shows
                        // nothing.
                        when (reason) {
                            ApiService.BROKEN_INFO -> {
                                showPayAlertDialog("جهت درخواست لطفا ابتدا اطلاعات کاربری خود را کامل کنید. توجه بفرمایید باید برای تایید شدن درخواست برداشت، نام مشخص شده در پروفایل شما با نام دارنده حساب یکسان باشد.", true)
                            }

                            ApiService.NOT_ENOUGH_MONEY -> {
                                showPayAlertDialog("حداقل مبلغ برای درخواست 500000 تومان می باشد.", false)
                            }

                        }

                    }
                })
            }
        })
        // A non-empty earnedMoney is parsed with toFloat, so a non-numeric value throws
        // NumberFormatException. An empty string sets the progress to 0, and a failed request
        // changes nothing.
        viewModel.getUser(object : ApiService.OnUserReceived {
            override fun onReceived(user: User) {
                if (user.earnedMoney != "") {
                    navView.findViewById<RoundCornerProgressBar>(R.id.progress).setProgress(user.earnedMoney.toFloat())
                } else {
                    navView.findViewById<RoundCornerProgressBar>(R.id.progress).setProgress(0.toFloat())
                }
                sharedPrefs.saveUser(user)


            }

            override fun onFailed(reason: Int) {

            }
        })
        setFontToNavView(findViewById(R.id.nav_view_main))
        // Only created here. Tasks are scheduled on it in load(), after the service connects.
        timerProgress = Timer()

    }


    /**
     * Called from onServiceConnected on every connection, so it may assume playerService is set.
     */
    private fun load() {


        Log.i("mainActivity", "firstSong: ${playerService.song.getValue()}")

        // With a null song, the name and artist views are cleared, but the three number views show
        // the text "null" because toString runs on a null receiver.
        viewModel.currentSong.observe(this, object : Observer<Song> {
            override fun onChanged(song: Song?) {
                findViewById<TextView>(R.id.song_name_player).text = song?.name
                findViewById<TextView>(R.id.artist_name_player).text = song?.artist
                findViewById<TextView>(R.id.tv_earn_per_play_player1).text = song?.earnPerPlay.toString()
                findViewById<TextView>(R.id.tv_remaining_play_player1).text = song?.remainingPlay.toString()
                findViewById<TextView>(R.id.tv_my_earn_player1).text = song?.myEarn.toString()

                Picasso.get().load(song?.imageUrl).into(findViewById<ImageView>(R.id.image_player))
            }
        })
        // Copies the service's song into the view model only when the view model has none, so a
        // song already chosen in the view model wins.
        if (playerService.song.getValue() != null) {
            if (viewModel.currentSong.getValue() == null) {
                viewModel.currentSong.value = playerService.song.getValue()
            }
        }
        // User seeking is disabled. The listener below only mirrors the progress that
        // ProgressTimer sets into the elapsed-time text.
        findViewById<SeekBar>(R.id.seek_bar).isEnabled = false
        findViewById<TextView>(R.id.tv_duration).text = Utility.durationToString(0)
        findViewById<TextView>(R.id.tv_time_passed).text = Utility.durationToString(0)

        // Posting setButtonByState 2 ms later makes it run after the layout transition below has
        // started. The b!! throws if the LiveData ever holds null.
        viewModel.isMusicPlayerExpand.observe(this, object : Observer<Boolean> {
            override fun onChanged(b: Boolean?) {
                Handler().postDelayed({
                    setButtonByState(playerService.state.getValue())
                }, 2)
                if (b!!) {
                    // Animates constraint_root to the expanded layout over 300 ms. The else branch
                    // animates back to the normal layout.
                    AnimationHandler.animationOperations(
                        this@MainActivity,
                        findViewById(R.id.constraint_root),
                        R.layout.activity_main_expand,
                        AnimationHandler.Transition.AUTO, 300
                    )

                } else {
                    AnimationHandler.animationOperations(
                        this@MainActivity,
                        findViewById(R.id.constraint_root),
                        R.layout.activity_main_normal,
                        AnimationHandler.Transition.AUTO, 300
                    )
                }
            }

        })
        findViewById<FrameLayout>(R.id.frame_player).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                viewModel.musicPlayerClicked()
            }




        })
        // The view model calls this back to toggle the drawer, which is anchored on the right
        // edge.
        viewModel.onClicked = object : MainActivityVM.OnClicked {
            override fun onClick() {
                if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.RIGHT)) {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.RIGHT)

                } else {
                    findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.RIGHT)
                }
            }
        }

        findViewById<SeekBar>(R.id.seek_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The progress is in the same unit as exoPlayer.currentPosition, because
                // ProgressTimer copies that value and the max is set from exoPlayer.duration.
                findViewById<TextView>(R.id.tv_time_passed).text = Utility.durationToString(progress.toLong())

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })
        // Once the service has started, ENDED replays the same song unless its remainingPlay is 0,
        // playing pauses, and anything else resumes if the volume is high enough. Before the
        // service has started, a loud enough volume starts it with the view model's song, then
        // with the saved song, and otherwise asks the user to pick one.
        findViewById<ImageButton>(R.id.btn_play_player).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (playerService.started) {
                    if (playerService.state.getValue() === PlayerService.State.ENDED) {
                        if (playerService.song.getValue()?.remainingPlay == 0) {
                            Toast.makeText(this@MainActivity, "تعداد پخش های این آهنگ به پایان رسیده است.", Toast.LENGTH_SHORT).show()


                        } else {
                            val intent = Intent(this@MainActivity, PlayerService::class.java)
                            // Restarting the service with a one-song list replays the ended song.
                            intent.putExtra(PlayerService.KEY_SONGS, arrayListOf(playerService.song.getValue()))
                            startService(intent)

                        }


                    } else if (playerService.isPlaying()) {
                        playerService.pause()
                    } else {

                        // Below the threshold, playback is refused with an indefinite snackbar.
                        // The volume receiver dismisses that snackbar once the volume rises above
                        // the threshold.
                        if (getVolumePercent() < PlayerService.VOLUME_THERSHOLD) {
                            showSnackBar("برای پخش آهنگ صدا را زیاد کنید")
                        } else {
                            info("Volume was not low, playing the song.${getVolumePercent()}")

                            playerService.play()
                        }
                    }
                } else {
                    if (getVolumePercent() < PlayerService.VOLUME_THERSHOLD) {
                        showSnackBar("برای پخش آهنگ صدا را زیاد کنید")

                    } else {
                        if (viewModel.currentSong.getValue() != null) {
                            val intent = Intent(this@MainActivity, PlayerService::class.java)
                            val songList = ArrayList<Song>().apply {
                                add(viewModel.currentSong.getValue()!!)
                            }
                            // The service reads the KEY_SONGS extra as a serialized ArrayList, even
                            // when it holds a single song.
                            intent.putExtra(PlayerService.KEY_SONGS, songList)
                            startService(intent)
                        } else if (sharedPrefs.getSong() != null) {
                            val intent = Intent(this@MainActivity, PlayerService::class.java)
                            val songList = ArrayList<Song>().apply {
                                add(sharedPrefs.getSong()!!)
                            }
                            intent.putExtra(PlayerService.KEY_SONGS, songList)
                            startService(intent)
                        } else {
                            showSnackBar("لطفا آهنگی را از لیست انتخاب نمایید.")
                        }


                    }
                }


            }

        })

        // Every state change first restores the play button and hides the spinner.
        // setButtonByState then hides them again for BUFFERING.
        playerService.state.observe(this, object : Observer<PlayerService.State> {
            override fun onChanged(state: PlayerService.State?) {

                Log.i("PlayerService", "PlayerService State: ${state?.name}")
                findViewById<ImageButton>(R.id.btn_play_player).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.btn_play_player).isClickable = true
                findViewById<ProgressBar>(R.id.progress_circular).visibility = View.GONE
                setButtonByState(state)
                // Duration is only meaningful once ExoPlayer reports STATE_READY, so the seek bar
                // max and the duration text are set only then.
                if (playerService.exoPlayer.playbackState == Player.STATE_READY) {
                    findViewById<SeekBar>(R.id.seek_bar).max = playerService.exoPlayer.duration.toInt()

                    findViewById<TextView>(R.id.tv_duration).text = Utility.durationToString(playerService.exoPlayer.duration)
                }


            }
        })

        // Starts at once and repeats every 500 ms until onStop cancels the timer.
        timerProgress.schedule(ProgressTimer(), 0, 500)


    }


    /**
     * isPlaying is reset to false first, so only PLAYING sets it to true. For example, BUFFERING
     * leaves it false, hides the button, shows the spinner and keeps the old icon. Null and every
     * other state show the play icon.
     */
    fun setButtonByState(state: PlayerService.State?) {
        viewModel.isPlaying.value = false
        when (state) {
            PlayerService.State.PLAYING -> {
                findViewById<ImageButton>(R.id.btn_play_player).background = ContextCompat.getDrawable(this, R.drawable.pause)
                viewModel.isPlaying.value = true
            }
            PlayerService.State.BUFFERING -> {
                findViewById<ImageButton>(R.id.btn_play_player).visibility = View.INVISIBLE
                findViewById<ImageButton>(R.id.btn_play_player).isClickable = false
                findViewById<ProgressBar>(R.id.progress_circular).visibility = View.VISIBLE
            }
            else -> {
                findViewById<ImageButton>(R.id.btn_play_player).background = ContextCompat.getDrawable(this, R.drawable.play_button)
            }
        }
    }


    /**
     * Styles each top-level item, and one level of submenu items for items that have a submenu.
     */
    private fun setFontToNavView(navigationView: NavigationView) {
        val m: Menu = navigationView.menu
        for (i in 0 until m.size()) {
            val mi: MenuItem = m.getItem(i)

            //apply the font to submenu items too
            val subMenu: SubMenu? = mi.subMenu
            subMenu?.run {
                if (size() > 0) {
                    for (j in 0 until size()) {
                        val subMenuItem: MenuItem = subMenu.getItem(j)
                        applyFontToMenuItem(subMenuItem)
                    }
                }
            }
            applyFontToMenuItem(mi)
        }
    }

    /**
     * The span covers the whole title. SPAN_EXCLUSIVE_INCLUSIVE also extends it over any text
     * later appended at the end.
     */
    private fun applyFontToMenuItem(mi: MenuItem) {
        val mNewTitle = SpannableString(mi.title)
        mNewTitle.setSpan(CustomTypefaceSpan("", font), 0, mNewTitle.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        mi.title = mNewTitle
    }

    /**
     * Every branch, and any unmatched id, ends with unchecking the item, closing the drawer and
     * returning true to consume the selection.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.nav_profile -> {
                val bundle = Bundle()
                // The profile screen receives the user last saved by saveUser as a Serializable
                // under the key "user".
                bundle.putSerializable("user", sharedPrefs.getUser())
                Navigation.findNavController(this, R.id.nav_host).navigate(R.id.profileFragment, bundle)

            }
            R.id.nav_point -> {

                Navigation.findNavController(this, R.id.nav_host).navigate(R.id.pointFragment, Bundle())

            }
            R.id.nav_exit -> {
                // Passes isLogOut = true, so confirming clears the auto-login flag and returns to
                // registration.
                this.showExitAlertDialog("آیا می خواهید از حساب کاربری خود خارج شوید؟",true)

            }
            R.id.nav_help -> {

                val intent = Intent(this, IntroActivity::class.java)
                // The isHelp extra lets IntroActivity be reopened as help rather than as first-run
                // onboarding.
                intent.putExtra("isHelp", true)
                this.startActivity(intent)

            }
            R.id.nav_share -> {
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "«مگاهیت»\n" +
                        "اولین اپلیکیشن کسب درآمد واقعی از گوش دادن به موسیقی!\n" +
                        "آهنگ های جدید خواننده ها رو گوش بدین و با هر بار گوش دادن، مبلغ مشخص شده برای اون آهنگ رو در حساب بانکی خودتون دریافت کنید!\n" +
                        "همین الان اپلیکیشن مگاهیت رو از گوگل پلی، بازار، یا از وب سایت ما دانلود و نصب کنید :\n" +
                        "app.example/download")
                // The chooser lets the user pick any app that accepts plain text.
                startActivity(Intent.createChooser(sharingIntent, "Share"))

            }
            R.id.nav_about -> {
                AboutUsDialogFragment().show(supportFragmentManager, "fragmentDialog")

            }

        }
        // Making the item non-checkable stops the drawer from keeping it highlighted after
        // navigation.
        menuItem.setCheckable(false);
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.RIGHT)
        return true
    }

    override fun onRestart() {
        super.onRestart()
        // onStop cancels the timer, and a cancelled java.util.Timer rejects new tasks, so a fresh
        // one is needed before load() schedules ProgressTimer again. A pause without a stop keeps
        // the running one.
        timerProgress = Timer()

    }

    override fun onUserLeaveHint() {
    }


    /**
     * The connection arrives asynchronously through onServiceConnected, so load() runs after this
     * method returns. BIND_AUTO_CREATE creates the service if it is not running.
     */
    override fun onStart() {
        super.onStart()
        bindService(Intent(this, PlayerService::class.java), this, Context.BIND_AUTO_CREATE)
        soundLevelListener = SoundLevelChangeListener()
        // Each volume change runs the receiver below, which can dismiss the volume snackbar.
        registerReceiver(soundLevelListener, IntentFilter("android.media.VOLUME_CHANGED_ACTION"))

    }

    /**
     * Undoes onStart in the same order. Cancelling stops future ProgressTimer runs, which would
     * otherwise touch the views after the activity stops.
     */
    override fun onStop() {
        super.onStop()
        timerProgress.purge()
        timerProgress.cancel()
        unbindService(this)
        unregisterReceiver(soundLevelListener)

    }

    /**
     * Android calls this only when the service connection is lost unexpectedly, not after
     * unbindService.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        viewModel.isPlaying.value = false
        playerService.pause()
    }

    /**
     * The binder cast requires PlayerService to return a MediaBinder. Both volume counters are
     * reset and the callbacks installed before load() starts observing.
     */
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        playerService = (binder as PlayerService.MediaBinder).service
        playerService.countOfVolumeLevelLessThanThershold = 0
        playerService.countOfVolumeLevelMoreThanThershold = 0
        // When the service reports the sound limit, playback pauses and an indefinite snackbar
        // asks for more volume.
        playerService.onSoundLimitCall = object : PlayerService.OnSoundLimitCall {
            override fun onCall() {
                showSnackBar("برای دریافت درآمد این آهنگ لطفا صدا را زیاد کنید")

                playerService.pause()
            }

        }
        // Mirrors a counted play locally. For example, remainingPlay 5, myEarn 100 and earnPerPlay
        // 20 become 4 and 120. The !! throws if the service has no song.
        playerService.onRequestSend = object : PlayerService.OnRequestSend {
            override fun onSend() {
                updateProgressEarnedMoney()
                showSnackBar("${playerService.song.getValue()?.earnPerPlay ?: ""} تومان به حساب شما افزوده شد", false)
                viewModel.songListendId.value = playerService.song.getValue()?.id ?: ""
                playerService.song.getValue()!!.remainingPlay--
                playerService.song.getValue()!!.myEarn += playerService.song.getValue()!!.earnPerPlay
                // Setting the same object again still notifies observers, because LiveData
                // dispatches on every setValue. This refreshes the player bar numbers.
                viewModel.currentSong.value = playerService.song.getValue()


            }
        }
        load()
    }


    /**
     * By default the snackbar is indefinite and stays until its button or the volume receiver
     * dismisses it. Passing false gives LENGTH_LONG.
     */
    fun showSnackBar(msg: String, isInfinite: Boolean = true) {
        volumeValidationSnackBar =
            Snackbar.make(
                findViewById(R.id.constraint_root),
                msg,
                if (isInfinite) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_LONG
            ).apply {
                setActionTextColor(
                    ContextCompat.getColor(
                        this@MainActivity,
                        R.color.snackbarButtonColor
                    )
                )
                view.findViewById<TextView>(R.id.snackbar_text)
                    .apply { typeface = font }
                // Forces right-to-left layout so the message and its button follow the Persian
                // text direction.
                ViewCompat.setLayoutDirection(view, ViewCompat.LAYOUT_DIRECTION_RTL)
                setAction(
                    "خب!", object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Dismisses whichever snackbar the field holds when the button is
                            // clicked.
                            volumeValidationSnackBar!!.dismiss()
                        }
                    })
            }

        volumeValidationSnackBar!!.show()

    }

    /**
     * run() executes on the Timer's background thread, so the view update is posted to the main
     * thread. For example, a position of 65000 sets the progress to 65000, and onProgressChanged
     * then updates the elapsed-time text.
     */
    inner class ProgressTimer() : TimerTask() {

        override fun run() {

            this@MainActivity.runOnUiThread(object : Runnable {
                override fun run() {
                    findViewById<SeekBar>(R.id.seek_bar).progress = playerService.exoPlayer.currentPosition.toInt()
                }
            })
        }
    }

    /**
     * The custom title TextView replaces the default title so the message is right-aligned and
     * uses the app font. "No" only dismisses the dialog.
     */
    private fun showExitAlertDialog(msg: String, isLogOut: Boolean = false) {
        val textView = TextView(this)
        textView.text = msg
        textView.setPadding(10, 10, 20, 10)
        textView.typeface = font
        textView.gravity = Gravity.RIGHT
        textView.setTextColor(Color.BLACK)

        val builder = AlertDialog.Builder(this)

        builder.setCustomTitle(textView)

        builder.setPositiveButton("بله", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                // Stops the service before finishing, whichever branch follows.
                playerService.stopService()
                if (isLogOut) {
                    sharedPrefs.saveBoolean(SharedPrefs.Key.AUTO_LOGGED_IN, false)
                    val intent = Intent(this@MainActivity, RegisterActivity::class.java)
                    // NO_HISTORY keeps the registration screen out of the back stack once the user
                    // leaves it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    this@MainActivity.startActivity(intent)
                    finish()
                } else {
                    finish()
                }

            }
        })
        builder.setNegativeButton("خیر", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {

            }
        })

        builder.create().show()


    }

    /**
     * The positive button only dismisses the dialog. With isInfo, a second button opens the
     * profile with the saved user and closes the drawer if it is open.
     */
    fun showPayAlertDialog(msg: String, isInfo: Boolean) {
        val textView = TextView(this)
        textView.text = msg
        textView.setPadding(10, 10, 20, 10)
        textView.typeface = font
        textView.gravity = Gravity.RIGHT
        textView.setTextColor(Color.BLACK)

        val builder = AlertDialog.Builder(this)

        builder.setCustomTitle(textView)

        builder.setPositiveButton("خب!", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {

            }
        })
        if (isInfo) {
            builder.setNegativeButton("تکمیل اطلاعات", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    val bundle = Bundle()
                    bundle.putSerializable("user", sharedPrefs.getUser())
                    Navigation.findNavController(this@MainActivity, R.id.nav_host).navigate(R.id.profileFragment, bundle)
                    if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.RIGHT)) {
                        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.RIGHT)

                    }
                }
            })
        }





        builder.create().show()
    }


    /**
     * An open drawer is closed first. On the home screen, back asks to exit instead of leaving. On
     * other screens, back pops normally.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.RIGHT)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.RIGHT)
        } else {
            if (viewModel.isHomeFragment) {
                showExitAlertDialog(" آیا می خواهید خارج شوید؟")
                // The song is saved when the dialog opens, before the user answers. The play
                // button later falls back to this saved song.
                sharedPrefs.saveSong(viewModel.currentSong.getValue())
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Integer division runs before toFloat, so the result is truncated. For example, volume 7 of
     * 15 gives 700 / 15 = 46, returned as 46.0. A max volume of 0 would throw ArithmeticException.
     */
    fun getVolumePercent(): Float {
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val vol = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        return (vol * 100 / maxVol).toFloat()
    }

    /**
     * Unlike the request in onCreate, this also writes the earnings text. An empty earnedMoney
     * resets only the progress bar. The user is saved for the profile screen and for dialogs.
     */
    fun updateProgressEarnedMoney() {
        viewModel.getUser(object : ApiService.OnUserReceived {
            override fun onReceived(user: User) {
                if (user.earnedMoney != "") {
                    navView.findViewById<RoundCornerProgressBar>(R.id.progress).setProgress(user.earnedMoney.toFloat())
                    navView.findViewById<TextView>(R.id.tv_my_earn_nav).text = user.earnedMoney
                } else {
                    navView.findViewById<RoundCornerProgressBar>(R.id.progress).setProgress(0.toFloat())
                }

                sharedPrefs.saveUser(user)
            }

            override fun onFailed(reason: Int) {}
        })
    }

    /**
     * An inner class so that it can read volumeValidationSnackBar and getVolumePercent from the
     * activity.
     */
    inner class SoundLevelChangeListener() : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            // The test is strictly above the threshold, and it only dismisses the snackbar most
            // recently stored by showSnackBar.
            if (getVolumePercent() > PlayerService.VOLUME_THERSHOLD)
                volumeValidationSnackBar?.dismiss()
        }


    }
}
