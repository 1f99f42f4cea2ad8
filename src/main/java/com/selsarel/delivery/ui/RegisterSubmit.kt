/*
 * Sends the registration form held in Compose state to the server and stores the resulting
 * profile. The fields go into a JSON payload posted through Api.call as "register", and the
 * returned "me" object is saved via Profile before onDone runs. An ApiError instead puts its
 * message into error, and busy is reset in both cases.
 */
package com.selsarel.delivery.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selsarel.delivery.Api
import com.selsarel.delivery.ApiError
import com.selsarel.delivery.Profile
import org.json.JSONObject

internal suspend fun submitRegistration(
    ctx: Context,
    onDone: () -> Unit,
    role: MutableState<String>,
    name: MutableState<String>,
    phone: MutableState<String>,
    agreed: MutableState<Boolean>,
    storeName: MutableState<String>,
    storeAddr: MutableState<String>,
    lat: MutableState<Double>,
    lng: MutableState<Double>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        val p = JSONObject().put("role", role.value)
            .put("name", name.value)
            .put("phone", phone.value)
            .put("agreed", agreed.value)
        // Any role other than exactly "owner" takes the else branch and sends the three pledge
        // flags instead of the store fields and coordinates.
        if (role.value == "owner") {
            p.put("storeName", storeName.value)
                .put("storeAddr", storeAddr.value)
                .put("lat", lat.value).put("lng", lng.value)
        } else {
            // 라이더 서약 3건(면허·보험·헬멧)은 동의 값을 그대로 사용
            p.put("license", agreed.value).put("insurance", agreed.value)
                .put("helmet", agreed.value)
        }
        val me = Api.call(ctx, "register", p).getJSONObject("me")
        Profile.save(ctx, me)
        // 라이더는 가입 직후 근무 상태로 전환
        if (role.value == "rider") Profile.setOnDuty(ctx, true)
        // Runs only once the profile is saved, and only after a rider has been switched on duty.
        onDone()
    } catch (e: ApiError) { error.value = e.message }
    busy.value = false
}
