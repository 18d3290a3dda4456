package app.relay

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.biometric.FingerprintSensor
import app.nortera.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.RelayStandIn
import stubs.StartApp

/** Test helper: the relay stand-in and MainActivity as Android starts it, driven through its views. */
class Phone(val relay: RelayStandIn = RelayStandIn().start()) {
    init {
        StartApp.preparePhone()
        // A tall screen, so every row of the seeded lists is laid out.
        org.robolectric.RuntimeEnvironment.setQualifiers("w400dp-h2400dp")
    }
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val state get() = activity.model.stateStore.value!!

    // Runs what is due on the main thread, with time for a frame so lists lay out their rows.
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))

    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what; message: ${activity.model.stateStore.value?.message}" }
            Thread.sleep(10)
        }
    }

    fun <T : View> find(description: String, root: View = activity.window.decorView): T {
        val found = ArrayList<View>()
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION or View.FIND_VIEWS_WITH_TEXT)
        @Suppress("UNCHECKED_CAST")
        val exact = found.filter { it.contentDescription == description } + found.filter { (it as? TextView)?.text.toString() == description }
        return checkNotNull((exact + found).firstOrNull { it.isShown } ?: found.firstOrNull()) { "No view '$description'" } as T
    }

    fun type(description: String, text: String) = find<TextView>(description).setText(text)

    fun click(description: String, root: View = activity.window.decorView) {
        check(find<View>(description, root).performClick()) { "'$description' did not click" }
        idle()
    }

    // Types the relay address and key, unlocks, and lays a finger on the sensor.
    fun unlock(key: String = relay.apiKey) {
        type("Relay HTTPS address", relay.origin)
        type("Relay API key", key)
        click("Unlock")
        waitFor("the fingerprint prompt") { FingerprintSensor.isWaiting(activity) }
        FingerprintSensor.touch(activity)
        waitFor("the live snapshot") { state.status == ConnectionStatus.LIVE && state.snapshot.computers.isNotEmpty() }
    }

    val dialog: android.app.AlertDialog get() = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog

    fun dialogButton(which: Int) {
        check(dialog.getButton(which).performClick()) { "dialog button $which did not click" }
        idle()
    }

    fun menu(id: Int) {
        shadowOf(activity).clickMenuItem(id)
        idle()
    }

    fun clipboard() = activity.getSystemService(android.content.ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text.toString()

    // Opens an agent from the agents list, as a tap on its row does.
    fun open(title: String) {
        if (activity.screen != Screen.AGENTS) click(if (activity.screen == Screen.DETAIL) "Back to agents" else "Show agents")
        waitFor("the row of $title") { runCatching { find<View>("$title, ") }.isSuccess }
        click(find<View>("$title, ").contentDescription.toString())
        waitFor("messages of $title") { activity.model.agentsStore.value!!.isNotEmpty() }
    }

    fun close() {
        controller.pause().stop().destroy()
        relay.shutdown()
    }
}
