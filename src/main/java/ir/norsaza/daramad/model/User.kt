/*
 * Holds the user's profile and earnings data; SharedPrefs keeps only the five contact and payment
 * strings.
 */
package ir.norsaza.daramad.model

import ir.norsaza.daramad.internal.ChartData

import java.io.Serializable

class User:Serializable {
    var earnedMoney: String = ""
    /**
     * Null until set.
     */
    var chartData: ArrayList<ChartData>? = null
    var name: String = ""
    var email: String = ""
    var phoneNumber: String = ""
    var cardNumber: String = ""
    var shabaNumber: String = ""
}
