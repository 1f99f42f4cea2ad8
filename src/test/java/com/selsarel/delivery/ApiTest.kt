package com.selsarel.delivery

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ApiTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val replies = ArrayDeque<Pair<Int, String>>()
    private val seen = mutableListOf<JSONObject>()
    private lateinit var server: HttpServer

    @Before fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/x") { ex ->
            seen += JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val (code, body) = replies.removeFirst()
            val b = body.toByteArray()
            ex.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        server.start()
        System.setProperty("delivery.api", "http://127.0.0.1:${server.address.port}/x")
        Profile.save(ctx, JSONObject().put("token", "T1"))
    }

    @After fun stop() {
        server.stop(0)
        System.clearProperty("delivery.api")
    }

    private fun failure(code: Int, body: String): String? = runBlocking {
        replies += code to body
        try { Api.call(ctx, "ping"); fail("no ApiError"); null } catch (e: ApiError) { e.message }
    }

    @Test fun rejectionThrowsServerTextAndRequestCarriesActionAndToken() {
        assertEquals("권한이 없어요", failure(200, """{"ok":false,"error":"권한이 없어요"}"""))
        assertEquals("ping", seen[0].getString("action"))
        assertEquals("T1", seen[0].getString("token"))
    }

    @Test fun gatewayErrorIsRetried() = runBlocking {
        replies += 503 to ""
        replies += 200 to """{"ok":true,"n":7}"""
        assertEquals(7, Api.call(ctx, "ping").getInt("n"))
        assertEquals(2, seen.size)
    }

    @Test fun unreadableBodyReportsHttpCode() {
        assertEquals("서버 응답이 이상해요 (500)", failure(500, "<html>oops"))
        assertEquals(1, seen.size)
    }

    @Test fun addressCheckMapsReplies() = runBlocking {
        fun geo(g: String) = """{"ok":true,"geo":$g}"""
        replies += 200 to geo("""{"found":true,"road":"R","jibun":"J","lat":37.5,"lng":127.0}""")
        replies += 200 to geo("{}")
        replies += 200 to geo("""{"error":"quota"}""")
        replies += 200 to """{"ok":false,"error":"로그인이 필요해요"}"""
        assertEquals(Check.Found("R", "J", 37.5, 127.0), AddressCheck.check(ctx, "a"))
        assertEquals(Check.NotFound, AddressCheck.check(ctx, "a"))
        assertEquals(Check.Failed("지금은 주소를 자동 확인할 수 없어요"), AddressCheck.check(ctx, "a"))
        assertEquals(Check.Failed("로그인이 필요해요"), AddressCheck.check(ctx, "a"))
        assertEquals("checkAddress", seen[0].getString("action"))
        assertEquals("a", seen[0].getString("address"))
    }
}
