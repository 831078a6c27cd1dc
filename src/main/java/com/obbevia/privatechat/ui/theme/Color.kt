/*
 * Holds the app's palette as top-level Compose snapshot state and provides four functions that
 * each overwrite it with one full palette. Composables that read a color such as BG or Primary
 * subscribe to it, so calling an apply function recomposes every reader with the new values. Each
 * apply function assigns all thirty-three color variables, so switching themes leaves no value
 * from the previous theme behind. The annotation fixes the Java-facing class name to ColorKt,
 * where these properties appear as static getters and setters.
 */
@file:JvmName("ColorKt")

package com.obbevia.privatechat.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * A separate observable flag that none of the apply functions below read or write, so keeping it
 * in step with whichever palette was applied is up to the caller.
 */
var isDarkMode by androidx.compose.runtime.mutableStateOf(true)

/**
 * These starting values are close to, but not the same as, what applyLightTheme assigns:
 * HeaderEnd, both BubbleMine colors, Stroke and Glow differ. A dark palette is in place only after
 * applyDarkTheme or applyRhodesNightTheme runs.
 */
var BG by androidx.compose.runtime.mutableStateOf(Color(0xFFF2F2F7))
var Surface by androidx.compose.runtime.mutableStateOf(Color(0xFFFFFFFF))
var Card by androidx.compose.runtime.mutableStateOf(Color(0xFFFFFFFF))
var Divider by androidx.compose.runtime.mutableStateOf(Color(0xFFD1D1D6))
var InputBg by androidx.compose.runtime.mutableStateOf(Color(0xFFE8E8ED))

var TextPrimary by androidx.compose.runtime.mutableStateOf(Color(0xFF1C1C1E))
var TextSecondary by androidx.compose.runtime.mutableStateOf(Color(0xFF6E6E72))
var TextTertiary by androidx.compose.runtime.mutableStateOf(Color(0xFFA0A0A4))

var Primary by androidx.compose.runtime.mutableStateOf(Color(0xFF4A7FDC))
var PrimaryContainer by androidx.compose.runtime.mutableStateOf(Color(0xFFD6E4FF))
var OnPrimary by androidx.compose.runtime.mutableStateOf(Color(0xFFFFFFFF))

var SurfaceVariant by androidx.compose.runtime.mutableStateOf(Color(0xFFF2F2F7))
var ErrorRed by androidx.compose.runtime.mutableStateOf(Color(0xFFFF3B30))
var AccentGreen by androidx.compose.runtime.mutableStateOf(Color(0xFF34C759))
var AccentOrange by androidx.compose.runtime.mutableStateOf(Color(0xFFFF9500))
var AccentBlue by androidx.compose.runtime.mutableStateOf(Color(0xFF007AFF))
var AccentPurple by androidx.compose.runtime.mutableStateOf(Color(0xFFAF52DE))

var Gray100 by androidx.compose.runtime.mutableStateOf(Color(0xFFF2F2F7))
var Gray500 by androidx.compose.runtime.mutableStateOf(Color(0xFFA0A0A4))
var Blue400 by androidx.compose.runtime.mutableStateOf(Color(0xFF4A7FDC))

var NavBarBg by androidx.compose.runtime.mutableStateOf(Color(0xFF252529))
var ElevatedSurface by androidx.compose.runtime.mutableStateOf(Color(0xFFFFFFFF))
/**
 * The top byte of each ARGB literal is alpha: 0x1A is 26 of 255, about 10 percent, and 0x33 is 51,
 * 20 percent, so these colors blend with whatever lies beneath.
 */
var Stroke by androidx.compose.runtime.mutableStateOf(Color(0x1A000000))
var StrokeStrong by androidx.compose.runtime.mutableStateOf(Color(0x33000000))
var Glow by androidx.compose.runtime.mutableStateOf(Color(0x334A7FDC))
var Scrim by androidx.compose.runtime.mutableStateOf(Color(0x66000000))

var HeaderStart by androidx.compose.runtime.mutableStateOf(Color(0xFFFFFFFF))
var HeaderEnd by androidx.compose.runtime.mutableStateOf(Color(0xFFF4F7FF))
var BubbleMine by androidx.compose.runtime.mutableStateOf(Color(0xFFDCEAFF))
var BubbleMineEnd by androidx.compose.runtime.mutableStateOf(Color(0xFFBFD7FF))
var BubbleOther by androidx.compose.runtime.mutableStateOf(Color(0xFFFFFFFF))
var WarningContainer by androidx.compose.runtime.mutableStateOf(Color(0xFFFFF1D6))
var SuccessContainer by androidx.compose.runtime.mutableStateOf(Color(0xFFE3F8EA))

/**
 * Overwrites every color with the dark palette. SurfaceVariant copies Card rather than taking a
 * literal, and that copy is read after Card is assigned earlier in this function; moved above that
 * assignment, it would pick up the previous theme's card color.
 */
fun applyDarkTheme() {
    BG = Color(0xFF1A1A1E)
    Surface = Color(0xFF252528)
    Card = Color(0xFF2E2E32)
    NavBarBg = Color(0xFF1A1A1E)
    ElevatedSurface = Color(0xFF2B2B31)
    Divider = Color(0xFF38383E)
    InputBg = Color(0xFF323238)
    HeaderStart = Color(0xFF272832)
    HeaderEnd = Color(0xFF1A1B22)

    TextPrimary = Color(0xFFE8E8EC)
    TextSecondary = Color(0xFF9E9EA4)
    TextTertiary = Color(0xFF6A6A70)

    Primary = Color(0xFF6B8CFF)
    PrimaryContainer = Color(0xFF1C2E4A)
    OnPrimary = Color(0xFFFFFFFF)

    AccentGreen = Color(0xFF4CAF50)
    AccentOrange = Color(0xFFFFA726)
    AccentBlue = Color(0xFF64B5F6)
    AccentPurple = Color(0xFF9575CD)
    ErrorRed = Color(0xFFFF5252)

    // Follows the card color of this theme
    SurfaceVariant = Card

    BubbleMine = Color(0xFF314A7A)
    BubbleMineEnd = Color(0xFF496CBA)
    BubbleOther = Color(0xFF2E2E34)

    Stroke = Color(0x24FFFFFF)
    StrokeStrong = Color(0x3DFFFFFF)
    // Glow reuses Primary's RGB at alpha 0x33, so the two must be edited together to keep the glow
    // matching the accent.
    Glow = Color(0x336B8CFF)
    Scrim = Color(0x99000000)
    WarningContainer = Color(0xFF4A3219)
    SuccessContainer = Color(0xFF1F3A2A)

    Gray100 = Color(0xFF353538)
    Gray500 = Color(0xFF6A6A70)
    Blue400 = Color(0xFF6B8CFF)
}

/**
 * Restores the light palette with a literal for every color, including SurfaceVariant, which here
 * equals BG rather than following Card.
 */
fun applyLightTheme() {
    BG = Color(0xFFF2F2F7)
    Surface = Color(0xFFFFFFFF)
    Card = Color(0xFFFFFFFF)
    NavBarBg = Color(0xFF252529)
    ElevatedSurface = Color(0xFFFFFFFF)
    Divider = Color(0xFFD1D1D6)
    InputBg = Color(0xFFE8E8ED)
    HeaderStart = Color(0xFFFFFFFF)
    HeaderEnd = Color(0xFFEFF5FF)

    TextPrimary = Color(0xFF1C1C1E)
    TextSecondary = Color(0xFF6E6E72)
    TextTertiary = Color(0xFFA0A0A4)

    Primary = Color(0xFF4A7FDC)
    PrimaryContainer = Color(0xFFD6E4FF)
    OnPrimary = Color(0xFFFFFFFF)

    AccentGreen = Color(0xFF34C759)
    AccentOrange = Color(0xFFFF9500)
    AccentBlue = Color(0xFF007AFF)
    AccentPurple = Color(0xFFAF52DE)
    ErrorRed = Color(0xFFFF3B30)

    SurfaceVariant = Color(0xFFF2F2F7)

    BubbleMine = Color(0xFFDDEBFF)
    BubbleMineEnd = Color(0xFFBFD8FF)
    BubbleOther = Color(0xFFFFFFFF)

    // The starting Stroke values use black, while these light strokes share one tinted RGB at
    // alpha 0x1A and 0x33.
    Stroke = Color(0x1A17345C)
    StrokeStrong = Color(0x3317345C)
    // Primary's RGB at alpha 0x26, which is 38 of 255, about 15 percent.
    Glow = Color(0x264A7FDC)
    Scrim = Color(0x66000000)
    WarningContainer = Color(0xFFFFF1D6)
    SuccessContainer = Color(0xFFE3F8EA)

    Gray100 = Color(0xFFF2F2F7)
    Gray500 = Color(0xFFA0A0A4)
    Blue400 = Color(0xFF4A7FDC)
}

/**
 * Several roles in this palette share one value: AccentOrange equals Primary, Blue400 equals
 * AccentBlue and Gray500 equals TextTertiary. Changing one member of a pair needs the other
 * changed too if they are to stay matched.
 */
fun applyRhodesDayTheme() {
    BG = Color(0xFFE7E9E8)
    Surface = Color(0xFFF4F5F2)
    Card = Color(0xFFFFFFFF)
    NavBarBg = Color(0xFF232827)
    ElevatedSurface = Color(0xFFF9FAF7)
    Divider = Color(0xFFB8BDBB)
    InputBg = Color(0xFFE1E4E1)
    HeaderStart = Color(0xFFF9FAF7)
    HeaderEnd = Color(0xFFDCE1DD)

    TextPrimary = Color(0xFF1B2020)
    TextSecondary = Color(0xFF5D6664)
    TextTertiary = Color(0xFF818987)

    Primary = Color(0xFFD96700)
    PrimaryContainer = Color(0xFFFFE2C2)
    // Color.White has the same value as the 0xFFFFFFFF literal that the dark and light palettes
    // assign to OnPrimary.
    OnPrimary = Color.White

    AccentGreen = Color(0xFF3E8064)
    AccentOrange = Color(0xFFD96700)
    AccentBlue = Color(0xFF1685B7)
    AccentPurple = Color(0xFF7155A5)
    ErrorRed = Color(0xFFC83832)

    SurfaceVariant = Color(0xFFE8EBE8)

    BubbleMine = Color(0xFFFFE0BD)
    BubbleMineEnd = Color(0xFFF2BD78)
    BubbleOther = Color(0xFFF9FAF7)

    Stroke = Color(0x261B2020)
    StrokeStrong = Color(0x4D1B2020)
    Glow = Color(0x26D96700)
    Scrim = Color(0x80000000)

    WarningContainer = Color(0xFFFFE4BF)
    SuccessContainer = Color(0xFFDCEEE4)

    Gray100 = Color(0xFFE8EBE8)
    Gray500 = Color(0xFF818987)
    Blue400 = Color(0xFF1685B7)
}

/**
 * This is the only palette whose OnPrimary is not 0xFFFFFFFF. AccentOrange again equals Primary.
 * Card, SurfaceVariant and BubbleOther share one value, and so do HeaderStart, InputBg and
 * Gray100.
 */
fun applyRhodesNightTheme() {
    BG = Color(0xFF15171C)
    Surface = Color(0xFF20242B)
    Card = Color(0xFF2A3039)
    NavBarBg = Color(0xFF15171C)
    ElevatedSurface = Color(0xFF252B33)
    Divider = Color(0xFF3B424C)
    InputBg = Color(0xFF292F38)
    HeaderStart = Color(0xFF292F38)
    HeaderEnd = Color(0xFF15171C)

    TextPrimary = Color(0xFFE9ECE8)
    TextSecondary = Color(0xFFACB3B6)
    TextTertiary = Color(0xFF7B858B)

    Primary = Color(0xFFFF7800)
    PrimaryContainer = Color(0xFF55300F)
    OnPrimary = Color(0xFF171A1E)

    AccentGreen = Color(0xFF65B991)
    AccentOrange = Color(0xFFFF7800)
    AccentBlue = Color(0xFF48B7EC)
    AccentPurple = Color(0xFFAD91E0)
    ErrorRed = Color(0xFFFF625C)

    SurfaceVariant = Color(0xFF2A3039)

    BubbleMine = Color(0xFF64350E)
    BubbleMineEnd = Color(0xFF9A500C)
    BubbleOther = Color(0xFF2A3039)

    Stroke = Color(0x2EFFFFFF)
    StrokeStrong = Color(0x4AFFFFFF)
    Glow = Color(0x24FF7800)
    // 0xAA000000 is beyond Int range, so the literal is a Long. toInt keeps the same 32 bits, and
    // the Color(Int) overload reads them as ARGB, which gives the same color as passing the Long
    // directly.
    Scrim = Color(0xAA000000.toInt())
    WarningContainer = Color(0xFF513314)
    SuccessContainer = Color(0xFF1F4235)

    Gray100 = Color(0xFF292F38)
    Gray500 = Color(0xFF7B858B)
    Blue400 = Color(0xFF48B7EC)
}
