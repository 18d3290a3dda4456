package app.relay

import org.json.JSONObject

class ResultHandler(
    val model: RelayController,
    val pendingCode: String?,
    val continuation: ResultCallback,
    val owner: PublicKeyHolder,
    val requestedAt: Long,
    val tag: String?
) : (Result<JSONObject>) -> Unit {
    override fun invoke(t: Result<JSONObject>) {
        // On failure only handleUnlockError runs; the continuation is not called.
        val error = t.exceptionOrNull()
        if (error == null) {
            val ok = t.getOrNull()
            // True only when a non-blank pending code was sent and the reply kind is "register".
            model.linkCodeUsed = !pendingCode.isNullOrBlank() && ok!!.optString("kind") == "register"
            continuation.invoke(owner, ok, requestedAt, tag)
        } else {
            model.handleUnlockError(error)
        }
    }
}
