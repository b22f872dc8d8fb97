/*
 * Backs a digit keypad that fills one of two fixed-length entry fields, chosen by page: nine
 * register cells or six response cells. btnClicked writes a digit at the page's index and advances
 * it, delete steps back and clears a cell, and getFinalNumber joins the cells. The arrays are
 * changed in place, so only changes to the index values reach observers. getCode and sendCode pass
 * their values straight to ApiService.
 */
package ir.norsaza.daramad.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.content.Context

import ir.norsaza.daramad.internal.ApiService
import ir.norsaza.daramad.internal.ApiService.Callback

class RegisterActivityVM(context: Context) : ViewModel() {

    companion object {
        const val REGISTER_PAGE = 0
        const val RESPONSE_PAGE = 1
    }

    private val apiService = ApiService(context)


    var page = MutableLiveData<Int>().apply { value = REGISTER_PAGE } //0=>registered_number .1=>response_number
    /**
     * Index of the next empty cell, from 0 up to the array size, so it also counts the filled
     * cells.
     */
    var reg_index = MutableLiveData<Int>().apply { value = 0 }
    var res_index = MutableLiveData<Int>().apply { value = 0 }

    var reg_numbers: MutableLiveData<Array<String>> =
        MutableLiveData<Array<String>>().apply { value = arrayOf("", "", "", "", "", "", "", "", "") }
    var res_numbers = MutableLiveData<Array<String>>().apply { value = arrayOf("", "", "", "", "", "") }


    fun btnClicked(number: String) {
        when (page.value) {
            REGISTER_PAGE -> {
                val mNumbers = reg_numbers.value!!
                // Once all nine cells are full, for example at index 9, further digits are
                // ignored.
                if (reg_index.value!! >= mNumbers.size) return
                mNumbers[reg_index.value!!] = number
                reg_index.value = reg_index.value!! + 1
            }
            RESPONSE_PAGE -> {
                val mNumbers = res_numbers.value!!
                if (res_index.value!! >= mNumbers.size) return
                mNumbers[res_index.value!!] = number
                res_index.value = res_index.value!! + 1
            }
        }
    }

    fun delete() {
        when (page.value) {
            REGISTER_PAGE -> {
                // At index 0 the clamp to 1 makes delete clear cell 0 and leave the index at 0
                // instead of going negative. From index 3 it clears cell 2 and moves to 2.
                if (reg_index.value!! < 1) reg_index.value = 1
                val mNumbers = reg_numbers.value!!
                mNumbers[reg_index.value!! - 1] = ""
                reg_index.value = reg_index.value!! - 1
            }
            RESPONSE_PAGE -> {
                if (res_index.value!! < 1) res_index.value = 1
                val mNumbers = res_numbers.value!!
                mNumbers[res_index.value!! - 1] = ""
                res_index.value = res_index.value!! - 1
            }
        }
    }

    fun getFinalNumber(mPage: Int): String {
        val cell = if (mPage == REGISTER_PAGE) reg_numbers.value!! else res_numbers.value!!
        // REGISTER_PAGE adds the "09" prefix to the nine cells: "09" + "123456789" gives
        // "09123456789". RESPONSE_PAGE joins the six cells. Empty cells add nothing, so unfilled
        // input gives a shorter string.
        var number = if (mPage == REGISTER_PAGE) "09" else ""
        for (c in cell) number += c
        return number
    }



    fun getCode(phoneNumber: String, callback: Callback) {
        apiService.getCode(phoneNumber, callback)
    }

    fun sendCode(phoneNumber: String, code: String, callback: Callback) {
        apiService.sendCode(phoneNumber, code, callback)
    }
}
