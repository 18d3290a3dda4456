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
    init { StartApp.preparePhone() }
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val state get() = activity.model.stateStore.value!!

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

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
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        @Suppress("UNCHECKED_CAST")
        return checkNotNull(found.firstOrNull { it.isShown } ?: found.firstOrNull()) { "No view '$description'" } as T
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

    fun close() {
        controller.pause().stop().destroy()
        relay.shutdown()
    }
}
