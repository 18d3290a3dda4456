package app.relay

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.biometric.FingerprintSensor
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test per job in the guide, each through MainActivity and the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val phone = Phone()
    private val activity get() = phone.activity

    @After fun close() = phone.close()

    @Test
    fun unlockWithRelay() {
        phone.type("Relay HTTPS address", phone.relay.origin)
        phone.type("Relay API key", "too-short")
        phone.click("Unlock")
        assertEquals("Enter your relay API key (at least 32 characters).", phone.state.message)
        phone.unlock()
        assertEquals(Screen.AGENTS, activity.screen)
        assertEquals(listOf("studio", "laptop"), phone.state.snapshot.computers.map { it.id })
        assertTrue(activity.model.hasStoredKey())
        assertTrue("POST /api/native/auth/verify" in phone.relay.requests)
    }

    @Test
    fun unlockWithSavedKeyAndRestoreWithLinkCode() {
        phone.unlock()
        phone.menu(21)
        assertEquals(Screen.LOCK, activity.screen)
        phone.click("Unlock with saved key")
        phone.waitFor("the prompt") { FingerprintSensor.isWaiting(activity) }
        FingerprintSensor.touch(activity)
        phone.waitFor("the saved-key session") { phone.state.status == ConnectionStatus.LIVE }

        // The relay forgets this phone: its key is rejected, and a device-link code restores it.
        phone.relay.phones.clear()
        phone.relay.phones += "another phone"
        phone.menu(21)
        phone.click("Unlock with saved key")
        phone.waitFor("the rejection") { phone.state.keyRejected }
        phone.click("Paste device-link code")
        assertEquals(View.VISIBLE, phone.find<EditText>("Device-link code").visibility)
        phone.type("Device-link code", "not a code")
        phone.click("Unlock with saved key")
        phone.waitFor("the code check") { phone.state.message!!.startsWith("Paste the full device-link code") }
        phone.type("Device-link code", " " + phone.relay.linkCode() + "\n")
        phone.click("Unlock with saved key")
        phone.waitFor("the prompt") { FingerprintSensor.isWaiting(activity) }
        FingerprintSensor.touch(activity)
        phone.waitFor("the restored session") { phone.state.status == ConnectionStatus.LIVE }
        assertEquals(2, phone.relay.phones.size)
    }

    @Test
    fun liveSessionFollowsNetworkAndRelay() {
        phone.unlock()
        val connectivity = activity.getSystemService(android.net.ConnectivityManager::class.java)
        val network = connectivity.activeNetwork!!
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        phone.idle()
        assertEquals(ConnectionStatus.OFFLINE, phone.state.status)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        phone.waitFor("the reconnect") { phone.state.status == ConnectionStatus.LIVE }
        // A relay that no longer knows the session locks the app on the next request.
        phone.relay.tokens.clear()
        phone.waitFor("the live row") { runCatching { phone.find<View>("Refactor checkout flow, Working, a1") }.isSuccess }
        phone.click("Refactor checkout flow, Working, a1")
        phone.waitFor("the lock") { activity.screen == Screen.LOCK }
        assertEquals("Your session expired. Unlock again.", phone.state.message)
    }

    @Test
    fun lockAndChangeKeyLogOut() {
        phone.unlock()
        // Leaving the app locks it at once and keeps the saved key.
        phone.controller.pause().stop()
        phone.idle()
        assertFalse(phone.state.active)
        assertTrue(activity.model.hasStoredKey())
        phone.controller.start().resume()
        phone.idle()
        assertEquals(Screen.LOCK, activity.screen)
        phone.unlock()
        phone.menu(0)
        shadowOf(phone.dialog).clickOnItem(2)
        phone.idle()
        assertEquals(Screen.LOCK, activity.screen)
        assertTrue(activity.savedKeyBlocked)
        phone.waitFor("the logout") { "POST /api/auth/logout" in phone.relay.requests }
        assertTrue(phone.relay.tokens.isEmpty())
    }

    @Test
    fun computersOpenAndDisconnect() {
        phone.unlock()
        phone.click("Show computers")
        assertEquals(Screen.COMPUTERS, activity.screen)
        phone.click("Open Work laptop")
        assertEquals(Screen.AGENTS, activity.screen)
        assertEquals("laptop", activity.model.selectedTarget)
        phone.click("Show computers")
        phone.click("Disconnect Work laptop")
        phone.dialogButton(AlertDialog.BUTTON_POSITIVE)
        phone.waitFor("the disconnect") { phone.state.snapshot.computers.none { it.id == "laptop" } }
        assertTrue("DELETE /api/devices/laptop" in phone.relay.requests)
    }

    private fun agentRows(): List<ListItem> = (phone.find<View>("Device section: Studio Mac").parent as RecyclerView)
        .let { list -> (0 until list.adapter!!.itemCount).map { (list.adapter as DeviceListAdapter).currentList[it] } }

    @Test
    fun agentsGroupedFilteredAndSearched() {
        phone.unlock()
        phone.waitFor("the agent rows") { runCatching { agentRows().size == 7 }.getOrDefault(false) }
        val titles = agentRows().filterIsInstance<ChatKey>().map { it.agent.title to it.depth }
        assertEquals(listOf("Update dependencies" to 0, "Choose a database" to 0, "Refactor checkout flow" to 0,
            "Write checkout tests" to 1, "Fix CI pipeline" to 0), titles)
        phone.click("Show Needs input")
        phone.waitFor("the status filter") { agentRows().filterIsInstance<ChatKey>().map { it.agent.id }.toSet() == setOf("a2", "a3") }
        phone.click("Show All")
        phone.type("Search agents", "tests")
        phone.waitFor("the search") { agentRows().filterIsInstance<ChatKey>().map { it.agent.id } == listOf("a1", "a4") }
        phone.type("Search agents", "")
        phone.click("Choose computer")
        shadowOf(phone.dialog).clickOnItem(1)
        phone.idle()
        assertEquals("studio", activity.model.selectedTarget)
        phone.click("Device section: Studio Mac")
        assertNull(activity.model.selectedTarget)
    }

    @Test
    fun chatSearchOpensChatAndNewChat() {
        phone.unlock()
        phone.click("Search chats")
        val search = phone.dialog
        phone.find<EditText>("Search chats", search.window!!.decorView).setText("database")
        phone.idle()
        val list = phone.find<RecyclerView>("Chat menu", search.window!!.decorView)
        phone.waitFor("the search") { (list.adapter as ItemAdapter).currentList.filterIsInstance<ChatKey>().map { it.agent.title } == listOf("Choose a database") }
        phone.click("Working", search.window!!.decorView)
        phone.waitFor("the working filter") { (list.adapter as ItemAdapter).currentList.none { it is ChatKey } }
        phone.click("All chats", search.window!!.decorView)
        phone.find<EditText>("Search chats", search.window!!.decorView).setText("checkout flow")
        phone.waitFor("the search row") { list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        phone.waitFor("the chat") { activity.screen == Screen.DETAIL && activity.model.agentsStore.value!!.size == 3 }
        phone.click("Back to agents")
        phone.click("Search chats")
        phone.dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("New agent task", shadowOf(phone.dialog).title)
    }

    @Test
    fun chatMessagesExpandCopyAndEditAsDraft() {
        phone.unlock()
        phone.open("Refactor checkout flow")
        val list = activity.conversationList!!
        phone.waitFor("the message rows") { list.findViewHolderForAdapterPosition(2) != null }
        val tool = list.findViewHolderForAdapterPosition(2) as ChatViewHolder
        assertEquals(View.GONE, tool.content.visibility)
        tool.itemView.performClick(); phone.idle()
        phone.waitFor("the expanded tool message") { (list.findViewHolderForAdapterPosition(2) as ChatViewHolder?)?.content?.visibility == View.VISIBLE }
        (list.findViewHolderForAdapterPosition(1) as ChatViewHolder).copyButton.performClick()
        assertEquals("I will start with the payment step.", phone.clipboard())
        (list.findViewHolderForAdapterPosition(0) as ChatViewHolder).editButton.performClick()
        assertEquals("Split the checkout into smaller steps.", activity.messageInput!!.text.toString())
        activity.messageInput!!.setText("My own draft")
        (list.findViewHolderForAdapterPosition(0) as ChatViewHolder).editButton.performClick()
        phone.dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Split the checkout into smaller steps.", activity.messageInput!!.text.toString())
    }

    @Test
    fun sendInstructionWithDraft() {
        phone.unlock()
        phone.open("Write checkout tests")
        phone.type("Instruction", "   ")
        phone.click("Send instruction")
        assertFalse(phone.relay.requests.any { it.endsWith("/command") && "prompt" in it })
        phone.type("Instruction", "Add a refund test")
        assertEquals("Add a refund test", activity.model.pendingRequests["studio/a4"])
        phone.click("Send instruction")
        phone.waitFor("the reply") { phone.state.message == "Instruction sent." }
        assertNull(activity.model.pendingRequests["studio/a4"])
        assertEquals("Add a refund test", phone.relay.messages.getValue("studio/a4").getJSONObject(2).getString("text"))
    }

    @Test
    fun stopTurn() {
        phone.unlock()
        phone.open("Refactor checkout flow")
        phone.click("Stop")
        phone.waitFor("the stop") { phone.relay.agents.getValue("studio/a1").getString("status") == "idle" }
        phone.waitFor("the idle agent") { activity.model.findSelectedAgent()?.status == "idle" }
    }

    @Test
    fun answerPermissionAndQuestion() {
        phone.unlock()
        phone.open("Update dependencies")
        phone.click("Answer pending requests")
        phone.dialogButton(AlertDialog.BUTTON_POSITIVE)
        phone.waitFor("the approval") { phone.state.message == "Response sent." }
        assertEquals(0, phone.relay.agents.getValue("studio/a2").getJSONArray("approvals").length())

        phone.open("Choose a database")
        phone.click("Answer pending requests")
        val form = phone.dialog
        phone.dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertTrue(form.isShowing)
        phone.find<CheckBox>("SQLite", form.window!!.decorView).isChecked = true
        phone.dialogButton(AlertDialog.BUTTON_POSITIVE)
        phone.waitFor("the answer") { phone.state.message == "Answer sent." }
        assertTrue(phone.relay.messages.getValue("studio/a3").toString().contains("SQLite"))
    }

    @Test
    fun newAgentTask() {
        phone.unlock()
        phone.click("New task")
        val form = phone.dialog
        phone.waitFor("the model list") { phone.find<android.widget.Spinner>("Model", form.window!!.decorView).adapter?.count == 3 }
        phone.dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Describe your task", phone.find<EditText>("Task", form.window!!.decorView).error)
        phone.find<EditText>("Task", form.window!!.decorView).setText("Add a dark theme")
        phone.find<android.widget.Spinner>("Model", form.window!!.decorView).setSelection(2)
        phone.dialogButton(AlertDialog.BUTTON_POSITIVE)
        phone.waitFor("the new agent") { activity.screen == Screen.DETAIL && activity.model.findSelectedAgent()?.title == "Add a dark theme" }
    }

    @Test
    fun connectComputerWithPairingCode() {
        phone.unlock()
        phone.click("Show computers")
        phone.click("Connect a computer")
        val form = phone.dialog
        phone.find<EditText>("Pairing code", form.window!!.decorView).setText("WXYZ-0000")
        phone.dialogButton(AlertDialog.BUTTON_POSITIVE)
        phone.waitFor("the refusal") { phone.find<EditText>("Pairing code", form.window!!.decorView).error != null }
        phone.find<EditText>("Pairing code", form.window!!.decorView).setText("abcd-efgh")
        phone.dialogButton(AlertDialog.BUTTON_POSITIVE)
        phone.waitFor("the computer's details") { phone.dialog !== form }
        assertEquals("Attach Build box?", shadowOf(phone.dialog).title)
        phone.dialogButton(AlertDialog.BUTTON_POSITIVE)
        phone.waitFor("the paired computer") { phone.state.snapshot.computers.any { it.id == "build-box" } }
    }

    @Test
    fun settingsLinkDeviceAndTailscale() {
        phone.unlock()
        phone.menu(0)
        shadowOf(phone.dialog).clickOnItem(1)
        phone.waitFor("the link dialog") { shadowOf(phone.dialog).title == "Link another device" }
        phone.click("Copy device-link code", phone.dialog.window!!.decorView)
        val code = phone.clipboard()
        assertTrue(Regex("[A-Za-z0-9_-]{30,100}").matches(code))
        phone.click("Copy device-link URL", phone.dialog.window!!.decorView)
        assertEquals("${phone.relay.origin}/#enrollment=$code", phone.clipboard())
        phone.menu(4)
        phone.dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun transferChatAndCancelOnClose() {
        phone.unlock()
        phone.open("Write checkout tests")
        phone.click("Transfer chat")
        phone.dialogButton(AlertDialog.BUTTON_POSITIVE)
        phone.waitFor("the review") { phone.relay.transfers.isNotEmpty() && shadowOf(phone.dialog).title == "Review chat transfer" }
        val first = phone.relay.transfers.keys.single()
        phone.dialog.dismiss(); phone.idle()
        phone.waitFor("the cancel") { phone.relay.transfers.getValue(first).getString("status") == "cancelled" }

        phone.click("Transfer chat")
        phone.dialogButton(AlertDialog.BUTTON_POSITIVE)
        phone.waitFor("the second review") { phone.relay.transfers.size == 2 && shadowOf(phone.dialog).title == "Review chat transfer" }
        val context = phone.find<EditText>("Transfer context preview", phone.dialog.window!!.decorView)
        context.setText("user: Cover the payment step with tests.")
        phone.dialogButton(AlertDialog.BUTTON_POSITIVE)
        phone.waitFor("the reviewed edit") { phone.dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled }
        phone.dialogButton(AlertDialog.BUTTON_POSITIVE)
        phone.waitFor("the transferred chat") { activity.model.selectedAgentId?.startsWith("laptop/") == true && activity.model.findSelectedAgent() != null }
        assertEquals("Transferred · Write checkout tests", activity.model.findSelectedAgent()!!.title)
    }

    @Test
    fun findTransferredChatInCodex() {
        phone.unlock()
        phone.open("Fix CI pipeline")
        phone.click("Find this chat in Codex")
        phone.dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("codex resume 0199a1b2-c3d4-7e5f-8a9b-0c1d2e3f4a5b", phone.clipboard())
    }
}
