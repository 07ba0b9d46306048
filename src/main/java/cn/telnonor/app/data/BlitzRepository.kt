package cn.telnonor.app.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Blitz data layer: the question bank is a bundled asset and progress lives in
 * local preferences.
 */
class BlitzRepository(context: Context) {
    /**
     * The asset is parsed on construction, so a missing or malformed quiz.json fails the
     * constructor.
     */
    val bank: BlitzBank = bbJson.decodeFromString(
        context.assets.open("quiz.json").bufferedReader().use { it.readText() },
    )

    // Compose observes changes to this state to refresh the best badges / streak card.
    var revision by mutableIntStateOf(0)
        private set

    /**
     * Every changed() call bumps revision, which makes Compose readers recompose.
     */
    val progress: BlitzProgress = BlitzProgress(bank, BlitzPreferences(context)) {
        revision++
    }
}
