// Stand-in for Compose for Android's Bitmap.asImageBitmap() (not served here): copies the Android Bitmap's
// pixels into a Compose ImageBitmap.
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import java.awt.image.BufferedImage

fun Bitmap.asImageBitmap(): ImageBitmap {
    val px = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
    return BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, width, height, px, 0, width) }.toComposeImageBitmap()
}
