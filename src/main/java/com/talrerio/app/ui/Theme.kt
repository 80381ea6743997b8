/*
 * Defines the app's theme and a set of small composables built on it. XMTheme turns a theme name
 * and an accent hue into a Material colour scheme and an XMColors palette. It provides the palette
 * through LocalXM, nested inside MaterialTheme. The widgets read both MaterialTheme.colorScheme
 * and LocalXM.current, so they take their themed colours only when composed under XMTheme;
 * elsewhere LocalXM falls back to its default palette. Pill is the base for FollowTagChip, and
 * AppIcon is the base for BareIconBtn.
 */
package com.talrerio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Secondary text and border colours beside the Material scheme. */
data class XMColors(val text2: Color, val border: Color, val borderW: Color)

/**
 * Composables outside any XMTheme get this default. Because it is a static local, a new value from
 * XMTheme recomposes everything under the provider rather than only the readers.
 */
val LocalXM = staticCompositionLocalOf { XMColors(Color.Gray, Color.DarkGray, Color(0x14FFFFFF)) }

/** Fixed sizes: hairline border width and small tag text. */
object Sizes {
    val Hairline: Dp = 1.dp
    val TagText: TextUnit = 11.5.sp
}

val Mono: FontFamily = FontFamily.Monospace

@Composable
fun XMTheme(theme: String, accentHue: Float, content: @Composable () -> Unit) {
    // Every value except exactly "light" gives the dark theme, including unknown or empty names.
    val dark = theme != "light"
    // The double modulo keeps the hue in [0, 360) for any input. For example, -30 gives -30 + 360
    // = 330, then 330; 400 gives 40 + 360 = 400, then 40. Saturation is fixed, and brightness is
    // higher in dark mode than in light.
    val accent = Color.hsv(((accentHue % 360f) + 360f) % 360f, 0.55f, if (dark) 0.95f else 0.6f)
    // onPrimary is the colour for content drawn on the accent: black on the bright dark-mode
    // accent, white on the darker light-mode one.
    val scheme = if (dark) darkColorScheme(primary = accent, onPrimary = Color.Black) else lightColorScheme(primary = accent, onPrimary = Color.White)
    val xm = if (dark) XMColors(Color(0xFFA8ADB8), Color(0xFF3A3F4A), Color(0x14FFFFFF)) else XMColors(Color(0xFF5A5F6A), Color(0xFFD0D4DC), Color(0x0A000000))
    // MaterialTheme wraps the provider, so content sees both the Material scheme and the XMColors
    // palette.
    MaterialTheme(colorScheme = scheme) { CompositionLocalProvider(LocalXM provides xm) { content() } }
}

@Composable
fun XMButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, kind: BtnKind = BtnKind.Primary, full: Boolean = false, enabled: Boolean = true) {
    // fillMaxWidth is chained after the caller's modifier, so the caller's modifiers are applied
    // first.
    val m = if (full) modifier.fillMaxWidth() else modifier
    // Each kind maps to one Material button style. All three take the same onClick, modifier and
    // enabled values.
    when (kind) {
        BtnKind.Primary -> Button(onClick, m, enabled = enabled) { Text(text) }
        BtnKind.Line -> OutlinedButton(onClick, m, enabled = enabled) { Text(text) }
        BtnKind.Ghost -> TextButton(onClick, m, enabled = enabled) { Text(text) }
    }
}

/** A full-width labelled text field; [secret] hides what is typed. */
@Composable
fun XMField(value: String, label: String, onChange: (String) -> Unit, secret: Boolean = false, singleLine: Boolean = true) =
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = singleLine,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None)

/** A sheet's heading. */
@Composable
fun SheetTitle(text: String) = Text(text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 8.dp))

/** A selectable chip: filled when [on]. */
@Composable
fun Pill(text: String, on: Boolean, onClick: () -> Unit) {
    // The 999.dp corner radius is larger than any chip height, so the ends are fully rounded.
    // Clickable comes before padding, so the padded area is also tappable.
    val c = MaterialTheme.colorScheme
    Box(
        Modifier.clip(RoundedCornerShape(999.dp)).background(if (on) c.primary else LocalXM.current.borderW)
            .border(Sizes.Hairline, LocalXM.current.border, RoundedCornerShape(999.dp)).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) { Text(text, color = if (on) c.onPrimary else c.onSurface, fontSize = 13.sp) }
}

/** Placeholder icon: a solid dot of [tint] with the name's first letter. */
@Composable
fun AppIcon(name: String, size: Dp, tint: Color) {
    // The font size is 45% of the circle's size, so a 40.dp icon gets an 18.sp letter. An empty
    // name shows no letter.
    Box(Modifier.size(size).clip(CircleShape).background(tint), contentAlignment = Alignment.Center) {
        // The letter is black on light tints and white on dark ones, split at a luminance of 0.5.
        Text(name.take(1).uppercase(), color = if (tint.luminance() > 0.5f) Color.Black else Color.White, fontSize = (size.value * 0.45f).sp)
    }
}

/**
 * A weighted sum of the stored red, green and blue components, without gamma linearisation. Pure
 * yellow gives 0.2126 + 0.7152 = 0.9278, so it gets a black letter; pure blue gives 0.0722, so it
 * gets a white letter.
 */
internal fun Color.luminance() = 0.2126f * red + 0.7152f * green + 0.0722f * blue

/** A small icon button with its word under the icon. */
@Composable
fun BareIconBtn(icon: String, label: String, onClick: () -> Unit, size: Dp) {
    // The icon string is passed to AppIcon as its name, so only its first letter shows. The circle
    // is 55% of [size], tinted with the accent.
    Column(Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        AppIcon(icon, size * 0.55f, MaterialTheme.colorScheme.primary)
        Text(label, fontSize = 10.sp, color = LocalXM.current.text2)
    }
}

/** A "#tag" chip; tapping filters shorts by the tag. [followed] marks a tag the user follows. */
@Composable
fun FollowTagChip(tag: String, followed: Boolean = false, onClick: (() -> Unit)? = null) {
    // The fallback to TagFilterAction is chosen inside the click handler each time the chip is
    // tapped. The chip is filled only when [followed] is true.
    Pill("#$tag", followed) { (onClick ?: { TagFilterAction(tag) })() }
}
