/*
 * Keeps settings, tokens, the user's details and one current song in a private preferences file
 * named daramad_sp, with each value stored under the name of its Key constant. saveUser and
 * saveSong break an object into one entry per field, and getUser and getSong build it back from
 * those entries, so writes and reads must use matching keys. A song's numbers are stored as
 * strings and parsed back to Int when read.
 */
package ir.norsaza.daramad.internal

import android.content.Context
import android.content.SharedPreferences

import ir.norsaza.daramad.model.Song
import ir.norsaza.daramad.model.User

class SharedPrefs(var context: Context) {
    var sharedPreferences: SharedPreferences =
        context.getSharedPreferences("daramad_sp", Context.MODE_PRIVATE)

    /**
     * The name of each constant is the key stored on disk, so renaming a constant leaves values
     * saved under the old name unreachable.
     */
    enum class Key {
        CONFIG_SHUFFLE, REFRESH_TOKEN, ACCESS_TOKEN,AUTO_LOGGED_IN,
        USER_NAME, USER_EMAIL, USER_CARD_NUM, USER_SHABA, USER_PHONE_NUMBER,
        SONG_ID, SONG_NAME, SONG_ARTIST, SONG_DATE, SONG_DESCRIPTION, SONG_EARNPERPLAY, SONG_IMAGEURL, SONG_ISEXPAND, SONG_REMAININGPLAY, SONG_MYEARN, SONG_SOURCEURL
    }

    /**
     * apply() updates the in-memory values at once and writes them to disk in the background.
     */
    fun saveString(key: Key, string: String) {
        sharedPreferences.edit().putString(key.name, string).apply()
    }

    fun saveInt(key: Key, int: Int) {
        sharedPreferences.edit().putInt(key.name, int).apply()
    }

    /**
     * Returns an empty string, not null, for a key that was never saved.
     */
    fun getString(key: Key): String? {
        return sharedPreferences.getString(key.name, "")
    }

    fun saveBoolean(key: Key, boolean: Boolean) {
        sharedPreferences.edit().putBoolean(key.name, boolean).apply()
    }

    /**
     * Returns false for a key that was never saved.
     */
    fun getBoolean(key: Key): Boolean {
        return sharedPreferences.getBoolean(key.name, false)
    }

    /**
     * Only these five fields are stored; earnedMoney and chartData are not.
     */
    fun saveUser(user: User) {
        saveString(Key.USER_NAME, user.name)
        saveString(Key.USER_EMAIL, user.email)
        saveString(Key.USER_CARD_NUM, user.cardNumber)
        saveString(Key.USER_SHABA, user.shabaNumber)
        saveString(Key.USER_PHONE_NUMBER, user.phoneNumber)
    }

    /**
     * A null song is ignored, so the song stored earlier stays in place.
     */
    fun saveSong(song: Song?) {
        if (song == null) return

        saveString(Key.SONG_ID, song.id)
        saveString(Key.SONG_NAME, song.name)
        saveString(Key.SONG_ARTIST, song.artist)
        saveString(Key.SONG_DATE, song.date)
        saveString(Key.SONG_DESCRIPTION, song.desciription)
        // Numbers are stored as text, e.g. earnPerPlay 30 becomes "30".
        saveString(Key.SONG_EARNPERPLAY, song.earnPerPlay.toString())
        saveString(Key.SONG_IMAGEURL, song.imageUrl)
        saveBoolean(Key.SONG_ISEXPAND, song.isExpand)
        saveString(Key.SONG_REMAININGPLAY, song.remainingPlay.toString())
        saveString(Key.SONG_MYEARN, song.myEarn.toString())
        saveString(Key.SONG_SOURCEURL, song.sourceUrl)
    }

    /**
     * Returns null when no song id is stored, because a missing id reads back as an empty string.
     */
    fun getSong(): Song? {
        val song = Song()

        song.id = if (getString(Key.SONG_ID) == null) "" else getString(Key.SONG_ID)!!
        if (song.id == "")
            return null
        song.imageUrl = if (getString(Key.SONG_IMAGEURL) == null) "#" else getString(Key.SONG_IMAGEURL)!!
        song.myEarn = if (getString(Key.SONG_MYEARN) == "0" || getString(Key.SONG_MYEARN) == null) 0 else getString(Key.SONG_MYEARN)!!.toInt()
        // An empty value gives 0; otherwise the text must be a plain integer, e.g. "30" gives 30.
        song.earnPerPlay = if (getString(Key.SONG_EARNPERPLAY) == "" ||getString(Key.SONG_EARNPERPLAY) == null ) 0 else getString(Key.SONG_EARNPERPLAY)!!.toInt()
        song.remainingPlay = if (getString(Key.SONG_REMAININGPLAY) == "" ||getString(Key.SONG_REMAININGPLAY) == null ) 0 else getString(Key.SONG_REMAININGPLAY)!!.toInt()
        song.sourceUrl = if (getString(Key.SONG_SOURCEURL) == null) "#" else getString(Key.SONG_SOURCEURL)!!
        song.desciription = if (getString(Key.SONG_DESCRIPTION) == null) "" else getString(Key.SONG_DESCRIPTION)!!
        song.artist = if (getString(Key.SONG_ARTIST) == null) "" else getString(Key.SONG_ARTIST)!!
        song.name = if (getString(Key.SONG_NAME) == null) "" else getString(Key.SONG_NAME)!!
        song.date = if (getString(Key.SONG_DATE) == null) "" else getString(Key.SONG_DATE)!!

        // isExpand always comes back false, whatever saveSong stored.
        song.isExpand = false

        return song
    }

    /**
     * A field that was never saved comes back as an empty string; earnedMoney and chartData keep
     * User's defaults.
     */
    fun getUser(): User {
        val user = User()

        user.name = if (getString(SharedPrefs.Key.USER_NAME) == null) "" else getString(SharedPrefs.Key.USER_NAME)!!
        user.email = if (getString(SharedPrefs.Key.USER_EMAIL) == null) "" else getString(SharedPrefs.Key.USER_EMAIL)!!
        user.cardNumber = if (getString(SharedPrefs.Key.USER_CARD_NUM) == null) "" else getString(SharedPrefs.Key.USER_CARD_NUM)!!
        user.shabaNumber = if (getString(SharedPrefs.Key.USER_SHABA) == null) "" else getString(SharedPrefs.Key.USER_SHABA)!!
        user.phoneNumber = if (getString(SharedPrefs.Key.USER_PHONE_NUMBER) == null) "" else getString(SharedPrefs.Key.USER_PHONE_NUMBER)!!


        return user
    }
}
