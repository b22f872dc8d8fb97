/*
 * A two-step phone sign-in screen. A ten-key pad sends digits to RegisterActivityVM, which keeps
 * two digit buffers: reg_numbers is shown in nine views and res_numbers in six, and their fill
 * counts are reg_index and res_index. Observers on those counts and on page copy the digits into
 * the views, enable the login button only when the current page's buffer is full, and freeze the
 * pad at that point. On the first page the button asks for a code through getCode and moves to the
 * second page, which starts a two-minute countdown. On the second page it calls sendCode and opens
 * IntroActivity on success.
 */
package ir.norsaza.daramad.view.fragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.Fragment
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import ir.norsaza.daramad.internal.AnimationHandler
import ir.norsaza.daramad.internal.ApiService
import ir.norsaza.daramad.internal.Injection
import ir.norsaza.daramad.view.activity.IntroActivity
import ir.norsaza.daramad.viewmodel.RegisterActivityVM
import ir.apptik.daramad.R

/**
 * The fragment is the click listener for every pad key itself, so one onClick handles all digit
 * and delete presses.
 */
class RegisterFragment : Fragment(), View.OnClickListener {

    /**
     * Slot i shows reg_numbers[i], which is rewritten on every change of reg_index.
     */
    lateinit var register_tvs: Array<TextView>
    /**
     * Six slots for res_numbers, filled the same way from res_index.
     */
    lateinit var respons_tvs: Array<TextView>

    lateinit var viewModel:RegisterActivityVM
    /**
     * A new timer is built each time the page turns to RESPONSE_PAGE. The isInitialized checks
     * before cancelling cover the case where the second page has never been shown.
     */
    lateinit var timer:CountDownTimer

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragmnet_register, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The key listeners can only be bound here, after inflation, because cvOnClickListenerInit
        // finds its views through getView().
        cvOnClickListenerInit()

        register_tvs = arrayOf(
            getView()!!.findViewById(R.id.tv_1)
            , getView()!!.findViewById(R.id.tv_2)
            , getView()!!.findViewById(R.id.tv_3)
            , getView()!!.findViewById(R.id.tv_4)
            , getView()!!.findViewById(R.id.tv_5)
            , getView()!!.findViewById(R.id.tv_6)
            , getView()!!.findViewById(R.id.tv_7)
            , getView()!!.findViewById(R.id.tv_8)
            , getView()!!.findViewById(R.id.tv_9)
        )

        respons_tvs = arrayOf(
            getView()!!.findViewById(R.id.tv_21),
            getView()!!.findViewById(R.id.tv_22),
            getView()!!.findViewById(R.id.tv_23),
            getView()!!.findViewById(R.id.tv_24),
            getView()!!.findViewById(R.id.tv_25),
            getView()!!.findViewById(R.id.tv_26)
        )


        // The view model is scoped to this fragment, so every later lookup returns the same
        // instance and the same LiveData while the fragment's store lives.
        viewModel = ViewModelProviders.of(this, Injection.getRegisterActivityVMFactory(context!!))
            .get(RegisterActivityVM::class.java)
        // This runs on every digit added or deleted. The count alone decides the button state, the
        // nine views and whether the pad is locked.
        viewModel.reg_index.observe(this, Observer {reg_index->

            if(viewModel.page.value == RegisterActivityVM.REGISTER_PAGE)
                // The button is touched only while the first page is shown, so a phone-digit
                // change can't enable it during code entry. At 9 digits it enables; at 8 it stays
                // off.
                getView()!!.findViewById<Button>(R.id.btn_login).isEnabled = (reg_index != null && reg_index == 9)

            for (i in 0 until 9) {
                // reg_numbers must hold at least nine entries, because all nine slots are
                // rewritten each time.
                register_tvs[i].text = viewModel.reg_numbers.value!![i]
            }

            // A count of 9 means the buffer is full. The keys stop responding until delete brings
            // the count back to 8 or less.
            if(reg_index!! > 8) {
                cvSetIsClickable(false)
            } else {
                cvSetIsClickable(true)
            }
                


        })

        // This observer applies the same scheme to the six-digit code buffer.
        viewModel.res_index.observe(this, Observer {res_index->

            if(viewModel.page.value == RegisterActivityVM.RESPONSE_PAGE)
                getView()!!.findViewById<Button>(R.id.btn_login).isEnabled = res_index != null && res_index == 6

            for (i in 0 until 6) {
                respons_tvs[i].text = viewModel.res_numbers.value!![i]
            }

            // At 6 the pad freezes. Delete keeps working because cvSetIsClickable never touches
            // btn_delete.
            if(res_index!! > 5) {
                cvSetIsClickable(false)
            } else {
                cvSetIsClickable(true)
            }

            


        })

        // The page observer swaps the layout between the two pages. It also reapplies the button
        // state from the stored counts, because the count observers touch the button only on their
        // own page.
        viewModel.page.observe(this, Observer { page ->
            when (page) {
                RegisterActivityVM.REGISTER_PAGE -> {
                    getView()!!.findViewById<Button>(R.id.btn_login).isEnabled =  viewModel.reg_index.value == 9
                    // The same button serves both pages, so its label is reset on every page
                    // change.
                    getView()!!.findViewById<Button>(R.id.btn_login).text = "ارسال کد تایید"

                    AnimationHandler.animationOperations(
                        context!!,
                        getView()!!.findViewById(R.id.constraint_root),
                        R.layout.fragmnet_register,
                        AnimationHandler.Transition.AUTO
                        , 300L
                    )

                    // The lock state is worked out again from the phone count, since the code page
                    // may have left the pad frozen after six digits.
                    if(viewModel.reg_index.value!!  > 8) {
                        cvSetIsClickable(false)
                    } else {
                        cvSetIsClickable(true)
                    }

                    
                }

                RegisterActivityVM.RESPONSE_PAGE -> {
                    getView()!!.findViewById<Button>(R.id.btn_login).isEnabled =  viewModel.res_index.value == 6
                    // two-minute countdown for entering the code; returns to the first page when it runs out
                    timer = object : CountDownTimer(120000, 1000) {
                        override fun onTick(millisUntilFinished: Long) {
                            // With 95000 ms left, 95000/1000 = 95 and 95 % 60 = 35 seconds;
                            // 95000/60000 = 1 minute; the view shows 01:35.
                            var second = ((millisUntilFinished / 1000).toInt() % 60)
                            var minute = ((millisUntilFinished / (1000*60)).toInt() % 60)
                            getView()!!.findViewById<TextView>(R.id.tv_count_down).setText(
                                String.format("%02d:%02d", minute, second)
                            )

                        }

                        override fun onFinish() {
                            // Setting the page back to REGISTER_PAGE runs the page observer, which
                            // restores the first layout and the button text.
                            viewModel.page.value = RegisterActivityVM.REGISTER_PAGE
                            timer?.cancel()

                        }

                    }.start()

                    getView()!!.findViewById<Button>(R.id.btn_login).text = "ورود"
                    getView()!!.findViewById<Button>(R.id.btn_login).isEnabled = viewModel.res_index.value == 6

                    // The same root is given fragment_register_alt for the second page, where the
                    // first page passes fragmnet_register.
                    AnimationHandler.animationOperations(
                        context!!,
                        getView()!!.findViewById(R.id.constraint_root),
                        R.layout.fragment_register_alt,
                        AnimationHandler.Transition.AUTO
                        , 300L
                    )

                    // Working the lock out from the code count frees a pad that a full nine-digit
                    // number had frozen, so the code can be typed.
                    if(viewModel.res_index.value!!  > 5) {
                        cvSetIsClickable(false)
                    } else {
                        cvSetIsClickable(true)
                    }

                    
                }

            }
        })

        // One button does two jobs, chosen by the current page.
        getView()!!.findViewById<Button>(R.id.btn_login).setOnClickListener {
            if (viewModel.page.value == RegisterActivityVM.REGISTER_PAGE) {
                // The value getFinalNumber builds from the first page's digits is what getCode
                // receives.
                viewModel.getCode(viewModel.getFinalNumber(RegisterActivityVM.REGISTER_PAGE), object: ApiService.Callback {
                    override fun onSuccess(message: String?) {

                    }

                    override fun onFailed(messageResourceId: Int) {
                        // No code was sent: back to the phone number, as the back button does.
                        viewModel.page.value = RegisterActivityVM.REGISTER_PAGE
                        // The countdown began when the page switched, so it has to be stopped here
                        // too, or its onFinish would change the page later.
                        if (::timer.isInitialized) timer.cancel()
                        // A failure can arrive after the fragment has detached, when context is
                        // null.
                        if (context != null)
                            Toast.makeText(context!!, "خطا در ارسال کد تایید. لطفا اتصال خود را بررسی کرده و مجددا امتحان کنید", Toast.LENGTH_SHORT).show()
                    }
                })
                // The page switches to code entry right away, without waiting for the getCode
                // callback; a failure switches it back.
                viewModel.page.value = RegisterActivityVM.RESPONSE_PAGE

            } else {

                getView()!!.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                // Both the entered number and the entered code are sent, and the progress bar
                // stays visible until a callback hides it.
                viewModel.sendCode(viewModel.getFinalNumber(RegisterActivityVM.REGISTER_PAGE), viewModel.getFinalNumber(RegisterActivityVM.RESPONSE_PAGE), object: ApiService.Callback {
                    override fun onSuccess(message: String?) {
                        getView()!!.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                        // With FLAG_ACTIVITY_NO_HISTORY, IntroActivity is left out of the back
                        // stack once the user leaves it. Finishing the host activity keeps back
                        // from returning to sign-in.
                        val intent = Intent(context!!, IntroActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        startActivity(intent)
                        timer?.cancel()

                        activity?.finish()
                    }

                    override fun onFailed(messageResourceId: Int) {
                        // All view work is skipped if the fragment is no longer attached.
                        if (context == null) return
                        getView()!!.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                        Toast.makeText(context!!, "خطا در ورود. لطفا کد تایید و اتصال خود را بررسی کرده و مجددا امتحان کنید", Toast.LENGTH_SHORT).show()
                    }
                })
            }
        }
        // Going back cancels the countdown, so its onFinish cannot change the page again later.
        getView()!!.findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            viewModel.page.value = RegisterActivityVM.REGISTER_PAGE
            if (::timer.isInitialized) timer.cancel()
        }
    }

    /**
     * Each digit key passes its digit as a one-character string to btnClicked. The view model then
     * updates the index LiveData, which the observers render. Clicks from any other view id are
     * ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id){
            R.id.cv_0-> viewModel.btnClicked("0")
            R.id.cv_1-> viewModel.btnClicked("1")
            R.id.cv_2-> viewModel.btnClicked("2")
            R.id.cv_3-> viewModel.btnClicked("3")
            R.id.cv_4-> viewModel.btnClicked("4")
            R.id.cv_5-> viewModel.btnClicked("5")
            R.id.cv_6-> viewModel.btnClicked("6")
            R.id.cv_7-> viewModel.btnClicked("7")
            R.id.cv_8-> viewModel.btnClicked("8")
            R.id.cv_9-> viewModel.btnClicked("9")
            R.id.btn_delete -> viewModel.delete()
        }
    }
    
    /**
     * Binds the ten digit cards and the delete frame to this fragment's onClick.
     */
    private fun cvOnClickListenerInit() {
        getView()!!.findViewById<CardView>(R.id.cv_1).setOnClickListener(this)
        getView()!!.findViewById<CardView>(R.id.cv_2).setOnClickListener(this)
        getView()!!.findViewById<CardView>(R.id.cv_3).setOnClickListener(this)
        getView()!!.findViewById<CardView>(R.id.cv_4).setOnClickListener(this)
        getView()!!.findViewById<CardView>(R.id.cv_5).setOnClickListener(this)
        getView()!!.findViewById<CardView>(R.id.cv_6).setOnClickListener(this)
        getView()!!.findViewById<CardView>(R.id.cv_7).setOnClickListener(this)
        getView()!!.findViewById<CardView>(R.id.cv_8).setOnClickListener(this)
        getView()!!.findViewById<CardView>(R.id.cv_9).setOnClickListener(this)
        getView()!!.findViewById<CardView>(R.id.cv_0).setOnClickListener(this)

        getView()!!.findViewById<FrameLayout>(R.id.btn_delete).setOnClickListener(this)
    }
    
    /**
     * Only the ten digit cards are toggled. btn_delete stays clickable, so a full buffer can still
     * be shortened.
     */
    private fun cvSetIsClickable(boolean: Boolean) {
        getView()!!.findViewById<CardView>(R.id.cv_1).setClickable(boolean)
        getView()!!.findViewById<CardView>(R.id.cv_2).setClickable(boolean)
        getView()!!.findViewById<CardView>(R.id.cv_3).setClickable(boolean)
        getView()!!.findViewById<CardView>(R.id.cv_4).setClickable(boolean)
        getView()!!.findViewById<CardView>(R.id.cv_5).setClickable(boolean)
        getView()!!.findViewById<CardView>(R.id.cv_6).setClickable(boolean)
        getView()!!.findViewById<CardView>(R.id.cv_7).setClickable(boolean)
        getView()!!.findViewById<CardView>(R.id.cv_8).setClickable(boolean)
        getView()!!.findViewById<CardView>(R.id.cv_9).setClickable(boolean)
        getView()!!.findViewById<CardView>(R.id.cv_0).setClickable(boolean)


    }
    
    /**
     * Cancelling on pause stops onTick from writing to views while the fragment is out of the
     * foreground. Nothing shown here restarts the timer on resume; only a new switch to
     * RESPONSE_PAGE does.
     */
    override fun onPause() {
        super.onPause()
        if (::timer.isInitialized) timer.cancel()
    }
    

}
