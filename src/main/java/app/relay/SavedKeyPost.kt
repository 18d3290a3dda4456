package app.relay

/** Brings a saved-key load back to the main thread; a load begun before a lock or failure is dropped. */
class SavedKeyPost(
    private val generation: Long,
    private val owner: RelayController,
    private val result: Result<String>,
    private val relayUrl: String,
    private val linkCode: String,
    private val callback: UnlockCallback,
) : Runnable {
    override fun run() {
        if (generation != owner.epoch) return
        callback(result, relayUrl, linkCode)
    }
}
