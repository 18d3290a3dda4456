package app.relay

import app.nortera.MainActivity

/** Unlocks with the API key loaded from the vault, the typed link code and remember on. */
class UnlockCallback(private val activity: MainActivity) : (Result<String>, String, String) -> Unit {
    override fun invoke(apiKey: Result<String>, relayUrl: String, linkCode: String) {
        apiKey.onSuccess { activity.model.unlock(relayUrl, it, linkCode, true, ChallengeCallback(activity)) }
            .onFailure {
                activity.savedKeyBlocked = true
                activity.model.fail("Could not open your saved API key. Enter it again.")
            }
    }
}
