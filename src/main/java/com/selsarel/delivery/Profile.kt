package com.selsarel.delivery

import android.content.Context
import org.json.JSONObject

/**
 * 가입한 계정(서버가 돌려준 me)과 라이더 설정을 SharedPreferences에 둔다.
 * role과 token은 me에서 읽으므로, me에 role이 없으면 가입 전(또는 로그아웃)이다.
 */
object Profile {

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("profile", Context.MODE_PRIVATE)

    fun me(ctx: Context): JSONObject = JSONObject(prefs(ctx).getString("me", null) ?: "{}")
    fun save(ctx: Context, me: JSONObject) = prefs(ctx).edit().putString("me", me.toString()).apply()
    fun role(ctx: Context): String = me(ctx).optString("role")
    fun token(ctx: Context): String = me(ctx).optString("token")

    fun onDuty(ctx: Context) = prefs(ctx).getBoolean("onDuty", false)
    fun setOnDuty(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("onDuty", v).apply()

    /** 근처 요청 반경(km). 처음에는 3km. */
    fun radius(ctx: Context) = prefs(ctx).getInt("radius", 3)
    fun setRadius(ctx: Context, km: Int) = prefs(ctx).edit().putInt("radius", km).apply()
    fun showAll(ctx: Context) = prefs(ctx).getBoolean("showAll", false)
    fun setShowAll(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("showAll", v).apply()

    // 마지막으로 안 내 위치. 0.0 이면 아직 모름.
    fun lastLat(ctx: Context) = Double.fromBits(prefs(ctx).getLong("lastLat", 0L))
    fun lastLng(ctx: Context) = Double.fromBits(prefs(ctx).getLong("lastLng", 0L))
    fun setLast(ctx: Context, lat: Double, lng: Double) =
        prefs(ctx).edit().putLong("lastLat", lat.toRawBits()).putLong("lastLng", lng.toRawBits()).apply()
}
