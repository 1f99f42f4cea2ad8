package com.selsarel.delivery

import org.json.JSONArray
import org.json.JSONObject

// 배달 한 건. JSON 키 이름을 그대로 담는다.
data class Job(
    val id: String,
    val status: String,        // open(라이더찾는중) accepted(라이더배정) picked(픽업) done(완료) canceled(취소)
    val storeName: String,     // 가게명
    val storeAddr: String,     // 가게 주소
    val storePhone: String,    // 가게 전화
    val address: String,       // 고객 배달 주소
    val detail: String,        // 동/호
    val phone: String,         // 고객 전화
    val request: String,       // 요청사항
    val area: String,          // 배달 구역
    val source: String,
    val fee: Int,              // 예상 수수료
    val readyAt: Long,         // 예상 픽업 시각
    val created: Long,
    val riderName: String,
    val riderPhone: String,
    val storeKm: Double,       // 라이더↔가게 거리(없으면 -1)
    val destKm: Double,        // 가게↔목적지 거리(없으면 -1)
    val destLat: Double,       // 목적지(고객) 좌표(0 이면 미정)
    val destLng: Double,
    val doneAt: Long,          // 완료 시각
    // 라이더 실시간 좌표. 아직 안 들어왔으면 0
    val riderLat: Double = 0.0,
    val riderLng: Double = 0.0,
    val riderLocAt: Long = 0,  // 마지막 좌표 갱신 시각
    // 라이더 기준 거리(없으면 -1)
    val riderToStoreKm: Double = -1.0,
    val riderToDestKm: Double = -1.0,
) {
    // 아직 라이더가 붙거나 움직이는 중인 건인가
    val active: Boolean get() = status == "open" || status == "accepted" || status == "picked"

    companion object {
        /**
         * Missing keys never throw. Strings become empty, numbers become 0, and the four distance
         * fields become -1, so an unknown distance stays distinct from a real 0 km. The arguments
         * are positional, so their order must match the Job constructor.
         */
        fun of(o: JSONObject) = Job(
            o.optString("id"),
            o.optString("status"),
            o.optString("storeName"),
            o.optString("storeAddr"),
            o.optString("storePhone"),
            o.optString("address"),
            o.optString("detail"),
            o.optString("phone"),
            o.optString("request"),
            o.optString("area"),
            o.optString("source"),
            o.optInt("fee"),
            o.optLong("readyAt"),
            o.optLong("created"),
            o.optString("riderName"),
            o.optString("riderPhone"),
            o.optDouble("storeKm", -1.0),
            o.optDouble("destKm", -1.0),
            // 좌표는 없어도 된다(0 = 미정).
            o.optDouble("destLat", 0.0),
            o.optDouble("destLng", 0.0),
            o.optLong("doneAt"),
            // 좌표/거리도 없어도 된다(-1 또는 0 = 미정).
            o.optDouble("riderLat", 0.0),
            o.optDouble("riderLng", 0.0),
            o.optLong("riderLocAt"),
            o.optDouble("riderToStoreKm", -1.0),
            o.optDouble("riderToDestKm", -1.0),
        )

        /**
         * A null array yields an empty list. An element that is not a JSON object makes
         * getJSONObject throw, so one bad entry fails the whole list instead of being skipped.
         */
        fun list(arr: JSONArray?): List<Job> =
            if (arr == null) emptyList() else (0 until arr.length()).map { of(arr.getJSONObject(it)) }

        // 상태를 사람 글로.
        fun statusText(s: String): String = when (s) {
            "open" -> "라이더 찾는 중"
            "accepted" -> "라이더가 가게로 가는 중"
            "picked" -> "배달 중"
            "done" -> "배달 완료"
            "canceled" -> "취소됨"
            else -> s
        }
    }
}
