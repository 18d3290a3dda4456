package app.relay

/** Completes a device command: an interactive one frees the composer before its result is handed on. */
class CommandResultHandler(
    private val interactive: Boolean,
    private val controller: RelayController,
    private val done: (Result<Any?>) -> Any?,
) : (Result<Any?>) -> Unit {
    constructor(kind: Int, controller: RelayController) : this(true, controller, ResponseCallback(kind, controller))

    override fun invoke(result: Result<Any?>) {
        if (interactive) controller.stateStore.value?.let { controller.stateStore.value = it.copy(sending = false) }
        done(result)
    }
}
