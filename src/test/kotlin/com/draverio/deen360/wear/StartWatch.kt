package com.draverio.deen360.wear

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import com.draverio.smartazan.AppSettings
import com.draverio.smartazan.WearSync
import java.io.File
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandIn

/**
 * Starts the watch app in its host: the phone pushes its week (times from the stand-in server) over
 * the Data Layer, MainActivity is launched and its main page is drawn to target/screens/watch.png
 * (under -DbuildDir when given).
 */
@RunWith(RobolectricTestRunner::class)
class StartWatch {
    @Test
    fun start() {
        StandIn.start()
        val app = RuntimeEnvironment.getApplication()
        AppSettings.save(app, AppSettings(address = System.getProperty("start.place", "London"),
            latitude = System.getProperty("start.lat", "51.5072").toDouble(),
            longitude = System.getProperty("start.lng", "-0.1276").toDouble()))
        runBlocking { WearSync.pushNow(app) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val scene = ImageComposeScene(450, 450, Density(2f)) { activity.content!!() }
        try {
            scene.render(0)
            Thread.sleep(500)
            val image = scene.render(1_000_000_000)
            val out = File(System.getProperty("buildDir") ?: "target", "screens/watch.png").apply { parentFile.mkdirs() }
            out.writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
            println("watch page: ${out.absolutePath}")
        } finally {
            scene.close()
        }
    }
}
