/*
 * Drives RegisterActivity under Robolectric through its digit keypad. The login button first
 * requests an SMS code; once the code is typed on the same keypad, the button submits it. The code
 * that was made is read back from server.lastCode, and SharedPrefs shows what a successful sign-in
 * stores. Other tests cover failed requests, the keypad's nine-digit limit and delete key, and the
 * two-minute countdown of the code page. The rest cover the shared Volley queue and the jump to
 * MainActivity for a user already signed in.
 */
package ir.norsaza.daramad

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.android.volley.NetworkDispatcher
import ir.apptik.daramad.R
import ir.norsaza.daramad.internal.SharedPrefs
import ir.norsaza.daramad.view.activity.IntroActivity
import ir.norsaza.daramad.view.activity.MainActivity
import ir.norsaza.daramad.view.activity.RegisterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTestBase() {
    /**
     * Index d holds the id of the card for digit d.
     */
    private val cards = intArrayOf(R.id.cv_0, R.id.cv_1, R.id.cv_2, R.id.cv_3, R.id.cv_4, R.id.cv_5, R.id.cv_6, R.id.cv_7, R.id.cv_8, R.id.cv_9)

    /**
     * Each character's offset from '0' picks the card to click, so "58" clicks cards[5] and then
     * cards[8]. Only digits may be passed, since any other character falls outside 0..9.
     */
    private fun RegisterActivity.type(digits: String) = digits.forEach { click(cards[it - '0']) }

    /**
     * The keypad takes the number without its leading 09, so 09123456789 is typed as 123456789.
     * The wait ends once the server holds a code for the full number.
     */
    private fun RegisterActivity.requestCode(phone: String) {
        type(phone.removePrefix("09"))
        click(R.id.btn_login)
        idleUntil("code made") { server.lastCode(phone) != null }
    }

    @Test
    fun signsInWithTheSmsCodeAndOpensTheIntro() {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        activity.requestCode("09123456789")
        // Once the code has been sent, the same button carries the sign-in label.
        assertEquals("ورود", activity.findViewById<Button>(R.id.btn_login).text)

        activity.type(server.lastCode("09123456789"))
        activity.click(R.id.btn_login)
        idleUntil("intro started") { shadowOf(activity).peekNextStartedActivity() != null }

        // Success starts IntroActivity, finishes the register page and stores a non-empty access
        // token along with the phone number.
        assertEquals(IntroActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        val prefs = SharedPrefs(app)
        assertTrue(prefs.getString(SharedPrefs.Key.ACCESS_TOKEN)!!.isNotEmpty())
        assertEquals("09123456789", prefs.getString(SharedPrefs.Key.USER_PHONE_NUMBER))
    }

    @Test
    fun aWrongCodeDoesNotSignIn() {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        activity.requestCode("09123456789")
        // Adds one to the real code and wraps at a million, so it always differs from the real
        // code. For example, 123456 gives 123457, and 999999 gives 0, padded to 000000.
        val wrong = ((server.lastCode("09123456789").toInt() + 1) % 1000000).toString().padStart(6, '0')
        activity.type(wrong)
        activity.click(R.id.btn_login)
        // The progress bar returning to GONE marks the attempt as over. A refused code shows an
        // error toast, starts nothing and leaves AUTO_LOGGED_IN false.
        idleUntil("refused") { activity.findViewById<View>(R.id.progress_bar).visibility == View.GONE }

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("خطا در ورود"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(SharedPrefs(app).getBoolean(SharedPrefs.Key.AUTO_LOGGED_IN))
    }

    @Test
    fun aCodeRequestThatFailsGoesBackToThePhoneNumber() {
        // Runs the same request once after offline() and once after brokenProxy(), each time on a
        // fresh activity.
        for (fail in listOf(::offline, ::brokenProxy)) {
            val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
            fail()
            activity.type("123456789")
            activity.click(R.id.btn_login)
            // The button returning to its send-code label shows that the page went back to the
            // phone step.
            idleUntil("back to the phone number") { activity.text(R.id.btn_login) == "ارسال کد تایید" }
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("خطا در ارسال کد تایید"))
            // Resetting the toasts keeps the second round's startsWith check from passing on the
            // first round's toast.
            ShadowToast.reset()
        }
    }

    @Test
    fun everyRequestGoesThroughOneQueue() {
        // Counts live Volley NetworkDispatcher threads. A second sign-in that built and started
        // its own RequestQueue would add dispatchers, so an equal count shows both sign-ins used
        // one queue.
        val dispatchers = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher && it.isAlive } }
        signIn()
        val before = dispatchers()
        signIn("09120000002")
        assertEquals(before, dispatchers())
    }

    @Test
    fun keypadTakesNineDigitsAndDeleteTakesTheLastBack() {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val login = activity.findViewById<Button>(R.id.btn_login)
        // Eight digits leave login disabled. The ninth digit, 8, enables it and lands in tv_9.
        // With nine digits the cards stop taking clicks, so the extra 5 changes nothing.
        activity.type("91234567")
        assertFalse(login.isEnabled)
        activity.type("8")
        assertTrue(login.isEnabled)
        assertEquals("8", activity.findViewById<TextView>(R.id.tv_9).text)
        assertFalse(activity.findViewById<View>(R.id.cv_5).isClickable)
        activity.type("5")
        assertEquals("8", activity.findViewById<TextView>(R.id.tv_9).text)

        // Delete takes back only the last digit: tv_9 empties, login is disabled again and the
        // cards become clickable.
        activity.click(R.id.btn_delete)
        assertFalse(login.isEnabled)
        assertEquals("", activity.findViewById<TextView>(R.id.tv_9).text)
        assertTrue(activity.findViewById<View>(R.id.cv_5).isClickable)
    }

    @Test
    fun theCodePageCountsDownAndGoesBackToThePhone() {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        activity.requestCode("09123456789")
        // After five seconds of looper time the countdown reads 01:5x, which fits a two-minute
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(activity.text(R.id.tv_count_down).startsWith("01:5"))
        // Back drops the partly typed code and returns to the phone step.
        activity.type("1234")
        activity.click(R.id.btn_back)
        assertEquals("ارسال کد تایید", activity.findViewById<Button>(R.id.btn_login).text)

        // Pressing login again reopens the code page with a usable keypad. Letting two full
        // minutes pass runs the countdown out and returns to the phone step without any press.
        activity.click(R.id.btn_login)
        assertTrue(activity.findViewById<View>(R.id.cv_5).isClickable)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertEquals("ارسال کد تایید", activity.findViewById<Button>(R.id.btn_login).text)
    }

    @Test
    fun aSignedInUserGoesStraightToMain() {
        // With a user already signed in, RegisterActivity starts MainActivity and finishes itself
        // during setup.
        signIn()
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
