/*
 * Wraps the app's REST backend with Volley. Each public method builds one JSON request, queues it
 * on a single process-wide RequestQueue and reports back through a small listener interface, whose
 * methods Volley calls on the main thread. Sign-in runs getCode and then sendCode, which stores
 * the bearer token in SharedPrefs; every other request reads that token when Volley builds its
 * headers, so sendCode must have succeeded before any of them. A call counts as a success only
 * when the response field code equals 2, and private parsers then turn the data field into Song,
 * Point, Transaction, User and ChartData objects. Failures reach the listener as the int reasons
 * of the companion, mostly ERR_CONNECTION.
 */
package ir.norsaza.daramad.internal

import android.content.Context
import android.util.Log

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley

import ir.norsaza.daramad.model.Point
import ir.norsaza.daramad.model.Song
import ir.norsaza.daramad.model.Transaction
import ir.norsaza.daramad.model.User

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class ApiService(val context: Context) {
    companion object {
        /**
         * These are the reasons handed to onFailed. The error listeners here pass ERR_CONNECTION
         * for most failures, ERR_BAD_REQUEST for a 400 on the user update, and NOT_ENOUGH_MONEY or
         * BROKEN_INFO for a 401 or 402 on a pay request.
         */
        const val ERR_CONNECTION = 0
        const val ERR_NOT_FOUND = 1
        const val ERR_INTERNAL = 2
        const val ERR_BAD_REQUEST = 3
        const val ERR_EMAIL_ALREADY_EXIST = 4
        const val INCORRECT_USER_PASS = 5
        const val TOKEN_EXPIRED = 6
        const val BROKEN_INFO = 7
        const val NOT_ENOUGH_MONEY = 8
        /** The server address; the system property daramad.api.url points it elsewhere. */
        val BASE_URL: String get() = System.getProperty("daramad.api.url", "https://daramad-api.iran.liara.run/api/")
        const val AUTHORIZATION = "Authorization"
        /**
         * These are sent as the sort query value of getSongs. SORT_NEWEST is handled apart and
         * sends no sort parameter at all.
         */
        const val SORT_NEWEST = "createdAt"
        const val SORT_N_LISTEN = "nListened"
        const val SORT_PLAY_REMAINING = "playsRemained"
        const val SORT_POINT_PER_PLAY = "pointsPerPlay"
        /**
         * These are values for the order query parameter. They reach the server only when the sort
         * is not SORT_NEWEST.
         */
        const val ORDER_ASCEND = 1
        const val ORDER_DESCEND = -1
        /** One queue for the whole app: every queue starts dispatcher threads that run until it is stopped. */
        private var queue: RequestQueue? = null
    }

    /**
     * Each instance has its own store for the token and login flags, while the queue below is
     * shared by all instances.
     */
    private val sharedPrefs = SharedPrefs(context)
    /**
     * The queue is created on first use from the application context, because the shared queue
     * outlives the context of any one ApiService. Later instances reuse it.
     */
    private val requestQueue: RequestQueue
        get() = queue ?: Volley.newRequestQueue(context.applicationContext).also { queue = it }

    /**
     * Every call of onSuccess in this class passes no argument, so data always arrives as null.
     */
    interface Callback {
        fun onSuccess(data: String? = null)
        fun onFailed(reason: Int)
    }

    /**
     * The typed listeners get a parsed model list, or a User, on success and an int reason from
     * the companion on failure.
     */
    interface OnSonsReceived {
        fun onReceived(songs: ArrayList<Song>)
        fun onFailed(reason: Int)
    }

    interface OnUserReceived {
        fun onReceived(user: User)
        fun onFailed(reason: Int)
    }

    interface OnPointsReceived {
        fun onReceived(points: ArrayList<Point>)
        fun onFailed(reason: Int)
    }

    interface OnTransactionReceived {
        fun onReceived(transactions: ArrayList<Transaction>)
        fun onFailed(reason: Int)
    }

    /**
     * Asks the server to send a sign-in code, with the phone number in the GET path. Only a
     * response code of 2 calls onSuccess; any other code calls neither callback.
     */
    fun getCode(phoneNumber: String, callback: Callback){
        val jRequest = JsonObjectRequest(Request.Method.GET,"${BASE_URL}auth/$phoneNumber",null,
            { response ->
                val code = response.getInt("code")
                if(code == 2)
                {
                    // The token is read here only as a check before the log line. If data or token
                    // is missing, the stack trace is printed and onSuccess below still runs.
                    try {
                        val data = response.getJSONObject("data")
                        data.getString("token")
                        Log.i("ApiService","getCode()_responseListener: code received")
                    } catch (e : Exception){
                        e.printStackTrace()
                    }
                    callback.onSuccess()
                }
            },
            { error ->
                if(error.networkResponse != null)
                {
                    // An error body that is not JSON, such as a proxy's HTML page, is not logged,
                    // and onFailed below still runs. The other error listeners do the same.
                    try {
                        // The bytes are decoded with the platform default charset, which is UTF-8
                        // on Android.
                        val str = String(error.networkResponse.data)
                        val jObj = JSONObject(str)
                        Log.i("ApiService","getCode()_errorListener data: ${jObj.getString("data")}")
                    }catch (e : Exception){}

                }
                // Every error is reported as ERR_CONNECTION, including an HTTP error that carries
                // a body.
                callback.onFailed(ERR_CONNECTION)
                Log.i("ApiService","getCode()_errorListener: ${error.message}")
            }
        )
        // This sets a timeout of 8000 ms, one retry and a backoff multiplier of 1. On a retry
        // Volley adds the timeout times the multiplier, so the first try waits 8 s and the retry
        // 16 s, about 24 s before the error listener runs. Every request in this class uses the
        // same policy.
        jRequest.setRetryPolicy(DefaultRetryPolicy(8000,1, 1f))
        requestQueue.add(jRequest)
    }

    /**
     * Posts the phone number and the received code as a JSON body. On code 2 it saves the token,
     * the phone number and the auto-login flag before calling onSuccess, so both the callback and
     * every later authorized request can read them.
     */
    fun sendCode(phoneNumber: String, code: String, callback: Callback){
        val jParams = JSONObject()
        jParams.put("phoneNumber", phoneNumber)
        jParams.put("code", code)
        val jRequest = JsonObjectRequest(Request.Method.POST,"${BASE_URL}auth",jParams,
            { response ->
                if(response.getInt("code") == 2)
                {
                    // getJSONObject and getString throw JSONException here if data or token is
                    // missing, and then nothing is saved and no callback runs.
                    sharedPrefs.saveString(SharedPrefs.Key.ACCESS_TOKEN,response.getJSONObject("data").getString("token"))
                    sharedPrefs.saveString(SharedPrefs.Key.USER_PHONE_NUMBER,phoneNumber)
                    sharedPrefs.saveBoolean(SharedPrefs.Key.AUTO_LOGGED_IN,true)
                    callback.onSuccess()
                }
            },
            { error ->
                if(error.networkResponse != null)
                {
                    try {
                        val str = String(error.networkResponse.data)
                        val jObj = JSONObject(str)
                        Log.i("ApiService","getCode()_errorListener data: ${jObj.getString("data")}")
                    }catch (e : Exception){}
                }
                // To the caller, a wrong code and a network failure look the same: both give
                // ERR_CONNECTION.
                callback.onFailed(ERR_CONNECTION)
                Log.i("ApiService","getCode()_errorListener: ${error.message}")
            }
        )
        jRequest.setRetryPolicy(DefaultRetryPolicy(8000,1, 1f))
        requestQueue.add(jRequest)
    }

    /**
     * Asks the server whether the stored token is accepted. Any error, a rejected token included,
     * arrives as ERR_CONNECTION.
     */
    fun check(callback: Callback){
        val jRequest = object : JsonObjectRequest(Method.GET,"${BASE_URL}auth/check",null,
            { response ->
                if(response.getInt("code") == 2)
                    callback.onSuccess()
            },
            { error ->
                if(error.networkResponse != null)
                {
                    try {
                        val str = String(error.networkResponse.data)
                        val jObj = JSONObject(str)
                        Log.i("ApiService","check()_errorListener data: ${jObj.getString("data")}")
                    }catch (e : Exception){}
                }
                callback.onFailed(ERR_CONNECTION)
                Log.i("ApiService","check()_errorListener: ${error.message}")
            }
        )
        {
            // Volley calls this when it sends the request, so the token is read then and not when
            // check is called. The returned map replaces Volley's default headers.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String,String>()
                headers[AUTHORIZATION] = getAuthorization()
                return headers
            }
        }
        jRequest.setRetryPolicy(DefaultRetryPolicy(8000,1, 1f))
        requestQueue.add(jRequest)
    }

    /**
     * Posts to transactions with no body, so the only client input is the bearer token.
     */
    fun payRequest(callback: Callback){
        val jRequest = object : JsonObjectRequest(Method.POST,"${BASE_URL}transactions",null,
            { response ->
                if(response.getInt("code") == 2)
                    callback.onSuccess()
            },
            { error ->
                if(error.networkResponse != null)
                {
                    try {
                        val str = String(error.networkResponse.data)
                        val jObj = JSONObject(str)
                        Log.i("ApiService","payRequest()_errorListener data: ${jObj.getString("data")}")
                    }catch (e : Exception){}
                }
                // Statuses 401 and 402 have their own reasons. Any other error, or a missing
                // network response, is reported as ERR_CONNECTION.
                when(error.networkResponse?.statusCode){
                    401 -> callback.onFailed(NOT_ENOUGH_MONEY)
                    402 -> callback.onFailed(BROKEN_INFO)
                    else -> callback.onFailed(ERR_CONNECTION)
                }

                Log.i("ApiService","payRequest()_errorListener: ${error.message}")
            }
        )
        {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String,String>()
                headers[AUTHORIZATION] = getAuthorization()
                return headers
            }
        }
        jRequest.setRetryPolicy(DefaultRetryPolicy(8000,1, 1f))
        requestQueue.add(jRequest)
    }

    /**
     * Sends a PATCH with the user's profile. name is always sent, even when empty. The other three
     * fields are sent only when not empty, so a user with only an email gives a body with just
     * name and email, and an empty value is left out instead of being sent as an empty string.
     */
    fun updateUserInformation(user: User,callback: Callback){
        val jParams = JSONObject()

        jParams.put("name",user.name)
        if(user.shabaNumber != "")
            jParams.put("shabaNumber",user.shabaNumber)
        if(user.email != "")
            jParams.put("email",user.email)
        if(user.cardNumber != "")
            jParams.put("cardNumber",user.cardNumber)

        // The logged JSON is the exact body that Volley will send.
        Log.i("ApiService","updateUser() json: $jParams")
        val jRequest = object : JsonObjectRequest(Method.PATCH,"${BASE_URL}users",jParams,
            { response ->
                if(response.getInt("code") == 2)
                {
                    callback.onSuccess()
                }
            },
            errorListener@{ error ->
                if(error.networkResponse != null)
                {
                    try {
                        val str = String(error.networkResponse.data)
                        val jObj = JSONObject(str)
                        Log.i("ApiService","updateUser()_errorListener data: ${jObj.getString("data")}")
                    }catch (e : Exception){}
                }
                // A 400 reports ERR_BAD_REQUEST and returns from the labelled lambda, so onFailed
                // runs once and the message log below is skipped. Any other error falls through to
                // ERR_CONNECTION.
                if (error.networkResponse?.statusCode == 400)
                {
                    callback.onFailed(ERR_BAD_REQUEST)
                    return@errorListener
                }
                callback.onFailed(ERR_CONNECTION)
                Log.i("ApiService","updateUser()_errorListener: ${error.message}")
            }
        ){
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String,String>()
                headers[AUTHORIZATION] = getAuthorization()
                return headers
            }
        }
        jRequest.setRetryPolicy(DefaultRetryPolicy(8000,1, 1f))
        requestQueue.add(jRequest)
    }

    /**
     * Fetches one page of songs. skip and limit go straight into the query string.
     */
    fun getSongs(sort: String, order: Int, skip: Int, limit: Int, onSonsReceived: OnSonsReceived){
        // With SORT_NEWEST the sort and order parameters are left out, so order has no effect. For
        // example, SORT_N_LISTEN with ORDER_DESCEND, skip 20 and limit 10 gives
        // songs?sort=nListened&order=-1&skip=20&limit=10, while SORT_NEWEST with skip 0 and limit
        // 10 gives songs?skip=0&limit=10.
        val filterStr = if (sort != SORT_NEWEST)
            "songs?sort=$sort&order=$order&skip=$skip&limit=$limit"
        else
            "songs?skip=$skip&limit=$limit"

        val jRequest = object : JsonObjectRequest(Method.GET,"${BASE_URL}${filterStr}",null,
            { response ->
                if(response.getInt("code") == 2)
                    // Parsing runs inside the response listener. A song whose myPoint lacks sum
                    // throws JSONException from here rather than reaching onFailed.
                    onSonsReceived.onReceived(getSongsFromJsonArray(response.getJSONArray("data")))
            },
            { error ->
                if(error.networkResponse != null)
                {
                    try {
                        val str = String(error.networkResponse.data)
                        val jObj = JSONObject(str)
                        Log.i("ApiService","check()_errorListener data: ${jObj.getString("data")}")
                    }catch (e : Exception){}
                }
                onSonsReceived.onFailed(ERR_CONNECTION)
                Log.i("ApiService","check()_errorListener: ${error.message}")
            }
        )
        {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String,String>()
                headers[AUTHORIZATION] = getAuthorization()
                return headers
            }
        }
        jRequest.setRetryPolicy(DefaultRetryPolicy(8000,1, 1f))
        requestQueue.add(jRequest)
    }

    /**
     * Fetches one page of the user's point records, with skip and limit passed straight into the
     * query string.
     */
    fun getPoints(skip: Int, limit: Int,onPointsReceived: OnPointsReceived){

        val jRequest = object : JsonObjectRequest(Request.Method.GET,"${BASE_URL}points?skip=$skip&limit=$limit",null,
            { response ->
                if(response.getInt("code") == 2)
                    onPointsReceived.onReceived(getPointsFromJsonArray(response.getJSONArray("data")))
            },
            { error ->
                if(error.networkResponse != null)
                {
                    try {
                        val str = String(error.networkResponse.data)
                        val jObj = JSONObject(str)
                        Log.i("ApiService","getPoints()_errorListener data: ${jObj.getString("data")}")
                    }catch (e : Exception){}
                }
                onPointsReceived.onFailed(ERR_CONNECTION)
                Log.i("ApiService","getPoints()_errorListener: ${error.message}")
            }
        )
        {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String,String>()
                headers[AUTHORIZATION] = getAuthorization()
                return headers
            }
        }
        jRequest.setRetryPolicy(DefaultRetryPolicy(8000,1, 1f))
        requestQueue.add(jRequest)
    }

    /**
     * Reports one play of the song with this id.
     */
    fun listenRequest(id: String, callback: Callback){

        // An empty id returns at once: no request is queued and neither callback is called.
        if(id == "")
            return
        val jRequest = object : JsonObjectRequest(Request.Method.POST,"${BASE_URL}songs/listen/id/$id",null,
            { response ->
                if(response.getInt("code") == 2)
                {
                    callback.onSuccess()
                    // getString reads data as text. It runs after onSuccess, so a missing data
                    // field throws only once the callback has already run.
                    Log.i("ApiService","listenReq() data: ${response.getString("data")}")
                }
            },
            { error ->
                if(error.networkResponse != null)
                {
                    try {
                        val str = String(error.networkResponse.data)
                        val jObj = JSONObject(str)
                        Log.i("ApiService","listenReq()_errorListener data: ${jObj.getString("data")}")
                    }catch (e : Exception){}
                }
                callback.onFailed(ERR_CONNECTION)
                Log.i("ApiService","listenReq()_errorListener: ${error.message}")
            }
        )
        {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String,String>()
                headers[AUTHORIZATION] = getAuthorization()
                return headers
            }
        }
        jRequest.setRetryPolicy(DefaultRetryPolicy(8000,1, 1f))
        requestQueue.add(jRequest)
    }

    /**
     * The path carries no id of its own, so the request is tied to a user only through the
     * Authorization header.
     */
    fun getUser(onUserReceived: OnUserReceived){
        val jRequest = object : JsonObjectRequest(Request.Method.GET,"${BASE_URL}users/id/me",null,
            { response ->
                if(response.getInt("code") == 2)
                {
                    onUserReceived.onReceived(getUserFromJsonObject(response.getJSONObject("data")))
                }
            },
            { error ->
                if(error.networkResponse != null)
                {
                    try {
                        val str = String(error.networkResponse.data)
                        val jObj = JSONObject(str)
                        Log.i("ApiService","listenReq()_errorListener data: ${jObj.getString("data")}")
                    }catch (e : Exception){}
                }
                onUserReceived.onFailed(ERR_CONNECTION)
                Log.i("ApiService","listenReq()_errorListener: ${error.message}")
            }
        )
        {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String,String>()
                headers[AUTHORIZATION] = getAuthorization()
                return headers
            }
        }
        jRequest.setRetryPolicy(DefaultRetryPolicy(8000,1, 1f))
        requestQueue.add(jRequest)
    }

    /**
     * Loads the user's transactions in one request, with no paging parameters.
     */
    fun getTransactions(onTransactionReceived: OnTransactionReceived){
        val jRequest = object : JsonObjectRequest(Request.Method.GET,"${BASE_URL}transactions",null,
            { response ->
                if(response.getInt("code") == 2)
                {
                    onTransactionReceived.onReceived(getTransactionsFromJsonArray((response.getJSONArray("data"))))
                }
            },
            { error ->
                if(error.networkResponse != null)
                {
                    try {
                        val str = String(error.networkResponse.data)
                        val jObj = JSONObject(str)
                        Log.i("ApiService","getTransactions()_errorListener data: ${jObj.getString("data")}")
                    }catch (e : Exception){}
                }
                onTransactionReceived.onFailed(ERR_CONNECTION)
                Log.i("ApiService","getTransactions()_errorListener: ${error.message}")
            }
        )
        {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String,String>()
                headers[AUTHORIZATION] = getAuthorization()
                return headers
            }
        }
        jRequest.setRetryPolicy(DefaultRetryPolicy(8000,1, 1f))
        requestQueue.add(jRequest)
    }

    /**
     * Unlike the other parsers this one is public. It keeps the array order and throws
     * JSONException on an element that is not an object.
     */
    fun getTransactionsFromJsonArray(jsonArray: JSONArray): ArrayList<Transaction> {
        val arr = ArrayList<Transaction>()
        for(index in 0 until jsonArray.length()){
            val jObj = jsonArray.getJSONObject(index)
            arr.add(getTransactionFromJsonObject(jObj))
        }
        return arr
    }

    /**
     * Fields missing from the JSON keep whatever defaults Transaction gives them. A status of 1 to
     * 4 maps to one of four fixed display texts in paid, and any other status gives an empty
     * string. accept always gets the same fixed text, and the server's points value goes into
     * earnPerPlay.
     */
    fun getTransactionFromJsonObject(jsonObject: JSONObject): Transaction {
        val t = Transaction()
        if(jsonObject.has("status")){
            t.paid = when(jsonObject.getInt("status")){
                1 -> "در انتظار تایید."
                2 -> "تایید شده."
                3 -> "رد شده."
                4 -> "واریز شد."
                else -> ""
            }
        }
        if(jsonObject.has("jalaliDate"))
            t.date = jsonObject.getString("jalaliDate")
        if(jsonObject.has("points")){
            t.earnPerPlay = jsonObject.getInt("points")
        }
        if(jsonObject.has("_id")){
            t.id = jsonObject.getString("_id")
        }
        if(jsonObject.has("description")){
            t.description = jsonObject.getString("description")
        }
        t.accept = "درخواست برداشت"
        return t
    }

    private fun getPointsFromJsonArray(jsonArray: JSONArray): ArrayList<Point> {
        val arr = ArrayList<Point>()
        for(index in 0 until jsonArray.length()){
            val jObj = jsonArray.getJSONObject(index)
            arr.add(getPointFromJsonObject(jObj))
        }
        return arr
    }

    /**
     * Copies the nested song's id, artist, name and image into the flat song_ fields of Point. A
     * key missing at either level leaves the Point default in place.
     */
    private fun getPointFromJsonObject(jsonObject: JSONObject): Point {
        val p = Point()
        if(jsonObject.has("song")){
            val jSong = jsonObject.getJSONObject("song")
            if(jSong.has("_id"))
                p.song_id = jSong.getString("_id")
            if(jSong.has("artist"))
                p.song_artist = jSong.getString("artist")
            if(jSong.has("name"))
                p.song_name = jSong.getString("name")
            if(jSong.has("image"))
                p.song_image = jSong.getString("image")
        }
        if(jsonObject.has("_id"))
            p.id = jsonObject.getString("_id")
        if(jsonObject.has("points"))
            p.point = jsonObject.getInt("points")
        if(jsonObject.has("jalaliDate"))
            p.date = jsonObject.getString("jalaliDate")
        return p
    }

    /**
     * One try covers every field, so the first read that throws stops parsing, for example a
     * chartData entry without count. Fields set before that point stay filled, the rest keep
     * User's defaults, and the user is still returned.
     */
    private fun getUserFromJsonObject(jsonObject: JSONObject): User {
        val user = User()
        try {
            if(jsonObject.has("phoneNumber"))
                user.phoneNumber = jsonObject.getString("phoneNumber")
            if(jsonObject.has("shabaNumber"))
                user.shabaNumber = jsonObject.getString("shabaNumber")
            if(jsonObject.has("cardNumber"))
                user.cardNumber = jsonObject.getString("cardNumber")
            if(jsonObject.has("email"))
                user.email = jsonObject.getString("email")
            if(jsonObject.has("name"))
                user.name = jsonObject.getString("name")
            if(jsonObject.has("points"))
                // points is an int in the JSON, but earnedMoney holds it as text, so 1500 becomes
                // "1500".
                user.earnedMoney = jsonObject.getInt("points").toString()
            if(jsonObject.has("chartData")){
                user.chartData = getChartDatasFromJsonArray(jsonObject.getJSONArray("chartData"))
            }
        }catch (e: Exception){
            e.printStackTrace()
        }

        return user
    }

    private fun getChartDatasFromJsonArray(jsonArray: JSONArray): ArrayList<ChartData> {
        val arr = ArrayList<ChartData>()

        // Walk the array backwards so the newest entry gets x index 0
        for (index in jsonArray.length() - 1 downTo 0){
            // chartIndex counts up as index counts down. With 3 entries, element 2 gets 0, element
            // 1 gets 1 and element 0 gets 2, so the list holds the elements in reverse order with
            // x indices 0, 1, 2.
            val chartIndex = jsonArray.length() - 1 - index
            val jObj = jsonArray.getJSONObject(index)
            val data = getChartDataFromJsonObject(chartIndex,jObj)
            arr.add(data)
        }
        return arr
    }

    /**
     * Unlike the other parsers, this one does not check has. A missing _id or count throws
     * JSONException, which getUserFromJsonObject catches.
     */
    private fun getChartDataFromJsonObject(chartIndex: Int,jsonObject: JSONObject): ChartData {
        val pairName = jsonObject.getString("_id")
        val number = jsonObject.getInt("count")
        return ChartData(chartIndex,pairName,number)
    }

    /**
     * Missing keys keep the Song defaults. remainingPlay comes from myListensRemained and
     * earnPerPlay from pointsPerPlay. When myPoint is present it must be an object with an int
     * sum, which becomes myEarn.
     */
    private fun getSongFromJsonObject(jsonObject: JSONObject): Song {
        val song = Song()

        if(jsonObject.has("_id"))
            song.id = jsonObject.getString("_id")
        if(jsonObject.has("name"))
            song.name = jsonObject.getString("name")
        if(jsonObject.has("artist"))
            song.artist = jsonObject.getString("artist")
        if(jsonObject.has("description"))
            song.desciription = jsonObject.getString("description")
        if(jsonObject.has("image"))
            song.imageUrl = jsonObject.getString("image")
        if(jsonObject.has("source"))
            song.sourceUrl = jsonObject.getString("source")
        if(jsonObject.has("myListensRemained"))
            song.remainingPlay = jsonObject.getInt("myListensRemained")
        if(jsonObject.has("pointsPerPlay"))
            song.earnPerPlay = jsonObject.getInt("pointsPerPlay")
        if(jsonObject.has("myPoint"))
            song.myEarn = jsonObject.getJSONObject("myPoint").getInt("sum")
        return song
    }

    private fun getSongsFromJsonArray(jsonArray: JSONArray): ArrayList<Song> {
        val arr = ArrayList<Song>()
        for(index in 0 until jsonArray.length()){
            val jsonObj = jsonArray.getJSONObject(index)
            arr.add(getSongFromJsonObject(jsonObj))
        }
        return arr
    }

    /**
     * Builds the Authorization value as Bearer followed by the saved token, and runs each time
     * Volley asks for headers. The !! throws NullPointerException when no token has been saved, so
     * sendCode must have succeeded first.
     */
    private fun getAuthorization() = "Bearer ${sharedPrefs.getString(SharedPrefs.Key.ACCESS_TOKEN)!!}"
}
