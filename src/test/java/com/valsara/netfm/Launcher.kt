package com.valsara.netfm

import android.graphics.Bitmap
import android.graphics.Canvas
import com.valsara.netfm.Host.texts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README), not a test: Robolectric is the Android that runs the app. It
 * launches the launcher screen, lets the catalogue load, prints the screen's visible text and
 * writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val activity = Host.launch().get()
        val regions = Host.app.directory.regions.size
        // Waits a little for the catalogue stand-in's regions, and then shows what there is.
        runCatching { Host.await { Host.app.directory.regions.size > regions } }
        val root = activity.window.decorView
        root.texts().filter { it.isNotBlank() }.forEach(::println)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png")
    }
}
