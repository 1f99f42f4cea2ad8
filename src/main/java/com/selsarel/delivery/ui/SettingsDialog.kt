package com.selsarel.delivery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.selsarel.delivery.Profile
import com.selsarel.delivery.WatchService

/**
 * 설정: 누가 가입돼 있는지 보여주고 로그아웃한다.
 * 로그아웃은 역할과 근무만 지우고 이름·전화·가게는 남겨, 가입 화면이 그 값으로 시작한다.
 */
@Composable
fun SettingsDialog(onDismiss: () -> Unit, onLogout: () -> Unit) {
    val ctx = LocalContext.current
    val me = remember { Profile.me(ctx) }
    val owner = me.optString("role") == "owner"
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("설정") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("${me.optString("name")} ${if (owner) "사장님" else "라이더"}")
                Text(me.optString("phone"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (owner) Text("🏪 ${me.optString("storeName")} · ${me.optString("storeAddr")}")
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("닫기") } },
        dismissButton = {
            TextButton(onClick = {
                Profile.save(ctx, me.apply { remove("role") })
                Profile.setOnDuty(ctx, false)
                WatchService.stop(ctx)
                onLogout()
            }) { Text("로그아웃") }
        }
    )
}
