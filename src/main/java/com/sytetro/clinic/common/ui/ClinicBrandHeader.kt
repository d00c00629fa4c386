/*
 * Builds the clinic's brand visuals in Compose. ClinicAnimatedLogo stacks a lit logo image over an
 * unlit one and drives the top image's alpha from an endless keyframe animation, so the logo seems
 * to flicker on, hold, flicker again and fade out every 4.2 seconds. ClinicBrandHeader lays out a
 * centered column of an elevated rounded card, the title and a specialty line with a pulse icon.
 * When a value is given, it adds a pill that BrandHeaderBadge fills with that number.
 */
package com.sytetro.clinic.common.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.sytetro.clinic.common.R

@Composable
fun ClinicAnimatedLogo(modifier: Modifier = Modifier) {
    // Neon/Flicker Animation
    val infiniteTransition = rememberInfiniteTransition(label = "NeonTransition")

    // The keyframes below decide the curve; alpha follows the listed points and interpolates
    // between them with the default linear easing.
    val alpha by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                // One cycle lasts 4200 ms. The frames at 0 and 4200 are both 0, so Restart jumps
                // back to the same value with no visible snap.
                durationMillis = 4200

                // --- Start off ---
                0f at 0

                // --- First flicker burst ---
                0f at 800
                // Points only 70 ms apart make a near-instant jump. Going from 0 at 800 to 1 at
                // 870 rises about 0.014 alpha per ms.
                1f at 870   // fast flash
                0f at 920
                0.8f at 1000
                0.2f at 1050
                1f at 1140
                0.5f at 1200
                1f at 1280  // ON

                // --- Stable ON (longer hold) ---
                1f at 3200

                // --- Second flicker ---
                0.82f at 3320
                // Dips to 0.82, then climbs back to full over 480 ms (3320 to 3800), a softer
                // flicker than the first burst.
                1f at 3800

                // --- Turn OFF slowly ---
                0f at 4200
            },
            repeatMode = RepeatMode.Restart
        ),
        label = "NeonAlpha"
    )

    // The unlit image is drawn first so it sits underneath. Only it carries a content description,
    // so accessibility services announce one image rather than two.
    Box(modifier = modifier) {
        // OFF version (always visible background)
        Image(
            painter = painterResource(R.drawable.clinic_logo_off),
            contentDescription = stringResource(R.string.app_name_clinic),
            modifier = Modifier.fillMaxSize()
        )

        // ON version (flickering on top)
        Image(
            painter = painterResource(R.drawable.clinic_logo),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            alpha = alpha
        )
    }
}

@Composable
fun ClinicBrandHeader(badgeValue: Int? = null, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Fixed 130 dp square with 26 dp corners and an 8 dp shadow; its content lambda is empty.
        Surface(
            modifier = Modifier.size(130.dp),
            shape = RoundedCornerShape(26.dp),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 8.dp
        ) {
        }

        // This adds to the column's 8 dp spacedBy gaps, so the space between the card and the
        // title is 8 + 4 + 8 = 20 dp.
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = stringResource(R.string.clinic_full_title),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
            Icon(painter = painterResource(R.drawable.ic_heart_pulse), contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.tertiary)
            Spacer(modifier = Modifier.width(6.dp))
            Text(text = stringResource(R.string.clinic_specialty), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
        }
        // A null badgeValue leaves the pill out entirely. Zero or negative numbers still render.
        if (badgeValue != null) {
            Surface(modifier = Modifier.padding(top = 2.dp), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                BrandHeaderBadge(badgeValue)
            }
        }
    }
}

/**
 * Shows the number through toString, so -3 appears as "-3". The horizontal padding sets how far
 * the enclosing pill extends around the text.
 */
@Composable
fun BrandHeaderBadge(value: Int) {
    Text(
        text = value.toString(),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp)
    )
}
