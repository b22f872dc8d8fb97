package ir.norsaza.daramad

import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.view.View
import ir.apptik.daramad.R
import ir.norsaza.daramad.view.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PointsTest : AppTestBase() {
    private fun MainActivity.openPoints(): RecyclerView {
        pick(R.id.nav_point)
        val items = findViewById<RecyclerView>(R.id.rcv_items)
        idleUntil("points shown") { items.adapter != null }
        return items
    }

    private fun MainActivity.requestPay(button: Int = R.id.btn_request): String {
        ShadowDialog.reset()
        click(button)
        idleUntil("answered") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return latestDialog().window!!.decorView.allText()
    }

    @Test
    fun pointsLoadInPagesOfTenAndTheNextPageAtTheEnd() {
        signIn()
        credit("s01", "s01", "s01", "s01", "s01", "s03", "s03", "s03", "s03", "s03", "s07", "s07")
        val activity = openMain()
        val items = activity.openPoints()
        idleUntil("earned money shown") { activity.text(R.id.tv_earned_money) == "160000" }
        assertEquals(10, items.adapter!!.itemCount)
        var inserted = 0
        items.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted += itemCount }
        })
        items.scrollToPosition(9)
        idleUntil("next page") { items.adapter!!.itemCount == 12 && inserted == 2 }
        items.scrollToPosition(11)
        idleUntil("last rows shown") { items.findViewHolderForAdapterPosition(11) != null }
        assertEquals("باران پاییزی", items.findViewHolderForAdapterPosition(11)!!.itemView.text(R.id.tv_song_name))
    }

    @Test
    fun theTransactionsTabShowsTheRequestsOrTheNoItemsText() {
        val activity = openMain()
        activity.openPoints()
        activity.click(R.id.cd_transactions)
        idleUntil("no items") { activity.findViewById<View>(R.id.tv_no_item).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_request).visibility)
    }

    @Test
    fun aPayRequestWithEnoughBalanceAndAFullProfileIsRegistered() {
        signIn()
        completeProfile()
        credit("s01", "s01", "s01", "s01", "s01", "s02", "s02", "s02", "s03", "s03", "s03", "s03", "s03",
            "s03", "s03", "s03", "s03", "s03", "s04", "s04", "s06", "s06", "s06", "s06",
            "s07", "s07", "s07", "s07", "s07", "s07", "s07", "s07")
        val activity = openMain()
        activity.openPoints()
        activity.click(R.id.cd_transactions)
        assertTrue(activity.requestPay().contains("درخواست شما ثبت شد"))
        idleUntil("balance spent") { activity.text(R.id.tv_earned_money) == "0" }

        activity.onBackPressed()
        activity.openPoints()
        activity.click(R.id.cd_transactions)
        val items = activity.findViewById<RecyclerView>(R.id.rcv_items)
        idleUntil("transaction shown") { items.findViewHolderForAdapterPosition(0) != null }
        val row = items.findViewHolderForAdapterPosition(0)!!.itemView
        assertTrue(row.text(R.id.tv_paid_accepted).startsWith("در انتظار تایید."))
        assertEquals("530000", row.text(R.id.tv_point2))
    }

    @Test
    fun aPayRequestUnderTheMinimumIsRefused() {
        signIn()
        completeProfile()
        credit("s14")
        val activity = openMain()
        activity.openPoints()
        activity.click(R.id.cd_transactions)
        assertTrue(activity.requestPay().contains("حداقل مبلغ برای درخواست 500000 تومان"))
    }

    @Test
    fun aPayRequestWithAnIncompleteProfileOffersTheProfile() {
        val activity = openMain()
        assertTrue(activity.requestPay(R.id.btn_pay).contains("اطلاعات کاربری خود را کامل کنید"))
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil("profile shown") { activity.findViewById<View>(R.id.tv_shaba) != null }
    }

    @Test
    fun aPayRequestThatFailsEnablesTheButtonAgain() {
        val activity = openMain()
        offline()
        val pay = activity.navView.findViewById<View>(R.id.btn_pay)
        activity.click(R.id.btn_pay)
        assertFalse(pay.isEnabled)
        idleUntil("enabled again") { pay.isEnabled }
    }
}
