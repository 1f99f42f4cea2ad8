/*
 * Defines the app's Material 3 theme: two fixed color schemes that each override the same subset
 * of color roles, and a composable wrapper that picks between them.
 */
package com.selsarel.delivery.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 시스템이 다크 모드이면 Dark, 아니면 Light 색 구성을 사용한다.
private val Light = lightColorScheme(
    primary = Color(0xFF0F7B6C),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFCDEFE8),
    onPrimaryContainer = Color(0xFF00201B),
    tertiaryContainer = Color(0xFFFFF1C2),
    onTertiaryContainer = Color(0xFF3A2C00),
    background = Color(0xFFF6F8F7),
    surface = Color(0xFFF6F8F7),
    surfaceVariant = Color(0xFFE2E9E6),
    onSurfaceVariant = Color(0xFF47534F),
)

/**
 * Overrides the same roles as Light, so every customized color changes with the mode, while
 * unlisted roles keep the Material dark defaults.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFF6FD8C4),
    onPrimary = Color(0xFF00382F),
    primaryContainer = Color(0xFF005045),
    onPrimaryContainer = Color(0xFFCDEFE8),
    tertiaryContainer = Color(0xFF4A3B00),
    onTertiaryContainer = Color(0xFFFFE08A),
    background = Color(0xFF111514),
    surface = Color(0xFF111514),
    surfaceVariant = Color(0xFF2A3230),
    onSurfaceVariant = Color(0xFFBEC9C5),
)

@Composable
fun DeliveryTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so a change of system mode recomposes
    // content with the other scheme.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) Dark else Light,
        content = content,
    )
}
