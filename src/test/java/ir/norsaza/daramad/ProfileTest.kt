/*
 * Drives the profile page of MainActivity under Robolectric. Each test opens the page through
 * openProfile and presses tv_edit to enter edit mode. It then fills the four fields and presses
 * tv_edit again to save. The checks cover field errors, dialog text, the button label and what
 * SharedPrefs(app).getUser() holds. The private extensions keep no state of their own, and fill
 * expects edit mode to be on already, since its single tv_edit click is the save press. The last
 * test leaves the page while answers are still held back, and it passes only if nothing throws
 * afterwards.
 */
package ir.norsaza.daramad

import android.view.View
import android.widget.EditText
import ir.apptik.daramad.R
import ir.norsaza.daramad.internal.SharedPrefs
import ir.norsaza.daramad.view.activity.MainActivity
import ir.norsaza.daramad.view.customview.GraphView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppTestBase() {
    /**
     * Picks the profile item, then waits until tv_phone_number shows 09120000001, which marks the
     * user's data as shown. It returns the same activity so the call can chain after openMain().
     */
    private fun MainActivity.openProfile(): MainActivity {
        pick(R.id.nav_profile)
        idleUntil("user shown") { text(R.id.tv_phone_number) == "09120000001" }
        return this
    }

    private fun MainActivity.field(id: Int): EditText = findViewById(id)

    /**
     * Sets all four fields, writing an empty text into any left at its default, so nothing from an
     * earlier call survives. For example, fill("Sara") clears the card typed by the previous call,
     * which is why the card-or-shaba error appears next.
     */
    private fun MainActivity.fill(name: String, card: String = "", shaba: String = "", email: String = "") {
        field(R.id.tv_name).setText(name)
        field(R.id.tv_card_number).setText(card)
        field(R.id.tv_shaba).setText(shaba)
        field(R.id.tv_email).setText(email)
        click(R.id.tv_edit)
    }

    @Test
    fun editSavesTheProfileAndCancelLeavesEditMode() {
        val activity = openMain().openProfile()
        // Outside edit mode the name field takes no focus. tv_edit makes the editable fields
        // focusable, while the phone number stays unfocusable.
        assertFalse(activity.field(R.id.tv_name).isFocusable)
        activity.click(R.id.tv_edit)
        assertTrue(activity.field(R.id.tv_name).isFocusable)
        assertFalse(activity.field(R.id.tv_phone_number).isFocusable)
        // Sixteen digits come back in four groups of four joined by two spaces, so the card field
        // reformats text as it is set.
        activity.field(R.id.tv_card_number).setText("6037991234567890")
        assertEquals("6037  9912  3456  7890", activity.field(R.id.tv_card_number).text.toString())

        // The save is judged done when tv_edit shows its non-edit label again. The stored
        // cardNumber holds the bare 16 digits, without the spaces shown in the field.
        activity.fill("Sara Karimi", card = "6037991234567890", email = "sara@mail.ir")
        idleUntil("saved") { activity.text(R.id.tv_edit) == "ویرایش" }
        assertTrue(latestDialog().window!!.decorView.allText().contains("اطلاعات پروفایل شما بروزرسانی شد"))
        assertEquals("Sara Karimi", SharedPrefs(app).getUser().name)
        assertEquals("6037991234567890", SharedPrefs(app).getUser().cardNumber)

        // Cancel from edit mode restores the label and makes the name field unfocusable again.
        activity.click(R.id.tv_edit)
        activity.click(R.id.btn_cancel)
        assertEquals("ویرایش", activity.text(R.id.tv_edit))
        assertFalse(activity.field(R.id.tv_name).isFocusable)
    }

    @Test
    fun saveChecksTheFieldsBeforeSending() {
        val activity = openMain().openProfile()
        activity.click(R.id.tv_edit)
        // A refused fill leaves edit mode on, so each following fill's tv_edit click is another
        // save attempt rather than a switch into edit mode.
        activity.fill("", card = "6037991234567890")
        assertEquals("نام نمیتواند خالی باشد", activity.field(R.id.tv_name).error)
        // A two-character name is not empty but fails the length rule, while four characters pass
        // it.
        activity.fill("Sa", card = "6037991234567890")
        assertEquals("نام باید بیش از سه کاراکتر باشد", activity.field(R.id.tv_name).error)
        activity.fill("Sara")
        assertEquals("شماره کارت یا شبا را وارد کنید", activity.field(R.id.tv_card_number).error)
        // Fifteen digits is one short of the 16 the card check accepts above, so it is refused.
        activity.fill("Sara", card = "603799123456789")
        assertEquals("شماره کارت نامعتبر", activity.field(R.id.tv_card_number).error)
        activity.fill("Sara", card = "6037991234567890", email = "sara@mail")
        assertEquals("ایمیل نامعتبر", activity.field(R.id.tv_email).error)
        // Idles half a second with a condition that never holds, giving any request that slipped
        // through time to land. The label is still the save label and the stored name is still
        // empty.
        host.idleUntil(500) { false }
        assertEquals("ذخیره", activity.text(R.id.tv_edit))
        assertEquals("", SharedPrefs(app).getUser().name)

        // With the card empty, a shaba alone satisfies the card-or-shaba rule and the save goes
        // through.
        activity.fill("Sara", shaba = "IR1234567890123456789012")
        idleUntil("a shaba alone is enough") { activity.text(R.id.tv_edit) == "ویرایش" }
    }

    @Test
    fun aRefusedSaveShowsItsOwnMessage() {
        val activity = openMain().openProfile()
        activity.click(R.id.tv_edit)
        // The card has 16 characters but contains letters. The wait is for a dialog rather than
        // for the label, because after this refusal the label stays on save.
        activity.fill("Sara", card = "6037abcd12345678")
        idleUntil("refused") { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(latestDialog().window!!.decorView.allText().contains("مشخصات وارد شده نامعتبر است"))
        assertEquals("ذخیره", activity.text(R.id.tv_edit))
    }

    @Test
    fun theChartShowsTheEarnedPointsAndOpensThePointsPage() {
        // The credits are given before the page opens, so the chart is built with them.
        signIn()
        credit("s14", "s12")
        val activity = openMain().openProfile()
        val graph = activity.findViewById<GraphView>(R.id.graph_view)
        // A click listener on the graph is taken as the sign that the chart is ready; clicking it
        // must then show the page holding rcv_items.
        idleUntil("chart") { graph.hasOnClickListeners() }
        graph.performClick()
        idleUntil("points page") { activity.findViewById<View>(R.id.rcv_items) != null }
    }

    @Test
    fun leavingTheProfileBeforeItsAnswersArriveKeepsTheAppRunning() {
        // The back press comes before the held answers are released, and the looper then runs a
        // second more, so the late answers reach a page that is already gone.
        val activity = openMain()
        var answers = holdAnswers()
        activity.pick(R.id.nav_profile)
        activity.onBackPressed()
        answers.countDown()
        host.idleUntil(1000) { false }

        online()
        activity.openProfile()
        activity.click(R.id.tv_edit)
        // The second round holds the answer to a save in flight. It leaves with back before the
        // answer arrives and requires the home list to come back.
        answers = holdAnswers()
        activity.fill("Sara Karimi", card = "6037991234567890")
        activity.onBackPressed()
        answers.countDown()
        idleUntil("home again") { activity.findViewById<View>(R.id.recyclerView) != null }
        host.idleUntil(1000) { false }
    }
}
