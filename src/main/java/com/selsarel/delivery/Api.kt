package com.selsarel.delivery

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 백엔드 호출. 전송 실패와 게이트웨이 오류는 잠시 기다렸다가 다시 시도한다.
 */
object Api {

    /** 시스템 속성 delivery.api 가 있으면 그 주소(이 기기의 대역 서버 등)로 보낸다. */
    private val URL_API get() = System.getProperty("delivery.api") ?: "https://delivery-api.example/delivery/api.jsp"
    /** 재시도 사이의 대기 시간. 2초→15초. */
    private val WAITS = longArrayOf(2_000, 4_000, 8_000, 15_000)

    /**
     * ok:true인 응답만 돌려준다. 아니면 전부 예외.
     */
    suspend fun call(ctx: Context, action: String, params: JSONObject = JSONObject()): JSONObject =
        withContext(Dispatchers.IO) {
            // This writes into the caller's params object, and any existing action or token key is
            // overwritten.
            params.put("action", action).put("token", Profile.token(ctx))
            // Runs WAITS.size + 1 = 5 attempts with 4 waits between them, at most 2+4+8+15 = 29
            // seconds of delay in total.
            for (i in 0..WAITS.size) try {
                return@withContext once(params)
            } catch (r: Retry) {
                // 마지막 시도까지 재시도 대상이면 포기한다.
                if (i == WAITS.size) throw ApiError("서버가 잠깐 바빠요. 조금 뒤에 다시 해 주세요.")
                delay(WAITS[i])
            }
            // Every loop pass returns or throws, so this line only satisfies the compiler.
            throw ApiError("서버가 잠깐 바빠요. 조금 뒤에 다시 해 주세요.")
        }

    /** @throws Retry 요청 본문 전송 실패나 게이트웨이 오류. @throws ApiError 그 밖의 실패. */
    private fun once(params: JSONObject): JSONObject {
        val c = URL(URL_API).openConnection() as HttpURLConnection
        // Any other exception becomes a connection message, while ApiError and Retry pass through
        // unchanged so call() can tell them apart.
        return try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.connectTimeout = 8_000
            c.readTimeout = 10_000
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // 요청 본문을 보내지 못하면 재시도한다.
            try {
                c.outputStream.use { it.write(params.toString().toByteArray(Charsets.UTF_8)) }
            } catch (e: IOException) { throw Retry() }
            // A failure after the body was sent is not retried.
            val code = try { c.responseCode } catch (e: IOException) { throw ApiError("인터넷 연결을 확인해 주세요") }
            // 게이트웨이 오류는 응답으로 파싱하지 않고 재시도한다.
            if (code == 502 || code == 503 || code == 504) throw Retry()
            // Error responses are still parsed so the server's error text can be shown.
            val body = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
            // A missing or empty body fails here and reports the HTTP code.
            val j = try { JSONObject(body) } catch (e: Exception) {
                throw ApiError("서버 응답이 이상해요 ($code)")
            }
            if (!j.optBoolean("ok")) throw ApiError(j.optString("error", "오류가 났어요"))
            j
        } catch (e: ApiError) { throw e }
        catch (e: Retry) { throw e }
        catch (e: Exception) { throw ApiError("인터넷 연결을 확인해 주세요") }
        finally { c.disconnect() }
    }

    /** 다시 시도해도 되는 실패. */
    private class Retry : Exception()
}
