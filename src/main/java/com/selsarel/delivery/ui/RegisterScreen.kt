/*
 * Sign-up form for choosing the owner or rider role and sending the user's details to the
 * "register" API call. Fields start from the saved profile, so opening the screen again edits the
 * earlier values. For owners, the location button checks the location permission and asks for it
 * if needed. locate() then stores the coordinates, clears the address and calls fillAddr(), which
 * fills the address from the coordinates through "addrOf". On a successful submit, the
 * reply's `me` is saved as the profile and onDone is called.
 */
package com.selsarel.delivery.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selsarel.delivery.Api
import com.selsarel.delivery.ApiError
import com.selsarel.delivery.Locator
import com.selsarel.delivery.Profile
import kotlinx.coroutines.launch
import org.json.JSONObject

// 회원가입
@Composable
fun RegisterScreen(onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once and kept across recompositions. A missing key gives an empty string from optString
    // and 0.0 for lat and lng.
    val old = remember { Profile.me(ctx) }
    // Starts empty, so only the role cards show until one is tapped. The only values ever set are
    // "owner" and "rider".
    // Each value lives in a state holder that submitRegistration writes through; the delegates
    // below read and write the same holders.
    val roleState = remember { mutableStateOf("") }
    val nameState = remember { mutableStateOf(old.optString("name")) }
    val phoneState = remember { mutableStateOf(old.optString("phone")) }
    val storeNameState = remember { mutableStateOf(old.optString("storeName")) }
    val storeAddrState = remember { mutableStateOf(old.optString("storeAddr")) }
    // 0.0 means "no location" throughout this screen: fillAddr skips, the status text shows the
    // hint, and an owner without coordinates must type an address.
    val latState = remember { mutableStateOf(old.optDouble("lat", 0.0)) }
    val lngState = remember { mutableStateOf(old.optDouble("lng", 0.0)) }
    val agreedState = remember { mutableStateOf(false) }
    val busyState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var role by roleState
    var name by nameState
    var phone by phoneState
    var storeName by storeNameState
    var storeAddr by storeAddrState
    var lat by latState
    var lng by lngState
    var agreed by agreedState
    var busy by busyState
    var error by errorState

    suspend fun fillAddr() { // 좌표 → 주소 (자동)
        // Runs only when there is no address yet and there are coordinates, so an address the user
        // typed is never replaced here.
        if (storeAddr.isNotBlank() || lat == 0.0) return
        try {
            val r = Api.call(ctx, "addrOf", JSONObject().put("lat", lat).put("lng", lng))
            val a = r.optString("address")
            // The blank check is repeated after the network call so that text typed while the
            // request was running is kept. An ApiError leaves the address blank for the user to
            // fill in.
            if (a.isNotBlank() && storeAddr.isBlank()) storeAddr = a
        } catch (_: ApiError) {}
    }

    // Runs once when the screen first appears. It covers a saved profile that has coordinates but
    // no address.
    LaunchedEffect(Unit) { fillAddr() }

    suspend fun locate() {
        // A null result means no position fix, so the toast asks the user to turn on GPS and
        // nothing is changed.
        val ll = Locator.current(ctx)
        if (ll == null) { toast(ctx, "위치를 못 찾았어요. 위치(GPS)를 켜고 다시 눌러 주세요."); return }
        lat = ll.latitude; lng = ll.longitude
        // The address must be cleared first, because fillAddr returns early while an address
        // exists. The new coordinates then bring their own address.
        storeAddr = ""
        fillAddr()
    }

    // Any granted entry is enough, so coarse location alone still calls locate(). If all are
    // denied, only the toast is shown.
    val locPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r.values.any { it }) scope.launch { locate() }
        else toast(ctx, "위치 권한이 없으면 근처 라이더에게 요청이 안 보여요")
    }

    Column(
        Modifier.fillMaxSize().systemBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("동네배달", fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text("수수료 0원 · 사장님과 동네 라이더를 바로 연결해요", color = MaterialTheme.colorScheme.onSurfaceVariant)

        Label("어떻게 쓰실 건가요?")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            RoleCard("🏪", "사장님", "배달 요청을 올려요", role == "owner", Modifier.weight(1f)) { role = "owner" }
            RoleCard("🛵", "라이더", "요청을 골라 배달해요", role == "rider", Modifier.weight(1f)) { role = "rider" }
        }

        if (role.isNotEmpty()) {
            // take(20) also cuts pasted text, so the stored name never exceeds 20 characters. The
            // phone, store name and address use 20, 30 and 100.
            OutlinedTextField(name, { name = it.take(20) }, Modifier.fillMaxWidth(),
                label = { Text(if (role == "owner") "사장님 이름" else "이름") }, singleLine = true)
            OutlinedTextField(phone, { phone = it.take(20) }, Modifier.fillMaxWidth(),
                label = { Text(if (role == "owner") "가게 전화번호 (라이더가 전화해요)" else "전화번호 (사장님이 전화해요)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true)

            if (role == "owner") {
                OutlinedTextField(storeName, { storeName = it.take(30) }, Modifier.fillMaxWidth(),
                    label = { Text("가게 이름") }, singleLine = true)
                OutlinedTextField(storeAddr, { storeAddr = it.take(100) }, Modifier.fillMaxWidth(),
                    label = { Text("가게 주소") })
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // If permission is already held, the location is read at once. Otherwise the
                    // launcher result above decides.
                    OutlinedButton(onClick = {
                        if (Locator.granted(ctx)) scope.launch { locate() }
                        else locPerm.launch(arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION))
                    }) { Text("📍 지금 가게 위치로 (선택)") }
                    // Shows the saved mark as soon as lat is nonzero, even if no address was found
                    // for it.
                    Text(if (lat != 0.0) "저장됨 ✅" else "안 눌러도 돼요",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
                InfoBox("가게 주소만 적으면 지도 위치는 자동으로 찾아요. 주소를 못 찾을 때만 가게에서 '지금 위치로'를 눌러 주세요.")
            }

            Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("이용 안내", fontWeight = FontWeight.Bold)
                    // The rider-only line is added only when role is "rider", so the notice text
                    // changes with the selected card.
                    Text(
                        "• 동네배달은 사장님과 라이더를 이어 주는 무료 도구예요. 수수료를 받지 않아요.\n" +
                        "• 배달 약속, 배달비, 배달 중 사고 책임은 사장님과 라이더 사이의 일이에요. 배달비는 사장님이 라이더에게 직접 드려요.\n" +
                        "• 시간 경쟁은 없어요. 항상 안전 운전하세요.\n" +
                        "• 손님 주소·번호는 수락한 라이더에게만 보이고, 배달이 끝나면 숨겨지고 하루 뒤 지워져요.\n" +
                        (if (role == "rider") "• 라이더는 이륜차 운전면허와 배달용(유상운송) 보험이 있어야 하고, 배달할 때 안전모를 써야 해요.\n" else "") +
                        "• 지금은 시험판이에요.", fontSize = 13.sp)
                    CheckLine(agreed, { agreed = it },
                        if (role == "rider") "위 내용에 동의해요 (면허·보험·안전모 있음)" else "위 내용을 읽고 동의해요")
                }
            }

            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // For an owner, the store name plus either an address or coordinates is required. For
            // example, a blank address with lat 37.5 passes, but a blank address with lat 0.0
            // keeps the button off. busy also blocks a second tap while a request runs.
            val canSubmit = !busy && agreed && name.isNotBlank() && phone.isNotBlank() &&
                (role == "rider" || (role == "owner" && storeName.isNotBlank() && !(storeAddr.isBlank() && lat == 0.0)))
            Button(onClick = {
                busy = true; error = null
                scope.launch {
                    submitRegistration(ctx, onDone, roleState, nameState, phoneState, agreedState, storeNameState,
                        storeAddrState, latState, lngState, errorState, busyState)
                }
            }, enabled = canSubmit, modifier = Modifier.fillMaxWidth().height(56.dp)) {
                Text(if (busy) "가입 중…" else "시작하기", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun RoleCard(icon: String, title: String, desc: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // When selected, the card gets the primary container color and a 2dp primary border, and the
    // other card goes back to the plain surface.
    Surface(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(16.dp),
        color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        border = if (selected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null) {
        Column(Modifier.padding(14.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            Text(icon, fontSize = 34.sp)
            Text(title, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Text(desc, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
fun CheckLine(checked: Boolean, onChange: (Boolean) -> Unit, text: String) {
    // Only the Checkbox toggles the value. The Row and the text have no click handler, so tapping
    // the text does nothing.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(text, fontSize = 15.sp)
    }
}
