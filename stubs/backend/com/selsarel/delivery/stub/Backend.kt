// A stand-in for the app's real backend, which can't be had here. It was written from the app's
// callers (Api.kt, Job.kt, RiderScreen, RegisterSubmit, RegisterScreen, HistoryScreen,
// AddressCheck, WatchService, Push) and the contract in API.md. It keeps everything in memory and
// geocodes only from the small address table addresses.tsv that ships next to it.
package com.selsarel.delivery.stub

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class Backend {

    /** One row of the address table, with patterns for its road + number and its dong + jibun number. */
    private class Place(val road: String, val jibun: String, val lat: Double, val lng: Double) {
        val roadRe = pattern(road)
        val jibunRe = pattern(jibun)
    }

    internal class Account(val token: String) {
        var role = ""; var name = ""; var phone = ""
        var storeName = ""; var storeAddr = ""; var lat = 0.0; var lng = 0.0
        var fcm = ""
        var locLat = 0.0; var locLng = 0.0; var locAt = 0L  // a rider's last reported position
    }

    /** A job: [o] holds the keys the app reads; the rest is bookkeeping. */
    private class Rec(val owner: Account, val o: JSONObject, val storeLat: Double, val storeLng: Double) {
        var rider: Account? = null
        var canceledAt = 0L
        val status: String get() = o.getString("status")
        val destLat: Double get() = o.optDouble("destLat", 0.0)
        val destLng: Double get() = o.optDouble("destLng", 0.0)
        val active: Boolean get() = status == "open" || status == "accepted" || status == "picked"
    }

    private val lock = Any()
    internal val accounts = HashMap<String, Account>()
    private val jobs = LinkedHashMap<String, Rec>()
    private var seq = 0
    private val places: List<Place> = loadPlaces()
    private var server: HttpServer? = null

    /** The API address; valid after [start]. */
    var url: String = ""
        private set

    fun start(): Backend {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/delivery/api.jsp") { ex ->
            val reply = try {
                handle(JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)))
            } catch (e: Exception) { fail("요청을 읽을 수 없어요") }
            val bytes = reply.toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        s.start()
        server = s
        url = "http://127.0.0.1:${s.address.port}/delivery/api.jsp"
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The whole API: one request object in, one reply object out. */
    fun handle(req: JSONObject): JSONObject = synchronized(lock) {
        try { dispatch(req) } catch (e: Exception) { fail("서버에 문제가 생겼어요 (${e.message})") }
    }

    private fun dispatch(r: JSONObject): JSONObject {
        val action = r.optString("action")
        when (action) {
            "register" -> return register(r)
            "addrOf" -> return addrOf(r)
            "checkAddress" -> return checkAddress(r)
        }
        val me = accounts[r.optString("token")] ?: return fail("다시 가입해 주세요")
        val owner = me.role == "owner"
        return when (action) {
            "create" -> if (owner) create(me, r) else fail("사장님만 요청을 올릴 수 있어요")
            "ownerJobs" -> if (owner) ownerJobs(me) else fail("사장님만 볼 수 있어요")
            "openJobs" -> if (!owner) openJobs(r) else fail("라이더만 볼 수 있어요")
            "riderJobs" -> if (!owner) riderJobs(me) else fail("라이더만 볼 수 있어요")
            "accept" -> if (!owner) accept(me, r) else fail("라이더만 수락할 수 있어요")
            "update" -> update(me, r)
            "loc" -> {
                me.locLat = r.optDouble("lat", 0.0); me.locLng = r.optDouble("lng", 0.0); me.locAt = now()
                ok()
            }
            "history" -> history(me, r)
            "fcm" -> { me.fcm = r.optString("fcm"); ok() }
            else -> fail("알 수 없는 요청이에요 ($action)")
        }
    }

    // ---- accounts and addresses ----

    private fun register(r: JSONObject): JSONObject {
        val role = r.optString("role")
        val name = r.optString("name").trim()
        val phone = r.optString("phone").trim()
        val storeName = r.optString("storeName").trim()
        val storeAddr = r.optString("storeAddr").trim()
        val lat = r.optDouble("lat", 0.0)
        when {
            role != "owner" && role != "rider" -> return fail("사장님인지 라이더인지 골라 주세요")
            name.isEmpty() -> return fail("이름을 적어 주세요")
            phone.isEmpty() -> return fail("전화번호를 적어 주세요")
            role == "owner" && storeName.isEmpty() -> return fail("가게 이름을 적어 주세요")
            role == "owner" && storeAddr.isEmpty() && lat == 0.0 -> return fail("가게 주소를 적어 주세요")
        }
        val a = accounts[r.optString("token")]
            ?: Account(UUID.randomUUID().toString()).also { accounts[it.token] = it }
        a.role = role; a.name = name; a.phone = phone
        if (role == "owner") {
            a.storeName = storeName; a.storeAddr = storeAddr
            a.lat = lat; a.lng = r.optDouble("lng", 0.0)
            if (a.lat == 0.0) geocode(storeAddr).let { a.lat = it?.lat ?: 0.0; a.lng = it?.lng ?: 0.0 }
        } else {
            a.storeName = ""; a.storeAddr = ""; a.lat = 0.0; a.lng = 0.0
        }
        return ok().put("me", JSONObject().put("role", a.role).put("name", a.name).put("phone", a.phone)
            .put("token", a.token).put("storeName", a.storeName).put("storeAddr", a.storeAddr)
            .put("lat", a.lat).put("lng", a.lng))
    }

    private fun addrOf(r: JSONObject): JSONObject {
        val lat = r.optDouble("lat", 0.0)
        val lng = r.optDouble("lng", 0.0)
        val near = if (lat == 0.0) null else places.minByOrNull { km(lat, lng, it.lat, it.lng) }
        val hit = near?.takeIf { km(lat, lng, it.lat, it.lng) <= 0.3 }
        return ok().put("address", hit?.road ?: "")
    }

    private fun checkAddress(r: JSONObject): JSONObject {
        if (places.isEmpty()) return ok().put("geo", JSONObject().put("error", "주소 표를 읽지 못했어요"))
        val p = geocode(r.optString("address")) ?: return ok().put("geo", JSONObject().put("found", false))
        return ok().put("geo", JSONObject().put("found", true).put("road", p.road).put("jibun", p.jibun)
            .put("lat", p.lat).put("lng", p.lng))
    }

    /** The table row the text names, by road + number first, else by jibun dong + number. */
    private fun geocode(text: String): Place? {
        return places.firstOrNull { it.roadRe.containsMatchIn(text) }
            ?: places.firstOrNull { it.jibunRe.containsMatchIn(text) }
    }

    // ---- jobs ----

    private fun create(me: Account, r: JSONObject): JSONObject {
        val address = r.optString("address").trim()
        if (address.isEmpty()) return fail("배달 주소를 적어 주세요")
        val id = "j${++seq}"
        val o = JSONObject().put("id", id).put("status", "open")
            .put("storeName", me.storeName).put("storeAddr", me.storeAddr).put("storePhone", me.phone)
            .put("address", address).put("detail", r.optString("detail").trim())
            .put("phone", r.optString("phone").trim()).put("request", r.optString("request").trim())
            .put("area", r.optString("area").trim()).put("source", r.optString("source"))
            .put("fee", r.optInt("fee")).put("readyAt", r.optLong("readyAt")).put("created", now())
            .put("riderName", "").put("riderPhone", "")
            .put("destLat", r.optDouble("destLat", 0.0)).put("destLng", r.optDouble("destLng", 0.0))
            .put("doneAt", 0L)
        val j = Rec(me, o, me.lat, me.lng)
        jobs[id] = j
        return ok().put("job", view(j))
    }

    private fun openJobs(r: JSONObject): JSONObject {
        val lat = r.optDouble("lat", 0.0)
        val lng = r.optDouble("lng", 0.0)
        val radius = r.optDouble("radiusKm", 0.0)
        val all = r.optBoolean("all")
        // Nearest first, unknown distances last; newest first among equals.
        val list = jobs.values.filter { it.status == "open" }.map { view(it, lat, lng) }
            .filter { val k = it.getDouble("storeKm"); all || (k >= 0 && k <= radius) }
            .onEach { o -> CUSTOMER.forEach { o.remove(it) } }
            .sortedWith(compareBy({ it.getDouble("storeKm").let { k -> if (k < 0) Double.MAX_VALUE else k } },
                { -it.getLong("created") }))
        return ok().put("jobs", JSONArray(list))
    }

    private fun riderJobs(me: Account): JSONObject {
        val mine = jobs.values.filter { it.rider === me }
        val active = mine.filter { it.status == "accepted" || it.status == "picked" }
            .sortedBy { it.o.getLong("created") }.map { view(it, me.locLat, me.locLng) }
        val done = mine.filter { it.status == "done" && today(it.o.getLong("doneAt")) }
            .sortedByDescending { it.o.getLong("doneAt") }
            .map { j -> view(j, me.locLat, me.locLng).apply { CUSTOMER.forEach { put(it, "") } } }
        return ok().put("jobs", JSONArray(active + done))
    }

    private fun ownerJobs(me: Account): JSONObject {
        val list = jobs.values.filter { j ->
            j.owner === me && (j.active || (j.status == "done" && today(j.o.getLong("doneAt"))) ||
                (j.status == "canceled" && today(j.canceledAt)))
        }.sortedWith(compareBy({ if (it.active) 0 else 1 }, { -it.o.getLong("created") })).map { j ->
            val v = view(j).put("riderToStoreKm", -1.0).put("riderToDestKm", -1.0)
            val rd = j.rider
            if (rd != null && rd.locAt > 0 && (j.status == "accepted" || j.status == "picked")) {
                v.put("riderLat", rd.locLat).put("riderLng", rd.locLng).put("riderLocAt", rd.locAt)
                    .put("riderToStoreKm", dist(rd.locLat, rd.locLng, j.storeLat, j.storeLng))
                    .put("riderToDestKm", dist(rd.locLat, rd.locLng, j.destLat, j.destLng))
            }
            v
        }
        return ok().put("jobs", JSONArray(list))
    }

    private fun accept(me: Account, r: JSONObject): JSONObject {
        val j = jobs[r.optString("id")] ?: return fail("없는 요청이에요")
        when (j.status) {
            "open" -> {}
            "canceled" -> return fail("사장님이 취소한 요청이에요")
            else -> return fail("이미 다른 라이더가 가져갔어요")
        }
        j.rider = me
        j.o.put("status", "accepted").put("riderName", me.name).put("riderPhone", me.phone)
        return ok().put("job", view(j))
    }

    private fun update(me: Account, r: JSONObject): JSONObject {
        val j = jobs[r.optString("id")] ?: return fail("없는 요청이에요")
        val from = j.status
        val to = r.optString("status")
        if (me.role == "rider" && j.rider === me) {
            when {
                from == "accepted" && to == "picked" -> j.o.put("status", "picked")
                from == "picked" && to == "done" -> j.o.put("status", "done").put("doneAt", now())
                from == "accepted" && to == "release" -> {
                    j.rider = null
                    j.o.put("status", "open").put("riderName", "").put("riderPhone", "")
                }
                else -> return fail("지금은 그렇게 바꿀 수 없어요")
            }
        } else if (me.role == "owner" && j.owner === me) {
            when {
                to == "canceled" && (from == "open" || from == "accepted") -> {
                    j.canceledAt = now()
                    j.o.put("status", "canceled")
                }
                to == "canceled" && from == "picked" -> return fail("라이더가 이미 음식을 받아서 취소할 수 없어요")
                else -> return fail("지금은 그렇게 바꿀 수 없어요")
            }
        } else return fail("내 배달이 아니에요")
        return ok().put("job", view(j))
    }

    private fun history(me: Account, r: JSONObject): JSONObject {
        val month = try { YearMonth.parse(r.optString("month")) } catch (e: Exception) {
            return fail("달을 잘못 골랐어요")
        }
        val asRider = r.optString("as").ifEmpty { me.role } == "rider"
        val items = jobs.values.filter { j ->
            j.status == "done" && (if (asRider) j.rider === me else j.owner === me) &&
                YearMonth.from(day(j.o.getLong("doneAt"))) == month
        }.sortedByDescending { it.o.getLong("doneAt") }.map { j ->
            val o = j.o
            JSONObject().put("id", o.getString("id")).put("doneAt", o.getLong("doneAt"))
                .put("fee", o.getInt("fee")).put("area", o.getString("area"))
                .put("name", o.getString(if (asRider) "storeName" else "riderName"))
                .put("phone", o.getString(if (asRider) "storePhone" else "riderPhone"))
        }
        return ok().put("items", JSONArray(items))
    }

    /** A copy of the job's keys with storeKm (from lat,lng to the store) and destKm (store to customer). */
    private fun view(j: Rec, lat: Double = 0.0, lng: Double = 0.0): JSONObject =
        JSONObject(j.o.toString()).put("storeKm", dist(lat, lng, j.storeLat, j.storeLng))
            .put("destKm", dist(j.storeLat, j.storeLng, j.destLat, j.destLng))

    private companion object {
        val SPACE = Regex("\\s+")
        val CUSTOMER = listOf("address", "detail", "phone")

        fun ok() = JSONObject().put("ok", true)
        fun fail(error: String) = JSONObject().put("ok", false).put("error", error)
        fun now() = System.currentTimeMillis()

        fun day(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()
        fun today(ms: Long) = ms > 0 && day(ms) == day(now())

        /**
         * The last two words of an address ("목동동로 81", "신정동 321-6") as a pattern that ignores spaces
         * in the name and before the number, and refuses a longer number ("811", "81-1", "81번길").
         */
        fun pattern(addr: String): Regex {
            val (name, number) = addr.trim().split(SPACE).takeLast(2)
            val n = name.map { Regex.escape(it.toString()) }.joinToString("\\s*")
            return Regex(n + "\\s*" + Regex.escape(number) + "(?!\\d|-\\d|\\s*번길)")
        }

        /** Great-circle distance in km, unrounded. */
        fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            val h = sin(dLat / 2).let { it * it } +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).let { it * it }
            return 2 * 6371 * asin(sqrt(h.coerceIn(0.0, 1.0)))
        }

        /** Rounded to one decimal; -1 when either point is unknown (latitude 0). */
        fun dist(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double =
            if (lat1 == 0.0 || lat2 == 0.0) -1.0 else Math.round(km(lat1, lng1, lat2, lng2) * 10) / 10.0

        fun loadPlaces(): List<Place> {
            val text = Backend::class.java.getResourceAsStream("/addresses.tsv")
                ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: return emptyList()
            return text.lines().drop(1).map { it.split('\t').map(String::trim) }.filter { it.size >= 4 }
                .map { Place(it[0], it[1], it[2].toDouble(), it[3].toDouble()) }
        }
    }
}
