package cn.telnonor.app.data

/**
 * True when the state holds no content at all.
 */
fun AppState.isBlankContent(): Boolean =
    transactions.isEmpty() && gameProgress.isEmpty() && lessonProgress.isEmpty() &&
        challenges.isEmpty() && customCats.isEmpty()

/**
 * Picks the state to keep on login: the server state (with both sides' custom
 * categories merged) unless the server is blank and the guest has content,
 * in which case the guest state is taken. Empty guest → cloud wins.
 */
fun adoptGuestState(server: AppState, guest: AppState): AppState = when {
    // Any server content wins; a non-blank guest's transactions and progress are then dropped, and
    // only its custom categories survive, losing clashes to the server's.
    !server.isBlankContent() || guest.isBlankContent() -> {
        // Keep the guest's categories alongside the server's.
        val merged = CustomCategories.merged(server.customCats, guest.customCats)
        // The merged list is capped at 20, so guest categories beyond that are lost.
        server.copy(customCats = merged)
    }
    else -> guest
}

/**
 * Union concurrent edits from two devices.
 */
fun mergeStateBeforeSave(local: AppState, server: AppState): AppState = AppState(
    transactions = (local.transactions + server.transactions).distinctBy { it.id },
    gameProgress = (local.gameProgress + server.gameProgress).distinct(),
    lessonProgress = (local.lessonProgress + server.lessonProgress).distinct(),
    challenges = (local.challenges + server.challenges).distinctBy { it.id },
    customCats = CustomCategories.merged(local.customCats, server.customCats),
    extras = if (local.extras.isEmpty()) server.extras else local.extras,
)

/**
 * Localize a built-in name, but leave a user-defined name exactly as the user
 * typed it.
 */
fun categoryLabel(cat: String): String =
    if (cat in CATS_ZH) catZh(cat).tr else cat
