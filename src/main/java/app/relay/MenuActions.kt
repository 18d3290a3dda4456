/*
 * Turns one fixed numeric action id into a menu behaviour on the activity: settings and pairing
 * dialogs, lock and unlock flows, choosing a computer, chat transfer, handoff help, sending a
 * prompt and changing screens. Each branch reads current state from the activity's model when
 * invoked, not when the instance is built. Dialog clicks and results go to listener and callback
 * classes that are handed the activity, model, panel or data they need. Several ids share a
 * behaviour, and any id the when does not list opens the computers screen.
 */
package app.relay

import Compat.AutofillHelper
import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import app.nortera.MainActivity
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MenuActions(val activity: MainActivity, val actionId: Int) : () -> Unit {
    override fun invoke() {
        when (actionId) {
            // Settings list whose first row only shows the current relay URL; every row click goes
            // to DialogClickHandler with kind 0.
            0 -> {
                val options = arrayOf(
                    "Relay: ${activity.model.getRelayUrl()}",
                    "Link another device",
                    "Change API key",
                    "Change relay",
                    "Connect Tailscale",
                    "Close"
                )
                val dialog = AlertDialog.Builder(activity).setTitle("Settings")
                    .setItems(options, DialogClickHandler(0, activity)).create()
                activity.showDialog(dialog, null)
            }

            // Marks the activity as locked out, then asks it to unlock; id 5 does exactly the
            // same.
            1 -> {
                activity.lockedOut = true
                activity.attemptUnlock()
            }

            // Ids 2 and 3 differ only in the preserve flag passed to lockApp.
            2 -> activity.lockApp(preserve = false)
            3 -> activity.lockApp(preserve = true)
            // Ids 4 and 7 both open the Tailscale dialog.
            4 -> activity.showTailscaleDialog()
            5 -> {
                activity.lockedOut = true
                activity.attemptUnlock()
            }

            6 -> {
                // Clears the saved-key block and relay unlock, locks and rebuilds the views
                // before asking to unlock again.
                activity.savedKeyBlocked = false
                activity.relayUnlocked = false
                // The model is locked before the views are rebuilt, and lockedOut is set only
                // after the rebuild, just before the unlock attempt.
                activity.model.lock()
                activity.rebuildViews()
                activity.lockedOut = true
                activity.attemptUnlock()
            }

            7 -> activity.showTailscaleDialog()
            8 -> {
                // Pairing form with a help text above a code field that holds at most 12
                // characters and upper-cases input, so typing "abcd-efgh" shows "ABCD-EFGH".
                val layout = activity.createColumn()
                layout.setPadding(activity.dp(22), activity.dp(8), activity.dp(22), activity.dp(8))
                val help = activity.createTextView(
                    14,
                    "On your computer, run:\nnpm run connector -- pair\n\nChoose its unique name and ID, then enter the code here.",
                    selectable = false
                )
                help.setPadding(0, 0, 0, activity.dp(16))
                layout.addView(help)
                val code = activity.createEditText(InputType.TYPE_CLASS_TEXT, "ABCD-EFGH", "Pairing code")
                code.filters = arrayOf(
                    InputFilter.LengthFilter(12),
                    InputFilter.AllCaps()
                )
                code.typeface = Typeface.MONOSPACE
                layout.addView(code)

                // The positive button gets no click listener here; the dialog, code field and
                // activity go to PairingDialogListener when the dialog is shown.
                val dialog = AlertDialog.Builder(activity)
                    .setTitle("Connect a computer")
                    .setView(layout)
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Find computer", null)
                    .create()
                dialog.setOnShowListener(PairingDialogListener(dialog, code, activity))
                activity.showDialog(dialog, null)
            }

            9 -> activity.showUnlockPrompt()
            10 -> {
                // A null state or snapshot gives an empty list, leaving only the "All computers"
                // row.
                val computers = activity.model.stateStore.value?.snapshot?.computers.orEmpty()
                val labels = arrayOf("All computers") + computers.map { computer ->
                    "${computer.name} · ${if (computer.connected) "Online" else "Offline"}"
                }
                // Row 0 is "All computers" and computer i sits at row i + 1. With no match
                // indexOfFirst gives -1, so row 0 is checked; a match at index 2 checks row 3.
                val checked = computers.indexOfFirst { it.id == activity.model.selectedTarget } + 1
                val dialog = AlertDialog.Builder(activity)
                    .setTitle("Choose computer")
                    .setSingleChoiceItems(labels, checked, DeviceDialogListener(activity, computers, 3))
                    .setNegativeButton("Close", null).create()
                activity.showDialog(dialog, null)
            }

            11 -> activity.showNewTaskDialog()
            12 -> activity.showUnlockPrompt()
            13 -> {
                val model = activity.model
                // Chat transfer stops silently without a selected agent or state. It shows an
                // error when the source cannot transfer or no target exists, and a warning when
                // the source is busy. Only then is the form built.
                val agent = model.findSelectedAgent() ?: return
                val sourceStatus = agent.status
                val sourceComputerId = agent.deviceId
                val current = model.stateStore.value ?: return
                val sourceComputer = current.snapshot.computers
                    .firstOrNull { it.id == sourceComputerId }
                // The source connector must report a transferable agent source
                val canTransfer = sourceComputer?.sources
                    ?.any { it.optString("id") == agent.sourceId && it.optBoolean("canTransfer") } == true
                // A source computer missing from the snapshot, or null sources, makes the chain
                // null, and null == true is false, so this counts as not transferable.
                if (!canTransfer) {
                    model.setErrorMessage("Update this computer's connector to enable chat transfers.")
                    return
                }
                // Transfer goes on only if the source is idle or its handoff phase is "paused";
                // status "working" with no handoff shows the warning.
                if (sourceStatus != "idle" && agent.handoff?.optString("phase") != "paused") {
                    val warning = AlertDialog.Builder(activity)
                        .setTitle("Finish this turn first")
                        .setMessage("A consistent chat handoff needs an idle source. Finish the turn, or stop it and wait for Ready before transferring.")
                        .setNegativeButton("Close", null)
                    // Stop turn is offered only for a stoppable agent that is working or waiting,
                    // and its click goes to DialogClickHandler kind 2.
                    if (agent.canStop && sourceStatus in listOf("working", "waiting")) {
                        warning.setPositiveButton("Stop turn", DialogClickHandler(2, activity))
                    }
                    activity.showDialog(warning.create(), null)
                    return
                }
                // Kinds 0 and 1 of DeviceAgentSelector are built here and given to the
                // TransferDialog together with the model and agent.
                val sourceAgentSelector = DeviceAgentSelector(activity, 0)
                val workspaceSelector = DeviceAgentSelector(activity, 1)
                val panel = TransferDialog(activity, model, agent, sourceAgentSelector, workspaceSelector)
                // The state is read again here, and if it is now null the branch ends with nothing
                // shown.
                val snapshot = model.stateStore.value?.snapshot ?: return
                // A target must differ from the source, be connected, have at least one workspace
                // and have a source that is connected and reports both canCreate and canTransfer.
                val transferTargets = snapshot.computers.filterTo(ArrayList()) { computer ->
                    computer.id != sourceComputerId &&
                        computer.connected &&
                        computer.workspaces.isNotEmpty() &&
                        computer.sources.any { source ->
                            source.optBoolean("connected") &&
                                source.optBoolean("canCreate") &&
                                source.optBoolean("canTransfer")
                        }
                }
                if (transferTargets.isEmpty()) {
                    model.setErrorMessage("Connect another computer with an updated connector and a project workspace first.")
                    return
                }
                // The form and its descendants are excluded from autofill and do not save view
                // state; on Android R or later AutofillHelper.configure also runs on it.
                panel.content = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(panel.dp(20), panel.dp(8), panel.dp(20), panel.dp(16))
                    importantForAutofill =
                        View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        AutofillHelper.configure(this)
                    }
                    isSaveEnabled = false
                }
                // Falls back to showing the raw source computer id when that computer is no longer
                // in the snapshot.
                val fromComputer = snapshot.computers.firstOrNull { it.id == sourceComputerId }
                panel.content.addView(
                    panel.createText(15, "From: ${fromComputer?.name ?: sourceComputerId}\n${agent.title}")
                )
                // The computer spinner lists names in transferTargets order, so a spinner position
                // is also an index into transferTargets. The agent and workspace spinners start
                // empty.
                val targetComputerSpinner = panel.createSpinner(
                    "Destination computer",
                    transferTargets.map { it.name }
                )
                val targetAgentSpinner = panel.createSpinner("Destination agent source", emptyList())
                val targetWorkspaceSpinner = panel.createSpinner("Destination workspace", emptyList())
                // Each spinner gets a bold caption with extra space above it; these captions are
                // added separately from the labels passed to createSpinner.
                for ((label, spinner) in listOf(
                    "Destination computer" to targetComputerSpinner,
                    "Agent source" to targetAgentSpinner,
                    "Project folder" to targetWorkspaceSpinner
                )) {
                    val title = panel.createText(13, label)
                    title.setPadding(0, panel.dp(18), 0, panel.dp(5))
                    title.setTypeface(title.typeface, Typeface.BOLD)
                    panel.content.addView(title)
                    panel.content.addView(spinner)
                }
                panel.content.addView(
                    panel.createText(
                        13,
                        "The destination uses its own configured model and permissions. Project files must already be available in the folder you choose."
                    ).apply { setPadding(0, panel.dp(16), 0, panel.dp(8)) }
                )
                // feedback is an initially empty text view stored on the panel and placed last in
                // the form.
                panel.feedback = panel.createText(13, "")
                panel.content.addView(panel.feedback)
                // Shared between the selection listener and the show listener
                val currentTargets = Ref.ObjectRef<List<JSONObject>?>().also { it.element = emptyList() }
                // Choosing a destination computer hands the full target list, the shared ref and
                // both dependent spinners to DeviceSelectionListener.
                targetComputerSpinner.onItemSelectedListener = DeviceSelectionListener(
                    transferTargets,
                    currentTargets,
                    panel,
                    targetAgentSpinner,
                    targetWorkspaceSpinner
                )
                // Prepare preview has no click listener here; FormShowListener receives the same
                // targets, spinners and ref when the dialog is shown.
                panel.dialog = AlertDialog.Builder(activity)
                    .setTitle("Transfer chat")
                    .setView(ScrollView(activity).apply { addView(panel.content) })
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Prepare preview", null)
                    .create()
                panel.dialog.setOnShowListener(FormShowListener(panel, transferTargets, targetComputerSpinner, currentTargets, targetAgentSpinner, targetWorkspaceSpinner))
                // The panel shows its dialog with ActionThunk kind 0 bound to the panel.
                panel.present(panel.dialog, ActionThunk<Unit>(0, panel))
            }

            14 -> {
                // Handoff help needs a selected agent with a handoff object, otherwise nothing is
                // shown.
                val agent = activity.model.findSelectedAgent() ?: return
                val handoff = agent.handoff ?: return
                val nativeSessionId = handoff.optString("nativeSessionId")
                val phase = handoff.optString("phase")
                // A paused phase gets the send-first-instruction text. Any other phase names the
                // transferred chat and shows the native session id, or "Not confirmed" when the id
                // is blank.
                val instructions = if (phase == "paused") {
                    "This paused copy is saved in Agent Remote. Send its first instruction to create a native Codex chat on the destination laptop."
                } else {
                    "Look for ‘Transferred · ${agent.title}’ in Codex on the destination laptop. Use the same project, OS user and CODEX_HOME as its connector, then refresh the chat list.\n\nNative session: ${nativeSessionId.ifBlank { "Not confirmed" }}"
                }
                val dialog = AlertDialog.Builder(activity)
                    .setTitle("Find this chat in Codex")
                    .setMessage("$instructions\n\nLocal Codex history is separate from ChatGPT’s cloud chat list.")
                    .setNegativeButton("Close", null)
                // The copy button appears only when the id is exactly 36 characters of hex digits
                // and hyphens, as in the usual UUID text form. The id is passed to
                // DeviceDialogListener kind 2.
                if (nativeSessionId.matches(Regex("^[a-fA-F0-9-]{36}$"))) {
                    dialog.setPositiveButton(
                        "Copy resume command",
                        DeviceDialogListener(activity, nativeSessionId, 2)
                    )
                }
                activity.showDialog(dialog.create(), null)
            }

            15 -> activity.model.stopAgent()
            // Sends the trimmed message input as an agent.prompt command, so "  hi  " is sent as
            // "hi".
            16 -> {
                val text = activity.messageInput?.text?.toString().orEmpty().trim()
                // Blank input, no selected agent, or an agent that cannot take prompts or is
                // offline all stop here before anything is sent.
                if (text.isEmpty()) return
                val model = activity.model
                val agent = model.findSelectedAgent() ?: return
                if (!agent.canPrompt || agent.status == "offline") {
                    model.setErrorMessage("This session is not attached for control.")
                    return
                }
                val deviceId = agent.deviceId
                val command = JSONObject()
                    .put("action", "agent.prompt")
                    .put("agentId", agent.id)
                    .put("text", text)
                // The command is sent as interactive, and its result goes to PromptResultCallback
                // kind 0 with the model and agent.
                model.sendDeviceCommand(deviceId, command, interactive = true, PromptResultCallback(0, model, agent))
            }

            17 -> activity.showNewTaskDialog()
            // Enters restore mode. The flags are set first, then the state value is replaced with
            // a copy of itself, so stateStore holds a fresh object after the flags change.
            18 -> {
                activity.lockedOut = true
                activity.restoreMode = true
                activity.model.keyRejected = true
                val state = activity.model.stateStore
                state.value = state.value?.copy()
            }

            // Leaves restore mode, empties the link code field and resets the model message before
            // the unlock attempt.
            19 -> {
                activity.lockedOut = true
                activity.restoreMode = false
                activity.linkCodeInput?.text?.clear()
                activity.model.resetMessage()
                activity.attemptUnlock()
            }

            // Ids 20 and 22 both open the agents screen, while 21 only locks the model.
            20 -> activity.setScreen(Screen.AGENTS)
            21 -> activity.model.lock()
            22 -> activity.setScreen(Screen.AGENTS)
            else -> activity.setScreen(Screen.COMPUTERS)
        }
    }
}
