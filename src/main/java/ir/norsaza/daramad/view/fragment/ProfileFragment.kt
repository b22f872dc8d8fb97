/*
 * Shows and edits the signed-in user's profile: name, email, phone, card number, shaba number,
 * earnings and a chart. The screen first fills from the User passed in the arguments, then refills
 * when the activity-scoped view model returns fresh data. One label toggles between view mode and
 * edit mode. In edit mode, saving runs the validators, sends the field values through the view
 * model and, on success, stores them in SharedPrefs. Every server callback checks getView() first,
 * because it can arrive after the view is gone.
 */
package ir.norsaza.daramad.view.fragment

import android.app.Activity
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.Navigation
import ir.norsaza.daramad.internal.ApiService
import ir.norsaza.daramad.internal.Injection
import ir.norsaza.daramad.internal.SharedPrefs
import ir.norsaza.daramad.internal.requireView
import ir.norsaza.daramad.model.User
import ir.norsaza.daramad.view.customview.GraphView
import ir.norsaza.daramad.viewmodel.MainActivityVM
import ir.apptik.daramad.R
import studio.norsaza.mouj.utility.AuthHandler

class ProfileFragment: Fragment()
{
    /**
     * Set in onViewCreated. It is used only after a successful save, to keep the local copy in
     * line with the server.
     */
    lateinit var sharedPrefs: SharedPrefs
    /**
     * Loaded in onViewCreated; showAlertDialog reads it, so no dialog may be shown before that.
     */
    lateinit var font: Typeface
    lateinit var mainActivityVM: MainActivityVM

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        // Scoped to the activity rather than the fragment, so the instance is shared with anything
        // else that asks the same activity for MainActivityVM.
        mainActivityVM = ViewModelProviders.of(requireActivity(), Injection.getMainActivityVMFactory(requireContext())).get(MainActivityVM::class.java)
        super.onViewCreated(view, savedInstanceState)

        sharedPrefs = SharedPrefs(requireContext())
        font = Typeface.createFromAsset(requireContext().assets, "irs_mobile.ttf")

        // Needs a User stored under "user" in the arguments; a missing value makes the cast fail.
        // This fills the screen before the network answer arrives.
        initView(arguments?.getSerializable("user") as User)

        // The screen starts read-only. The phone field is locked here and is never unlocked by the
        // edit path.
        setEditable(requireView().findViewById(R.id.tv_name), false)
        setEditable(requireView().findViewById(R.id.tv_email), false)
        setEditable(requireView().findViewById(R.id.tv_phone_number), false)
        setEditable(requireView().findViewById(R.id.tv_card_number), false)
        setEditable(requireView().findViewById(R.id.tv_shaba), false)

        // On failure, nothing changes, and the screen keeps showing the User from the arguments.
        mainActivityVM.getUser(object: ApiService.OnUserReceived{
            override fun onReceived(user: User)
            {
                // The view model outlives this screen, so the user may have left it already.
                if (getView() == null) return
                initView(user)

                if(user.chartData != null)
                {
                    val graph = requireView().findViewById<GraphView?>(R.id.graph_view)
                    // The graph view is looked up as nullable, so a layout without it skips the
                    // chart instead of crashing.
                    graph?.initialize(user.chartData!!, View.OnClickListener {
                        Navigation.findNavController(context as Activity, R.id.nav_host).navigate(R.id.pointFragment, Bundle())
                    })
                }
            }

            override fun onFailed(reason: Int)
            {
                // ignore
            }
        })

        requireView().findViewById<TextView>(R.id.tv_edit).setOnClickListener {
            // The label text is the mode flag. If it matches the text that save and cancel
            // restore, this click enters edit mode; otherwise it is a save.
            if(requireView().findViewById<TextView>(R.id.tv_edit).text == "ویرایش")
            {
                setEditable(requireView().findViewById(R.id.tv_name), true)
                setEditable(requireView().findViewById(R.id.tv_email), true)
                setEditable(requireView().findViewById(R.id.tv_card_number), true)
                setEditable(requireView().findViewById(R.id.tv_shaba), true)

                requireView().findViewById<TextView>(R.id.tv_edit).text = "ذخیره"
                requireView().findViewById<ImageView>(R.id.btn_cancel).visibility = View.VISIBLE
            }
            else
            {
                // The validators short-circuit left to right. If the name fails, the card, shaba
                // and email checks never run, so only the first failing field gets an error.
                if(!checkName() || !checkCardNumber() || !checkShaba() || !checkEmail())
                {
                    //stay in edit mode.
                }
                else
                {
                    hideKeyboardFrom(requireContext(), view)
                    // getUserSaved reads the fields at click time, so the values sent are exactly
                    // what passed validation.
                    mainActivityVM.updateUserInformation(getUserSaved(), object: ApiService.Callback
                    {
                        override fun onSuccess(s: String?)
                        {
                            // The server has the new values even if the user has left this screen.
                            if (getView() == null) return
                            showAlertDialog("اطلاعات پروفایل شما بروزرسانی شد. توجه بفرمایید برای تایید درخواست برداشت باید نام دارنده حساب با نام مشخص شده شما در پروفایل یکسان باشد.")

                            setEditable(requireView().findViewById(R.id.tv_name), false)
                            setEditable(requireView().findViewById(R.id.tv_email), false)
                            setEditable(requireView().findViewById(R.id.tv_card_number), false)
                            setEditable(requireView().findViewById(R.id.tv_shaba), false)

                            requireView().findViewById<TextView>(R.id.tv_edit).text = "ویرایش"
                            requireView().findViewById<ImageView>(R.id.btn_cancel).visibility = View.GONE

                            // Reads the fields again. They are locked by then, so this matches
                            // what was sent.
                            sharedPrefs.saveUser(getUserSaved())
                        }

                        override fun onFailed(reason: Int)
                        {
                            if (getView() == null) return
                            // ERR_BAD_REQUEST gets its own message. Every other code gets the
                            // connection message.
                            if(reason == ApiService.ERR_BAD_REQUEST)
                                showAlertDialog("مشخصات وارد شده نامعتبر است . لطفا اطلاعات وارد شده را بررسی کرده و مجددا امتحان کنید ")
                            else
                                showAlertDialog("خطا در ذخیره کردن اطلاعات. لطفا اتصال خود را بررسی کرده و مجددا امتحان کنید ")
                        }
                    })
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.btn_cancel).setOnClickListener {
            setEditable(requireView().findViewById(R.id.tv_name), false)
            setEditable(requireView().findViewById(R.id.tv_email), false)
            setEditable(requireView().findViewById(R.id.tv_card_number), false)
            setEditable(requireView().findViewById(R.id.tv_shaba), false)

            requireView().findViewById<TextView>(R.id.tv_edit).text = "ویرایش"
            requireView().findViewById<ImageView>(R.id.btn_cancel).visibility = View.GONE
        }

        requireView().findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    /**
     * Drops every space, then puts two spaces before each group of four digits. For example,
     * "12345" becomes "1234  5", and sixteen digits become four groups joined by two spaces. Any
     * other character is kept as it is.
     */
    fun formatCardNumber(cardNumber: String): String
    {
        val digits = cardNumber.replace(" ", "")
        val sb = StringBuilder()

        for(i in digits.indices)
        {
            if(i > 0 && i%4 == 0) sb.append("  ")
            sb.append(digits[i])
        }
        return sb.toString()
    }

    private fun initView(user: User)
    {
        requireView().findViewById<TextView?>(R.id.tv_earned_money)?.text = user.earnedMoney
        requireView().findViewById<EditText?>(R.id.tv_name)?.setText(user.name)
        requireView().findViewById<EditText?>(R.id.tv_email)?.setText(user.email)
        requireView().findViewById<EditText?>(R.id.tv_phone_number)?.setText(user.phoneNumber)

        // Reformats the card number as the user types and also formats the value set from the User
        // just below. The watcher is attached before that setText for this reason.
        requireView().findViewById<EditText?>(R.id.tv_card_number)?.addTextChangedListener(object : TextWatcher
        {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
            {
                // ignore
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
            {
                // ignore
            }

            override fun afterTextChanged(text: Editable?)
            {
                text?.let{
                    val formatted = formatCardNumber(it.toString())

                    // Stops the loop: once the text is already formatted, nothing is rewritten.
                    if(text.toString() != formatted)
                    {
                        // The watcher removes itself before setText, which would otherwise call
                        // afterTextChanged again from inside itself. It is attached again
                        // afterwards, and the cursor is moved to the end.
                        requireView().findViewById<EditText?>(R.id.tv_card_number)!!.removeTextChangedListener(this)
                        requireView().findViewById<EditText?>(R.id.tv_card_number)!!.setText(formatted)
                        requireView().findViewById<EditText?>(R.id.tv_card_number)!!.setSelection(formatted.length)
                        requireView().findViewById<EditText?>(R.id.tv_card_number)!!.addTextChangedListener(this)
                    }
                }

            }
        })

        requireView().findViewById<EditText?>(R.id.tv_card_number)?.setText(user.cardNumber)
        requireView().findViewById<EditText?>(R.id.tv_shaba)?.setText(user.shabaNumber)
    }

    /**
     * True gives the bordered look and lets the field take focus and show a cursor. False gives
     * the transparent look, blocks focus and clears any error, so cancelling also wipes validation
     * messages.
     */
    private fun setEditable(editText: EditText, setBorder: Boolean)
    {
        if(setBorder)
        {
            editText.background = ContextCompat.getDrawable(requireContext(), R.drawable.out_line_border)
            editText.isFocusable = true
            editText.isClickable = true
            editText.isFocusableInTouchMode = true
            editText.isCursorVisible = true
        }
        else
        {
            editText.background = ContextCompat.getDrawable(requireContext(), R.drawable.out_line_border_transparent)
            editText.isFocusable = false
            editText.isFocusableInTouchMode = false
            editText.isClickable = false
            editText.isCursorVisible = false
            editText.error = null
        }
    }

    /**
     * Builds a fresh User from the five text fields only. Earnings and chart data keep whatever
     * the User constructor gives them.
     */
    private fun getUserSaved(): User
    {
        val user = User()

        user.name = requireView().findViewById<EditText>(R.id.tv_name).text.toString()
        user.email = requireView().findViewById<EditText>(R.id.tv_email).text.toString()
        user.phoneNumber = requireView().findViewById<EditText>(R.id.tv_phone_number).text.toString()
        // Removes the spaces that formatCardNumber inserts, so a sixteen-digit card is stored as
        // sixteen plain digits.
        user.cardNumber = requireView().findViewById<EditText>(R.id.tv_card_number).text.toString().replace(" ", "")
        user.shabaNumber = requireView().findViewById<EditText>(R.id.tv_shaba).text.toString()

        return user
    }

    private fun checkName(): Boolean
    {
        val field = requireView().findViewById<EditText>(R.id.tv_name)
        val testString = field.text.toString()

        if(testString.isEmpty())
        {
            field.error = "نام نمیتواند خالی باشد"
            return false
        }

        // The empty case is caught first, so this handles lengths 1 and 2. A two-letter name
        // fails, and three letters pass.
        if(testString.length < 3)
        {
            field.error = "نام باید بیش از سه کاراکتر باشد"
            return false
        }

        return true
    }

    /**
     * With showError true, a valid card number is enough and the shaba is not checked. With
     * showError false, the method only tests the shaba field and shows nothing.
     */
    private fun checkShaba(showError: Boolean = true): Boolean
    {
        // checkCardNumber(false) does not call back into this method, because its own partner
        // check needs showError, so the two validators cannot recurse forever.
        if(showError && checkCardNumber(false))
        {
            return true  // shaba or card number, either one is enough
        }

        val field = requireView().findViewById<EditText>(R.id.tv_shaba)
        return if (field.text.isEmpty())
        {
            if(showError)
            {
                requireView().findViewById<EditText>(R.id.tv_card_number).error = "شماره کارت یا شبا را وارد کنید"
                requireView().findViewById<EditText>(R.id.tv_card_number).error = "شماره کارت یا شبا را وارد کنید"
            }

            false
        }
        else
        {
            // Spaces are ignored, so the shaba is valid when it has exactly 24 other characters.
            // Which characters they are is not checked.
            if (field.text.toString().replace(" ", "").length == 24)
            {
                true
            }
            else
            {
                if(showError) field.error = "شماره شبا نامعتبر"
                false
            }
        }
    }

    /**
     * Mirrors checkShaba. A valid shaba is enough, and when both fields are empty, both get the
     * same error.
     */
    private fun checkCardNumber(showError: Boolean = true): Boolean
    {
        if(showError && checkShaba(false))
        {
            return true  // shaba or card number, either one is enough
        }

        val field = requireView().findViewById<EditText>(R.id.tv_card_number)
        return if(field.text.isNullOrEmpty())
        {
            if(showError)
            {
                field.error = "شماره کارت یا شبا را وارد کنید"
                requireView().findViewById<EditText>(R.id.tv_shaba).error = "شماره کارت یا شبا را وارد کنید"
            }

            false
        }
        else
        {
            // Spaces are ignored here too, so a formatted sixteen-digit number counts as length 16
            // and passes.
            if(field.text.toString().replace(" ", "").length == 16)
            {
                true
            }
            else
            {
                if(showError) field.error = "شماره کارت نامعتبر"
                false
            }
        }
    }

    private fun checkEmail(): Boolean
    {
        val emailField = requireView().findViewById<EditText>(R.id.tv_email)

        // An empty email passes; only a non-empty value that AuthHandler rejects fails.
        if(!AuthHandler.isEmailValid(emailField.text.toString()) && !emailField.text.isNullOrEmpty())
        {
            emailField.error = "ایمیل نامعتبر"
            return false
        }
        return true
    }

    /**
     * Works with any view attached to the window. The token identifies the window whose keyboard
     * is closed.
     */
    fun hideKeyboardFrom(context: Context, view: View)
    {
        val imm = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * The message goes into a custom title TextView, aligned right, in the app font and black,
     * instead of the dialog's message area. The single button has an empty handler, so it only
     * closes the dialog.
     */
    fun showAlertDialog(msg: String)
    {
        val textView = TextView(context)
        textView.text = msg
        textView.setPadding(10, 10, 20, 10)
        textView.typeface = font
        textView.gravity = Gravity.RIGHT
        textView.setTextColor(Color.BLACK)

        val builder: AlertDialog.Builder? = activity?.let {
            AlertDialog.Builder(requireContext())
        }
        builder!!.setCustomTitle(textView)
            .setPositiveButton("خب!"){ _, _ -> }

        builder.create().show()
    }
}
