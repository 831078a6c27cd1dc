/*
 * Draws a circular avatar whose source is picked from avatarUri: a bundled drawable when the
 * string is an integer from 1 to 147, a Coil-loaded image for any other non-blank, non-numeric
 * string, and otherwise a primary-coloured circle showing the emoji or the name's first letter.
 * Every branch clips the caller's modifier to a circle.
 */
package com.obbevia.privatechat.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.obbevia.privatechat.ui.theme.Primary as primary

@Composable
fun OperatorAvatarImage(
    avatarUri: String,
    name: String,
    modifier: Modifier = Modifier.fillMaxSize(),
    emoji: String = ""
) {
    // "42" takes the drawable branch, while "0", "200" or "-3" parse but fall outside the range;
    // being numeric, they also skip the Coil branch and reach the letter fallback.
    val avatarId = avatarUri.toIntOrNull()
    if (avatarId != null && avatarId in 1..147) {
        val context = LocalContext.current
        // The lookup is keyed on context and id, so it reruns only when one of them changes, not
        // on every recomposition; a missing avatar_N drawable yields 0.
        val drawableResId = remember(context, avatarId) {
            context.resources.getIdentifier("avatar_$avatarId", "drawable", context.packageName)
        }
        if (drawableResId != 0) {
            Image(
                painter = painterResource(id = drawableResId),
                contentDescription = null,
                modifier = modifier.clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            // Missing drawable: fall back to the emoji or the first letter of the name
            Box(modifier = modifier.clip(CircleShape).background(primary), contentAlignment = Alignment.Center) {
                // A blank emoji falls back to name.take(1), so an empty name leaves an empty
                // coloured circle.
                Text(text = emoji.ifBlank { name.take(1) }, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    } else if (avatarUri.isNotBlank() && avatarUri.toIntOrNull() == null) {
        // The string goes to Coil as-is, for example a URL or content URI.
        AsyncImage(
            model = avatarUri,
            contentDescription = null,
            modifier = modifier.clip(CircleShape),
            contentScale = ContentScale.Crop
        )
    } else {
        // Reached for a blank avatarUri or an out-of-range number.
        Box(modifier = modifier.clip(CircleShape).background(primary), contentAlignment = Alignment.Center) {
            Text(text = emoji.ifBlank { name.take(1) }, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
