package cn.telnonor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import androidx.lifecycle.ViewModelProvider
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.Phase
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start class: runs MainActivity under Robolectric (the host's part only) against the server that
 * -Dtelnonor.server names, saves the first screen as target/screens/first-screen.png and prints its texts.
 * Run by the README's start command (mvn test -Dtest=StartApp), not by the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val store = ViewModelProvider(rule.activity)[AppStore::class.java]
        rule.waitUntil(20_000) { store.phase != Phase.LOADING }
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Dialogs are windows of their own: each root view is drawn, the activity's first, dialogs centred.
        val global = WindowManagerGlobal.getInstance()
        @Suppress("UNCHECKED_CAST")
        val roots = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        rule.runOnUiThread {
            val canvas = Canvas(bitmap)
            for (root in listOf(view) + roots.filter { it !== view }) {
                canvas.save()
                canvas.translate((view.width - root.width) / 2f, (view.height - root.height) / 2f)
                root.draw(canvas)
                canvas.restore()
            }
        }
        val png = File("target/screens/first-screen.png").apply { parentFile?.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${png.absolutePath}; texts on the screen:")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { texts(it) }.forEach { println("  $it") }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}
