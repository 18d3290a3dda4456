package app.relay

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val phone = Phone()

    @After fun close() = phone.close()

    @Test
    fun unlockWithRelay() {
        phone.unlock()
        assertEquals(Screen.AGENTS, phone.activity.screen)
        assertEquals(listOf("studio", "laptop"), phone.state.snapshot.computers.map { it.id })
        assertTrue(phone.relay.requests.contains("POST /api/native/auth/verify"))
    }
}
