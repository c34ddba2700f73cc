package ir.nordetor.biyab

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import ir.nordetor.biyab.Activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command (mvn -B test -Pstart), no test: starts the backend stand-in, points the app at
 * it, launches SplashActivity as the manifest does, follows it wherever it goes by itself and
 * writes a PNG of each screen it reaches under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        println("Backend stand-in at " + TestBackend.stub.baseUrl())
        val dir = File("target/screens").apply { mkdirs() }
        TestBackend.device()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, SplashActivity::class.java)
        var n = 0
        while (intent != null && n < 6) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            // let requests answer and delayed steps run
            repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(50) }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File(dir, "${++n}-${type.simpleName}.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen: " + file.path)
            do intent = shadowOf(app).nextStartedActivity
            while (intent != null && intent.component == null)
        }
    }
}
