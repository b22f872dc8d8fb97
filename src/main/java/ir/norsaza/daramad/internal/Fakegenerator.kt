/*
 * Builds random sample data for the app's models: lists of songs, lists of transactions, chart
 * points, and one user whose chart holds ten generated points. Songs and transactions draw a
 * random id that picks a branch of fixed text values, then get values that are the same for every
 * item. getFakeUser calls getChartData, so changing that method also changes the user's chart.
 * Nothing is kept between calls: each method makes a new list and new Random objects, so results
 * differ per call and ids may repeat within a list.
 */
package ir.norsaza.daramad.internal

import ir.norsaza.daramad.model.Song
import ir.norsaza.daramad.model.Transaction
import ir.norsaza.daramad.model.User
import java.util.Random

object Fakegenerator {
    /**
     * Returns number songs; a zero or negative number gives an empty list because the range 0
     * until number is then empty.
     */
    fun getSongs(number: Int): ArrayList<Song> {
        val songs = arrayListOf<Song>()
        val rand = Random()
        for (i in 0 until number) {
            val song = Song()
            // nextInt(10) yields 0 to 9 and ids are not kept unique, so two songs in one list can
            // share an id; 0 has no branch of its own and falls to else.
            val id = rand.nextInt(10)
            song.id = id.toString()
            // Each id selects a fixed name, image and source; only ids 1, 2 and 3 also set a date,
            // so songs with other ids keep whatever date Song starts with.
            when (id) {
                1 -> {
                    song.name = "آتش"
                    song.imageUrl = "http://img8.irna.ir/1396/13961222/82861826/n82861826-72239566.jpg"
                    song.sourceUrl = "https://www.karnaval.ir/uploads/2016/10/%D8%B5%D8%AF%D8%A7%DB%8C-%D8%B7%D8%A8%DB%8C%D8%B9%D8%AA-%DA%A9%D8%A7%D8%B1%D9%86%D8%A7%D9%88%D8%A7%D9%84-%D8%B5%D8%AF%D8%A7%DB%8C-%D8%A2%D8%AA%D8%B4-%D8%BA%D8%B1%D9%82-%D8%AF%D8%B1-%DA%AF%D8%B1%D9%85%D8%A7-%D9%88-%D8%A2%D8%B1%D8%A7%D9%85%D8%B4%DB%8C-%D8%A8%DB%8C-%D8%A7%D9%86%D8%AA%D9%87%D8%A7.mp3"
                    song.date = "1 اردیبهشت98  23:45"
                }
                2 -> {
                    song.name = "باران آرام در جنگل"
                    song.imageUrl = "http://www.wunderground.com/data/wximagenew/g/gatorgal/1152.jpg"
                    song.sourceUrl = "https://www.karnaval.ir/uploads/2016/10/%D8%B5%D8%AF%D8%A7%DB%8C-%D8%B7%D8%A8%DB%8C%D8%B9%D8%AA-%DA%A9%D8%A7%D8%B1%D9%86%D8%A7%D9%88%D8%A7%D9%84-%D8%B5%D8%AF%D8%A7%DB%8C-%D8%A2%D8%B1%D8%A7%D9%85%D8%B4-%D8%A8%D8%AE%D8%B4-%D8%A8%D8%A7%D8%B1%D8%A7%D9%86-%D8%AF%D8%B1-%D8%AC%D9%86%DA%AF%D9%84.mp3"
                    song.date = "2 اردیبهشت98  23:45"
                }
                3 -> {
                    song.name = "دریای ارام"
                    song.imageUrl = "https://www.karnaval.ir/uploads/2017/08/ghorub2.jpg"
                    song.sourceUrl = "https://www.karnaval.ir/uploads/2016/10/%D8%B5%D8%AF%D8%A7%DB%8C-%D8%B7%D8%A8%DB%8C%D8%B9%D8%AA-%DA%A9%D8%A7%D8%B1%D9%86%D8%A7%D9%88%D8%A7%D9%84-%D8%AF%D8%B1-%DA%A9%D9%86%D8%A7%D8%B1-%D8%B3%D8%A7%D8%AD%D9%84%DB%8C-%D8%A2%D8%B1%D8%A7%D9%85%D8%B4-%D8%A8%D8%AE%D8%B4-%D8%A8%D8%A7-%D8%B5%D8%AF%D8%A7%DB%8C-%D9%85%D8%B1%D8%BA%D8%A7%D9%86-%D8%AF%D8%B1%DB%8C%D8%A7%DB%8C%DB%8C.mp3"
                    song.date = "29 فروردین98  23:45"
                }
                4 -> {
                    song.name = "جوی آب"
                    song.imageUrl = "https://cdnw.elicdn.com/Blog/wp-content/uploads/2018/04/1-25.jpg"
                    song.sourceUrl = "https://www.karnaval.ir/uploads/2016/12/%D8%B1%D9%88%D8%AF%D8%AE%D8%A7%D9%86%D9%87-%D9%88-%D9%85%D9%88%D8%B3%DB%8C%D9%82%DB%8C-1.mp3"
                }
                5 -> {
                    song.name = "قطره آب"
                    song.imageUrl = "http://www.clipyar.com/media/thumbs/5e6ec1d7cfce6d452f56fc6779231d80-1.jpg"
                    song.sourceUrl = "http://s1.picofile.com/FixedSpeedScroller/8260425134/f689dfc5-7f1e-45e9-b2ce-5cc043c6411c/Water_flfa_ir.rar"
                }
                6 -> {
                    song.name = "باد"
                    song.imageUrl = "http://www.aftabir.com/articles/science_education/ecology/images/78789b830442626be7cb3437225cb846.jpg"
                    song.sourceUrl = "https://sound.tebyan.net/sound/download/243078"
                }
                7 -> {
                    song.name = "باران تند"
                    song.imageUrl = "https://cdn.yjc.ir/files/fa/news/1397/2/19/7987197_492.jpg"
                    song.sourceUrl = "https://www.karnaval.ir/uploads/2016/12/%D8%A8%D8%A7%D8%B1%D8%A7%D9%86-%D9%88-%D9%85%D9%88%D8%B3%DB%8C%D9%82%DB%8C.mp3"
                }
                8 -> {
                    song.name = "عبور ماشین از جاده ی خیس"
                    song.imageUrl = "https://encrypted-tbn0.gstatic.com/images?q=tbn:ANd9GcQsz-wM3Gy9ofoAkvcMemR1AHWwIMqIbRVYGJ0_Fto-zuX-sv6T"
                    song.sourceUrl = "https://www.karnaval.ir/uploads/2016/11/%D8%AC%D8%A7%D8%AF%D9%87-%D8%AE%DB%8C%D8%B3-%D9%88-%D9%86%DB%8C.mp3"
                }
                9 -> {
                    song.name = "شب"
                    song.imageUrl = "http://www.beytoote.com/images/stories/news/95/02/95-02-3jnews1378.jpg"
                    song.sourceUrl = "https://www.karnaval.ir/uploads/2016/10/%D8%B5%D8%AF%D8%A7%DB%8C-%D8%B7%D8%A8%DB%8C%D8%B9%D8%AA-%DA%A9%D8%A7%D8%B1%D9%86%D8%A7%D9%88%D8%A7%D9%84-%D8%B5%D8%AF%D8%A7%DB%8C-%D8%B7%D8%A8%DB%8C%D8%B9%D8%AA-%D8%B4%D8%A8-%D8%A2%D8%B1%D8%A7%D9%85%D8%B4%DB%8C-%D8%A7%D8%B2-%D8%AC%D9%86%D8%B3-%D8%AE%D8%A7%D9%85%D9%88%D8%B4%DB%8C.mp3"
                }
                else -> {
                    song.name = "ساعت"
                    song.imageUrl = "http://gallery.avazak.ir/albums/meup03/normal_Avazak_ir-Love%20(10460).jpg"
                    song.sourceUrl = "https://www.karnaval.ir/uploads/2016/11/%D8%AA%DB%8C%DA%A9-%D8%AA%D8%A7%DA%A9-%D8%B3%D8%A7%D8%B9%D8%AA-%D9%88-%D9%85%D9%88%D8%B3%DB%8C%D9%82%DB%8C.mp3"
                }
            }
            // Everything from here to the add runs after the branch and does not depend on id, so
            // these values are the same for every song.
            song.sourceUrl = "http://dl.irmp3.ir/data/song/Mohammad_Reza_Shajarian-Baroon-(WWW.IRMP3.IR).mp3"
            song.artist = "محسن یگانه"
            song.earnPerPlay = 40
            // nextInt(3) gives 0, 1 or 2 remaining plays.
            song.remainingPlay = rand.nextInt(3)
            song.myEarn = 50
            song.desciription = "متن تصادفی جهت تست نرم افزار برای راحتی شما و لورم برای صنعت چاپ است."
            songs.add(song)
        }
        return songs
    }

    /**
     * Returns number transactions built like the songs: a random id picks a branch, then shared
     * fields follow; zero or negative number gives an empty list.
     */
    fun getTransactions(number: Int): ArrayList<Transaction> {
        val transactions = arrayListOf<Transaction>()
        val rand = Random()
        for (i in 0 until number) {
            val transaction = Transaction()
            // nextInt(4) yields 0 to 3; 0 has no branch and takes else, so ids 0 and 3 end with
            // the same date.
            val id = rand.nextInt(4)
            transaction.id = id.toString()
            when (id) {
                1 -> {
                    transaction.accept = "درخواست برداشت"
                    transaction.paid = "واریز شد."
                    transaction.date = "1 اردیبهشت98  23:45"
                }
                2 -> {
                    transaction.accept = "درخواست برداشت"
                    transaction.paid = "تایید شده"
                    transaction.date = "2 اردیبهشت98  23:45"
                }
                3 -> {
                    transaction.accept = "درخواست برداشت"
                    transaction.paid = "واریز شد. شماره پیگیری 9532578"
                    transaction.date = "29 فروردین98  23:45"
                }
                else -> {
                    transaction.accept = "درخواست برداشت"
                    transaction.paid = "واریز شد.شماره پیگیری 9532578"
                    transaction.date = "29 فروردین98  23:45"
                }
            }
            // Set after the branch, so every transaction gets this accept value and an earnPerPlay
            // of 40 whatever its id.
            transaction.accept = "درخواست برداشت"
            transaction.earnPerPlay = 40
            transactions.add(transaction)
        }
        return transactions
    }

    /**
     * Point indexes follow list position, 0 to number minus 1, every point shares one x string,
     * and y is random from 0 to 999; for number 3 the indexes are 0, 1, 2.
     */
    fun getChartData(number: Int): ArrayList<ChartData> {
        val chartDatas = arrayListOf<ChartData>()
        for (i in 0 until number) {
            // A new Random is made for each point here, unlike the one Random per list in the
            // other methods.
            chartDatas.add(ChartData(i, "98-02-01", Random().nextInt(1000)))
        }
        return chartDatas
    }

    /**
     * Returns a new User with the same fixed profile fields on each call; only chartData varies,
     * as ten fresh points from getChartData.
     */
    fun getFakeUser(): User {
        // also runs the block on the new User and then returns that same object.
        return User().also {
            it.name = "کاربر نمونه"
            it.email = "user@mail.example"
            it.cardNumber = "0000000000000000"
            it.earnedMoney = "18400"
            it.phoneNumber = "09000000000"
            it.shabaNumber = "IR000000000000000000000000"
            it.chartData = getChartData(10)
        }
    }
}
