package app.relay

import java.util.concurrent.ThreadFactory

/** Daemon threads for the controller's executor, so key-store work never keeps the process alive. */
class RelayThreadFactory(private val kind: Int) : ThreadFactory {
    override fun newThread(runnable: Runnable) = Thread(runnable, "Relay worker $kind").apply { isDaemon = true }
}
