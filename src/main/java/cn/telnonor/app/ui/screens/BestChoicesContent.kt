/*
 * Shows the scene's recommended choices as a green-accented alert section under a fixed title,
 * reading bestChoices() from the scene given at construction.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.telnonor.app.data.Choice
import cn.telnonor.app.data.StoryScene
import cn.telnonor.app.data.bestChoices
import cn.telnonor.app.data.tr
import cn.telnonor.app.ui.theme.bbGreen

/**
 * "Best next choices" recommendation block for a scene.
 */
class BestChoicesContent(private val scene: StoryScene) {

    @Composable
    fun Render() {
        val bests: List<Choice> = scene.bestChoices()
        // Each choice label, passed through tr, becomes one line of the body, so an empty list
        // gives an empty body.
        WrongAlertSection(
            title = "下次可以这样做",
            body = bests.joinToString("\n") { it.label.tr },
            background = Color(0xFFE4EFE7),
            accent = bbGreen
        )
    }
}
