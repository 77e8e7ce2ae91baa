package ixlavik.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadXmlImageVector
import java.io.InputStream
import org.jetbrains.skia.Image
import org.xml.sax.InputSource

/**
 * Material's icon, with the content description optional.
 */
@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
) {
    androidx.compose.material.Icon(imageVector, contentDescription, modifier, tint)
}

/** The PNG image at [resourcePath] on the classpath, loaded once per path. */
@Composable
fun bitmapResourcePainter(resourcePath: String): Painter = remember(resourcePath) {
    // The stream is read whole and closed. A missing resource throws from openResource.
    BitmapPainter(Image.makeFromEncoded(openResource(resourcePath).use { it.readBytes() }).toComposeImageBitmap())
}

/** The Android vector drawable (XML) at [resourcePath] on the classpath, loaded once per path. */
@Composable
fun xmlResourceImageVector(resourcePath: String): ImageVector {
    val density = LocalDensity.current
    // Density is a key because the vector is loaded for a density, so a UI scale change reloads
    // it.
    return remember(resourcePath, density) {
        // Deprecated in favour of the Compose resources library, which the program does not use
        @Suppress("DEPRECATION")
        openResource(resourcePath).use { loadXmlImageVector(InputSource(it), density) }
    }
}

/**
 * Class loader paths have no leading slash. A missing resource throws IllegalStateException naming
 * the path.
 */
private fun openResource(resourcePath: String): InputStream =
    IxlavikTheme::class.java.classLoader.getResourceAsStream(resourcePath) ?: error("Missing resource $resourcePath")

/** The vector at [resourcePath] tinted with [color], at the theme's size unless [modifier] sets one. */
@Composable
fun ItemStateIconImpl(resourcePath: String, contentDescription: String, color: Color, modifier: Modifier) {
    // The theme's size comes after the caller's modifier, so a size set there wins.
    Icon(xmlResourceImageVector(resourcePath), contentDescription, modifier.size(IxlavikTheme.sizes.itemStateIcon), color)
}
