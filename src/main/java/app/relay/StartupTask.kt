package app.relay

/**
 * Runs once on the main thread after RelayController is built. The lock screen reads the saved
 * relay and key state directly, so nothing has to be prepared before the first unlock.
 */
class StartupTask(private val controller: RelayController) : Runnable {
    override fun run() = Unit
}
