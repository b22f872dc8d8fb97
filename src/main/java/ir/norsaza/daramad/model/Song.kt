/*
 * Holds a song's details and earnings; Serializable lets it pass whole between components.
 */
package ir.norsaza.daramad.model

import java.io.Serializable

class Song:Serializable {
    var id = ""
    var sourceUrl = ""
    var name = ""
    var imageUrl = ""
    var artist = ""
    var desciription = ""
    var date = ""
    var earnPerPlay = 0
    var remainingPlay = 0

    /**
     * getSong always sets this to false.
     */
    var isExpand = false

    var myEarn = 0
}
