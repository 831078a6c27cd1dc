/*
 * Draws a touch-to-start wake screen over a grid and a projected 3D crystal. Before a touch it
 * shows a breathing fingerprint and dim rings. Once the started flag turns true, through
 * startupTouchGesture or the accessibility click, one Animatable runs from 0 to 1 and every layer
 * maps its own window of that value to 0..1. crystalCluster builds the geometry once, rotated
 * poses it each frame, and a point cloud sampled from the faces flies in from an orbit. onFinished
 * is called independently by the end of the animation, by back, by ON_STOP and by the skip button.
 */
package com.obbevia.privatechat.ui.startup

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.graphicsLayer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Wake sequence for the terminal.
 * The fingerprint, terminal grid, crystal cluster and module checklist are all
 * driven by one shared three-second progress clock. Back presses and leaving the
 * app (ON_STOP) finish the sequence.
 */

// Thirteen four-sided crystal spikes arranged on a golden-angle spiral.
private fun crystalCluster(): List<CrystalFace> = buildList {
    // Each face takes palette[(index + side) % 4], so neighbouring sides and neighbouring spikes
    // start at different colours.
    val palette = listOf(Color(0xFF84281E), Color(0xFFE34C22), Color(0xFFFFB77D), Color(0xFFAC3520))
    for (index in 0 until 13) {
        val angle = index * 2.399963f
        // Evaluates as (index % 5) * 0.4 - 0.82, cycling through -0.82, -0.42, -0.02, 0.38 and
        // 0.78.
        val dz = index % 5 * 0.4f - 0.82f
        // The axis is not normalised, so its length is sqrt(1 + dz²) and spikes with a larger |dz|
        // reach further.
        val axis = CrystalPoint(cos(angle), sin(angle), dz)
        // Gives lengths of 0.68, 0.80, 0.92 and 1.04, repeating every four spikes.
        val length = index % 4 * 0.12f + 0.68f
        val tip = axis * length
        val base = axis * 0.12f
        val across = CrystalPoint(-sin(angle), cos(angle), 0f)
        // The dot product of depth with across is zero, so the two directions span a cross-section
        // perpendicular to across.
        val depth = CrystalPoint(-cos(angle) * dz * 0.5f, -sin(angle) * dz * 0.5f, 1f)
        // Half-widths cycle through 0.13, 0.155 and 0.18.
        val width = index % 3 * 0.025f + 0.13f
        // Corners go around the spike in order (+across, +depth, -across, -depth), so consecutive
        // pairs are edges of its base.
        val corners = listOf(base + across * width, base + depth * width, base + across * -width, base + depth * -width)
        for (side in 0 until 4) {
            // The (side + 1) % 4 wrap joins the last corner to the first, giving 13 × 4 = 52
            // triangles that each run from the shared tip to one base edge.
            add(CrystalFace(tip, corners[side], corners[(side + 1) % 4], palette[(index + side) % palette.size]))
        }
    }
}

/** Yaw around the vertical axis followed by a fixed tilt (0.96/0.28, whose squares sum to 1, so lengths are kept). */
internal fun rotated(yaw: Float, point: CrystalPoint): CrystalPoint {
    val x = point.x * cos(yaw) + point.z * sin(yaw)
    val z = -point.x * sin(yaw) + point.z * cos(yaw)
    // Example with yaw 0: (0, 0, 1) keeps z = 1 after the yaw and becomes (0, -0.28, 0.96) after
    // the tilt.
    return CrystalPoint(x, point.y * 0.96f - z * 0.28f, point.y * 0.28f + z * 0.96f)
}

/**
 * Runs the wake screen and calls onFinished when it ends or is cut short. While the animation
 * runs, all visuals are drawn from progress.value.
 */
@Composable
fun TerminalStartup(sound: Boolean, onFinished: () -> Unit) {
    // The back handler, the lifecycle observer and the launched effect capture this delegate once,
    // so they still reach the newest onFinished after recomposition.
    val finished by rememberUpdatedState(onFinished)
    val progress = remember { Animatable(0f) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val orange = Color(0xFFFF923E)
    // These are kept as MutableState objects because startupTouchGesture receives the objects
    // themselves, while the composable reads them through delegates.
    val startedState = remember { mutableStateOf(false) }
    val pressedState = remember { mutableStateOf(false) }
    var started by startedState
    val pressed by pressedState
    val fingerprint = rememberVectorPainter(Icons.Outlined.Fingerprint)
    // Breath swings between 0.35 and 0.8 over 1500 ms each way. It is used only in the idle
    // fingerprint alpha, 0.55 + 0.4 × breath, which gives 0.69 to 0.87.
    val breath by rememberInfiniteTransition(label = "fingerprint-breath").animateFloat(
        0.35f, 0.8f, infiniteRepeatable(tween(1500), RepeatMode.Reverse), label = "breath"
    )
    val faces = remember { crystalCluster() }
    // Points spread over the crystal faces that the scattered particles settle onto.
    val particles = remember(faces) {
        // The index runs modulo the 52 faces, so faces 0 to 25 receive 13 points and the rest
        // receive 12.
        List(650) { index ->
            val face = faces[index % faces.size]
            // The numerator runs from 1 to 997, so the value stays within (0, 1). Taking the
            // square root spreads the points evenly over the triangle instead of bunching them at
            // vertex a. Index 0 gives a ≈ 0.032 and b = 0, a point right next to face.a.
            val a = sqrt(((index * 37) % 997 + 1) / 998f)
            val b = ((index * 71) % 991) / 991f
            // The weights (1 - a), a(1 - b) and ab always sum to 1, so each point lies inside its
            // triangle.
            face.a * (1f - a) + face.b * ((1f - b) * a) + face.c * (a * b)
        }
    }
    val value by remember { derivedStateOf { progress.value } }

    // Back finishes the screen at once, even before the first touch.
    BackHandler { finished() }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) finished()
        }
        lifecycle.addObserver(observer)
        // The observer is removed when the screen leaves composition or when the lifecycle owner
        // changes and the effect restarts.
        onDispose { lifecycle.removeObserver(observer) }
    }

    LaunchedEffect(started) {
        // The effect is keyed on started, so it does nothing until the first touch sets the flag.
        if (!started) return@LaunchedEffect
        progress.animateTo(1f, tween(3000, easing = LinearEasing))
        // Progress has already reached 1, where the screen's alpha is 0. This pause holds the
        // faded frame before finishing.
        delay(250)
        finished()
    }
    DisposableEffect(sound, started) {
        // ToneGenerator's constructor throws a RuntimeException when it cannot be created, so a
        // failure just means no sound. The 100 ms tone plays only when sound is on and started is
        // true, and the generator is released when either key changes.
        val tone = if (sound && started) runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 16).also { it.startTone(25, 100) } }.getOrNull() else null
        onDispose { tone?.release() }
    }

    Box(
        Modifier.fillMaxSize().graphicsLayer { alpha = 1f - ((progress.value - 0.96f) / 0.04f).coerceIn(0f, 1f) }.background(Color(0xFF090F16)).pointerInput(Unit) {
            // Once the sequence runs, touches are consumed but ignored.
            awaitEachGesture { startupTouchGesture(startedState, pressedState) }
        }
    ) {
        Canvas(
            Modifier.fillMaxSize().semantics(mergeDescendants = false) {
                if (!started) {
                    role = Role.Button
                    contentDescription = "指纹感应区"
                    onClick(label = "唤醒终端") { started = true; true }
                }
            }
        ) {
            val p = progress.value
            val touch = startupTouchRegion(size.width, size.height)
            val center = Offset(touch.centerX, touch.centerY)
            // For example, on a 1080 × 2400 canvas this is min(378, 480) = 378 px.
            val radius = min(size.width * 0.35f, size.height * 0.20f)
            val uproot = ((p - 0.15f) / 0.43f).coerceIn(0f, 1f)
            // Smoothstep of the 0.15 to 0.58 window. At p = 0.365, uproot = 0.5 and start = 0.5,
            // but at the ends the motion eases in and out.
            val start = uproot * uproot * (3f - 2f * uproot)
            // The faces fade in over p 0.40 to 0.62. The presentation window, 0.48 to 0.80, only
            // brightens the halo.
            val voxel = ((p - 0.40f) / 0.22f).coerceIn(0f, 1f)
            val presentation = ((p - 0.48f) / 0.32f).coerceIn(0f, 1f)
            // Yaw sweeps from -0.40 to 0.32 rad across the sequence.
            val yaw = 0.72f * p - 0.40f
            fun rotate(point: CrystalPoint): CrystalPoint = rotated(yaw, point)
            // Perspective projection onto the canvas around the touch center.
            fun project(point: CrystalPoint): Offset {
                val r = rotate(point)
                // The factor 3.8 / (3.8 - z) is 1 at z = 0, about 1.36 at z = 1 and about 0.79 at
                // z = -1, so nearer points spread wider.
                return center + Offset(r.x, r.y) * (radius * 0.79f * (3.8f / (3.8f - r.z)))
            }

            drawRect(Brush.radialGradient(listOf(Color(0xFF263343), Color(0xFF090F16)), center, size.height * 0.7f))
            drawCircle(Brush.radialGradient(listOf(orange.copy(alpha = 0.06f + presentation * 0.12f), Color.Transparent), center, radius * 1.6f), radius * 1.6f, center)
            // The scan line crosses the screen 1.5 times over the sequence and wraps to the top at
            // p = 2/3.
            val scan = size.height * ((p * 1.5f) % 1f)
            val step = 32.dp.toPx()
            repeat((size.height / step).toInt() + 1) {
                val y = it * step
                // A horizontal line brightens linearly when it is within three grid steps of the
                // scan line.
                val energy = (1f - abs(y - scan) / (step * 3f)).coerceIn(0f, 1f)
                drawLine(Color(0xFF9BAEBF).copy(alpha = 0.018f + energy * 0.055f), Offset(0f, y), Offset(size.width, y), 0f)
            }
            repeat((size.width / step).toInt() + 1) { drawLine(Color.White.copy(alpha = 0.025f), Offset(it * step, 0f), Offset(it * step, size.height), 0f) }

            // Before the start the rings stay at a dim 0.13. After it they begin at 0.20 and reach
            // full strength at p ≈ 0.144.
            val ignition = if (started) (0.20f + p / 0.18f).coerceIn(0f, 1f) else 0.13f
            repeat(3) { layer ->
                val ringRadius = radius * (1.02f + layer * 0.14f)
                val direction = if (layer % 2 == 0) 1f else -1f
                // Each ring has three arcs spaced 120° apart, each ignition × 72° long. The arcs
                // turn 65° over the whole sequence, alternating direction by layer.
                repeat(3) { arc ->
                    drawArc(orange.copy(alpha = (0.18f + layer * 0.08f) * ignition), direction * p * 65f + arc * 120f, ignition * 72f, false, center - Offset(ringRadius, ringRadius), Size(ringRadius * 2f, ringRadius * 2f), style = Stroke(if (layer == 1) 2.dp.toPx() else 1.dp.toPx()))
                }
            }
            repeat(72) { index ->
                val angle = index * PI.toFloat() / 36f
                val dir = Offset(cos(angle), sin(angle))
                // The 72 ticks sit 5° apart and light in order. At p = 0.5, ticks 0 to 35 are
                // orange, and every sixth tick is drawn longer.
                val active = index / 72f < p
                drawLine(if (active) orange.copy(alpha = 0.75f) else Color(0xFF425362), center + dir * radius * 1.40f, center + dir * radius * (if (index % 6 == 0) 1.49f else 1.44f), 1.dp.toPx())
            }

            if (started && p > 0.12f) {
                // Paths drawn later cover earlier ones, so the order that FaceDepthComparator
                // gives for the current yaw decides which faces show in front.
                faces.sortedWith(FaceDepthComparator(yaw)).forEachIndexed { index, face ->
                    val a = project(face.a); val b = project(face.b); val c = project(face.c)
                    val path = Path().apply { moveTo(a.x, a.y); lineTo(b.x, b.y); lineTo(c.x, c.y); close() }
                    // Brightness comes from the rotated depth of vertex a: z = 0 gives 0.5, and
                    // the result is clamped so no face drops below 0.25.
                    val light = ((rotate(face.a).z + 1.4f) / 2.8f).coerceIn(0.25f, 1f)
                    val shade = Color(face.color.red * light, face.color.green * light, face.color.blue * light)
                    drawPath(path, Brush.linearGradient(listOf(face.color, shade), a, c), alpha = voxel)
                    // The pulse peaks at p = 0.54 + (index % 13) × 0.016 and lasts 0.08 on each
                    // side. The index is the face's place in the sorted order, so the peak for
                    // index 12 is at p = 0.732.
                    val cascade = (1f - abs(p - (0.54f + (index % 13) * 0.016f)) / 0.08f).coerceIn(0f, 1f)
                    drawPath(path, orange.copy(alpha = voxel * (0.12f + cascade * 0.65f)), style = Stroke(density * (0.5f + cascade)))
                    if (cascade > 0) drawLine(Color(0xFFFFE6BF).copy(alpha = cascade * voxel), a, b, 1.dp.toPx())
                }
                particles.forEachIndexed { index, source ->
                    val orbit = index * 2.399963f
                    // The orbit reuses the golden-angle spread and turns 2 rad over the sequence.
                    // Its radii range from 1.3 to 2.08 times radius on x and from 1.3 to 2.02 on
                    // y.
                    val split = Offset(cos(orbit + p * 2f) * (1.3f + (index % 7) * 0.13f), sin(orbit + p * 2f) * (1.3f + (index % 9) * 0.09f))
                    // At start = 0 a particle sits on its orbit, and at start = 1 it sits on its
                    // projected crystal point.
                    val position = project(source) * start + (center + split * radius) * (1f - start)
                    // As the faces appear, the particles dim to 12% of their base alpha.
                    val alpha = (0.25f + (index % 5) * 0.13f) * (1f - voxel * 0.88f)
                    drawCircle(if (index % 4 == 0) Color(0xFFFFE5BF).copy(alpha = alpha) else orange.copy(alpha = alpha), density * if (index % 11 == 0) 1.5f else 0.75f, position)
                }
            }

            // After the start, the fingerprint fades out linearly over p 0 to 0.17.
            val bioAlpha = if (!started) 1f else (1f - p / 0.17f).coerceIn(0f, 1f)
            if (bioAlpha > 0f) {
                val bioSize = radius * 0.61f
                if (pressed) {
                    drawCircle(Brush.radialGradient(listOf(orange.copy(alpha = 0.22f), Color.Transparent), center, touch.radius), touch.radius, center)
                    drawCircle(orange.copy(alpha = 0.65f), touch.radius * 0.9f, center, style = Stroke(1.dp.toPx()))
                }
                translate(center.x - bioSize, center.y - bioSize) {
                    with(fingerprint) {
                        // The else branch takes the whole sum, so the idle alpha is bioAlpha ×
                        // (0.55 + 0.4 × breath).
                        draw(Size(bioSize * 2f, bioSize * 2f), alpha = bioAlpha * if (pressed) 1f else 0.55f + 0.4f * breath, colorFilter = ColorFilter.tint(orange))
                    }
                }
                if (started) {
                    // The clip edge rises from the bottom of the icon at p = 0 to its top at p =
                    // 0.17. At p = 0.085 the lower half is drawn in the pale tint.
                    val scanY = center.y + bioSize * (1f - 2f * (p / 0.17f))
                    clipRect(center.x - bioSize, scanY, center.x + bioSize, center.y + bioSize) {
                        translate(center.x - bioSize, center.y - bioSize) {
                            with(fingerprint) { draw(Size(bioSize * 2f, bioSize * 2f), alpha = bioAlpha, colorFilter = ColorFilter.tint(Color(0xFFFFE6B2))) }
                        }
                    }
                }
                if (started) {
                    // The sweep line travels 1.5 icon half-sizes below the centre to 1.5 above it,
                    // so it runs ahead of the tint reveal.
                    val lineY = center.y + bioSize * (1.5f - 3.0f * (p / 0.17f))
                    drawLine(Color(0xFFFFE6B2).copy(alpha = bioAlpha), Offset(center.x - bioSize * 1.2f, lineY), Offset(center.x + bioSize * 1.2f, lineY), 2.dp.toPx())
                    // This ring grows to 1.86 × radius by p = 0.17 and is gone once bioAlpha
                    // reaches 0.
                    drawCircle(orange.copy(alpha = bioAlpha * 0.6f), radius * (0.5f + 8f * p), center, style = Stroke(2.dp.toPx()))
                }
            }
            if (started) {
                repeat(22) { index ->
                    val angle = index * 2.4f + p * 0.7f
                    val position = center + Offset(cos(angle), sin(angle)) * radius * (1.02f + (index % 4) * 0.08f)
                    // Squaring the sine keeps each spark's alpha between 0.2 and 0.45, with the
                    // sparks pulsing out of phase by index.
                    drawCircle(orange.copy(alpha = 0.2f + 0.25f * sin(index + p * 6f).let { it * it }), density, position)
                }
            }
        }

        Column(Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("RHODES / PERSONAL TERMINAL", color = orange.copy(alpha = 0.8f), fontSize = 10.sp, letterSpacing = 2.sp)
            Spacer(Modifier.height(14.dp))
            Text("罗德岛通讯端", color = Color(0xFFECECE6), fontSize = 28.sp)
        }

        Column(Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(horizontal = 34.dp, vertical = 42.dp).fillMaxWidth()) {
            Text(if (started) "TERMINAL WAKE SEQUENCE" else "AWAITING YOUR TOUCH", color = Color(0xFF7F96A4), fontSize = 9.sp, letterSpacing = 2.sp)
            Spacer(Modifier.height(18.dp))
            listOf("核心唤醒", "界面同步", "终端就绪").forEachIndexed { index, label ->
                val done = started && value > 0.20f + index * 0.25f
                Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), Arrangement.SpaceBetween, Alignment.Top) {
                    Text("0${index + 1}   $label", color = if (done) Color(0xFFDCDBD1) else Color(0xFF637481), fontSize = 12.sp)
                    Text(if (done) "●  READY" else "·  STANDBY", color = if (done) orange else Color(0xFF536572), fontSize = 9.sp, letterSpacing = 1.sp)
                }
            }
            Spacer(Modifier.height(17.dp))
            Canvas(Modifier.fillMaxWidth().height(20.dp)) {
                val value = progress.value
                val count = 36
                val gap = 3.dp.toPx()
                val cell = (size.width - gap * (count - 1)) / count
                val y = size.height / 2f
                repeat(count) { index ->
                    val active = (value * count - index).coerceIn(0f, 1f)
                    val x = index * (cell + gap)
                    drawRect(Color(0xFF293844), Offset(x, y - 2.dp.toPx()), Size(cell, 4.dp.toPx()))
                    if (active > 0f) {
                        drawRect(orange.copy(alpha = 0.12f * active), Offset(x - density, y - 5.dp.toPx()), Size(cell + density * 2f, 10.dp.toPx()))
                        drawRect(orange.copy(alpha = active), Offset(x, y - 2.dp.toPx()), Size(cell, 4.dp.toPx()))
                        drawLine(Color(0xFFFFD6AA).copy(alpha = active * 0.75f), Offset(x, y - density), Offset(x + cell, y - density), density)
                    }
                }
                if (started) {
                    // The glowing head follows the plain fraction of the width, without adjusting
                    // for the gaps between cells.
                    val head = size.width * value
                    drawCircle(Brush.radialGradient(listOf(orange.copy(alpha = 0.7f), Color.Transparent), Offset(head, y), 13.dp.toPx()), 13.dp.toPx(), Offset(head, y))
                    drawCircle(Color(0xFFFFF2D5), 2.dp.toPx(), Offset(head, y))
                }
            }
            Spacer(Modifier.height(18.dp))
            Text(when {
                !started -> if (pressed) "松开，唤醒终端" else "轻触指纹，唤醒终端"
                // After 0.83 the welcome line shows. Before that the percentage is truncated, so
                // 0.427 shows as 42%.
                value > 0.83f -> "欢迎回来，博士"
                else -> "终端唤醒中　${(value * 100).toInt()}%"
            }, color = Color(0xFFE9ECE8), fontSize = 22.sp)
            Text(if (value > 0.83f) "RHODES ISLAND / CONNECTION ESTABLISHED" else "RHODES ISLAND / PERSONAL TERMINAL", color = Color(0xFF70838F), fontSize = 8.sp, letterSpacing = 1.sp, modifier = Modifier.padding(top = 10.dp))
        }
        // Skip calls onFinished without stopping the running animation.
        TextButton({ finished() }, Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(10.dp)) { Text("跳过", color = Color(0xFFD8E9F2)) }
    }
}
