/*
 * Sends the address to the backend "checkAddress" call and maps the returned "geo" object to a
 * Check result: found with addresses and coordinates, failed with a user message, or not found.
 */
package com.selsarel.delivery

import android.content.Context
import org.json.JSONObject

/** Server-side address lookup. */
object AddressCheck {
    suspend fun check(ctx: Context, address: String): Check {
        return try {
            val geo = Api.call(
                ctx, "checkAddress", JSONObject().put("address", address)
            ).getJSONObject("geo")
            // Order matters: a true "found" wins even if "error" is also present.
            when {
                geo.optBoolean("found") -> Check.Found(
                    geo.optString("road"),
                    geo.optString("jibun"),
                    geo.optDouble("lat"),
                    geo.optDouble("lng")
                )
                geo.has("error") -> Check.Failed("지금은 주소를 자동 확인할 수 없어요")
                else -> Check.NotFound
            }
        } catch (e: ApiError) {
            // Uses the ApiError's own message and falls back to a fixed one only when it is null.
            Check.Failed(e.message ?: "주소를 확인할 수 없어요")
        }
    }
}
