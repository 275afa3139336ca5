package com.draverio.smartazan

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import java.io.File
import java.time.Duration
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandIn

/**
 * Starts the phone app in Robolectric with the stand-in server up and renders its window to
 * target/screens/phone-<page>.png. Not part of the normal test run (its name matches no test
 * pattern); run it with `mvn -B test -Dtest=StartPhone [-Dpage=N] [-Dplace=lat,lon] [-Dtour=true]`.
 */
@RunWith(RobolectricTestRunner::class)
class StartPhone {
    @Test
    fun start() {
        StandIn.start()
        val app = RuntimeEnvironment.getApplication()
        val page = System.getProperty("page", "0").toInt()
        // A first start shows the welcome tour over the page; it is skipped unless asked for.
        if (System.getProperty("tour") != "true") app.getSharedPreferences("tutorial", 0).edit().putBoolean("seen", true).apply()
        System.getProperty("place", "51.5072,-0.1276").takeIf { it.isNotBlank() }?.let { p ->
            val (lat, lon) = p.split(",").map { it.trim().toDouble() }
            AppSettings.save(app, AppSettings.load(app).copy(latitude = lat, longitude = lon))
        }
        val intent = Intent(app, MainActivity::class.java).putExtra("open_page", page)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

        val scene = ImageComposeScene(1080, 2340, Density(2.75f)) { activity.content!!() }
        try {
            var t = 0L
            // Lets the page load its data: the main looper runs posted work, the scene its frames.
            repeat(60) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                scene.render(t)
                t += 50_000_000L
                Thread.sleep(50)
            }
            val png = scene.render(t).encodeToData(EncodedImageFormat.PNG)!!.bytes
            val out = File(System.getProperty("buildDir", "target"), "screens/phone-$page.png")
            out.parentFile.mkdirs()
            out.writeBytes(png)
            println("StartPhone: wrote ${out.absolutePath}")
        } finally {
            scene.close()
        }
    }
}
