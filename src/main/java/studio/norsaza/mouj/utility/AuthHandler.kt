/*
 * Checks sign-up input with an email regex and minimum-length tests, which isValidForSignUp
 * combines into true or a string of error messages.
 */
package studio.norsaza.mouj.utility

import java.util.regex.Pattern

object AuthHandler {

    val VALID_EMAIL_ADDRESS_REGEX: Pattern =
        Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE)


    fun isEmailValid(emailStr: String?): Boolean {
        if (emailStr.isNullOrEmpty()) return false
        return VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr).find()
    }

    /**
     * Inclusive minimum: with length 6, "abcdef" passes; null or empty fails even when length is
     * 0.
     */
    fun isLengthValid(str: String?, length: Int): Boolean {
        if (str.isNullOrEmpty()) return false
        return str.length >= length
    }


    // Returns true when all fields are valid, otherwise the collected error messages.
    fun isValidForSignUp(
        email: String,
        name: String,
        nameLength: Int,
        password: String,
        passwordLength: Int
    ): Any {
        val emailValidation = isEmailValid(email)
        val passVal = isLengthValid(password, passwordLength)
        val nameVal = isLengthValid(name, nameLength)

        if (emailValidation && passVal && nameVal) return true
        // Messages follow name, email, password order, with a newline only before a message that
        // follows another.
        var s = ""
        if (!nameVal)
            s += "نام باید بیش از سه کاراکتر باشد"
        if (!emailValidation)
            s += if (s.isEmpty()) "ایمیل معتبر نیست" else "\nایمیل معتبر نیست"
        if (!passVal)
            s += if (s.isEmpty()) "رمز عبور باید بیش از شش کاراکتر باشد" else "\nرمزعبور باید بیش از ششش کاراکتر باشد"
        return s
    }
}
