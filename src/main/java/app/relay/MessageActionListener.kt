/*
 * Handles the Copy button (mode 0) and the Edit as draft button (any other mode) of a chat
 * message. Copy puts the text on the clipboard and reports the outcome through the model's error
 * message. Edit loads the message into the input, and asks first when that would overwrite a
 * different unsent draft.
 */
package app.relay

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.PersistableBundle
import android.view.View
import app.nortera.MainActivity

class MessageActionListener(
    private val activity: MainActivity,
    private val message: ChatMessage,
    private val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
        0 -> {
            try {
                val clip = ClipData.newPlainText("Chat message", message.text)
                val extras =
                    PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
                clip.getDescription().extras = extras
                activity.getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
                activity.model.setErrorMessage("Message copied.")
            } catch (e: Exception) {
                activity.model.setErrorMessage("Select the message text to copy it manually.")
            }
        }
        else -> {
            // Example: input "hello" against message "hi" asks first. Blank or missing input, or
            // input equal to the message, edits directly.
            val haveDraft = !activity.messageInput?.text.isNullOrBlank() && activity.messageInput?.text
                .toString() != message.text
            if (haveDraft) {
                AlertDialog.Builder(activity)
                    .setTitle("Replace this draft?")
                    .setMessage("Your existing unsent draft will be replaced. Sending creates a new instruction; previous messages stay in the conversation.")
                    .setNegativeButton("Keep draft", null)
                    .setPositiveButton("Replace draft", DeviceDialogListener(activity, message, 4)).create()
                    .let { activity.showDialog(it, null) }
            } else {
                MainActivity.editAsDraft(activity, message)
            }
        }
        }
    }
}
