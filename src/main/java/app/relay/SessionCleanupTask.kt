package app.relay

import app.nortera.relay.RelayUtil

/**
 * Ends a session: closes the resource and closables, evicts pooled entries, then optionally logs
 * out.
 */
class SessionCleanupTask(
    val resource: s0.c_2?,
    val closables: ArrayList<c0.d>,
    val client: RelayClient,
    val sendLogout: Boolean,
    val token: String?,
    val url: c0.q_2?,
) : Runnable {
    override fun run() {
        resource?.a()
        closables.forEach { (it as g0.o_2).d() }

        val r = client.httpClient.E.a as g0.r_2
        val iterator = r.d_2.iterator()
        while (iterator.hasNext()) {
            val p = iterator.next() as g0.p_2
            // Entries with a non-empty q stay. Others are removed and flagged under their own
            // lock.
            val socket = synchronized(p) {
                if (p.q.isNotEmpty()) null else {
                    iterator.remove()
                    p.k = true
                    p.e
                }
            }
            // The socket is closed outside the lock.
            socket?.let { d0.g_2.c(it) }
        }
        if (r.d_2.isEmpty()) {
            r.b.a()
        }

        // Logout needs the flag, a token and a url. Its result is not awaited.
        if (sendLogout && token != null && url != null) {
            val builder = c0.x_2()
            val urlBuilder = url.f()
            urlBuilder.c("/api/auth/logout")
            builder.c = urlBuilder.a()
            builder.f = (builder.f as RelayUtil).plusTag(ClosingCallback::class, ClosingCallback.TAG)
            builder.a("Authorization", "Bearer ".plus(token))
            builder.b("POST", RelayUtil.createRequestBody("{}", c0.s_2.a("application/json")))
            g0.o_2(client.httpClient, c0.y_2(builder), false).e(ClosingCallback(1))
        }
    }
}
