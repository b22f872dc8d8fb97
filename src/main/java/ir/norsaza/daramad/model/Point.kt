/*
 * Holds one song's points entry.
 */
package ir.norsaza.daramad.model

class Point {
    var point = 0
    var id = ""
    var song_id = ""
    var song_artist = ""
    var song_name = ""
    var song_image = ""
    var date = ""
}
