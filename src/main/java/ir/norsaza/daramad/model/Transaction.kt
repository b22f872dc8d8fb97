package ir.norsaza.daramad.model

/**
 * Every field starts at 0 or an empty string until assigned. description is a plain field
 * because the Java adapter reads it directly.
 */
class Transaction {
    var id = ""
    var paid = ""
    var accept = ""
    var date = ""
    var earnPerPlay = 0
    @JvmField
    var description = ""
}
