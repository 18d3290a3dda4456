/*
 * Hosts every screen of the app in one activity and builds each one in code from the current
 * Screen value. setScreen swaps the value, and rebuildViews clears the root and builds the views
 * again, then paints the latest AgentSession through renderState. onCreate gets a RelayController
 * that survives configuration changes and observes its state and agent stores through MainCallback
 * wrappers. Widgets for the current screen live in nullable fields, so later callbacks reach them
 * with safe calls and do nothing where a screen lacks them. Buttons and menu items pass the
 * activity and a numeric kind to MenuActions and similar callables, and every dialog goes through
 * showDialog so currentDialog tracks the open one.
 */
package app.nortera

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.PersistableBundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.nortera.relay.RelayUtil
import app.relay.ActionRunner
import app.relay.ActionThunk
import app.relay.AgentSession
import app.relay.ApprovalSubmitter
import app.relay.CallbackWrapper
import app.relay.ChallengeCallback
import app.relay.ChatAdapter
import app.relay.ChatMessage
import app.relay.ChatSearchDialog
import app.relay.ClickAction
import app.relay.ComputerAction
import app.relay.ComputerInfo
import app.relay.DeferredComputation
import app.relay.DeviceListAdapter
import app.relay.DeviceListUpdater
import app.relay.DialogShowListener
import app.relay.FormShowListener
import app.relay.InputTextWatcher
import app.relay.MainCallback
import app.relay.MenuActions
import app.relay.ModelListLoader
import app.relay.RelayCallbackTask
import app.relay.RelayController
import app.relay.Screen
import app.relay.StatusFilterAction
import app.relay.StopAgentListener
import app.relay.UnlockCallback
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** The app's one screen host: lock, computers, agents and an agent's chat, built in code. */
@Suppress("DEPRECATION", "UNCHECKED_CAST")
class MainActivity : FragmentActivity() {
    /**
     * Shared colours, plus helpers that take the activity as a parameter instead of using this.
     */
    companion object {
        val successColor = Color.rgb(31, 122, 72)
        val mutedColor = Color.rgb(98, 106, 99)
        val warningColor = Color.rgb(166, 104, 0)
        val errorColor = Color.rgb(178, 34, 34)
        val surfaceColor = Color.rgb(244, 246, 241)

        // Asks the chosen computer which models the chosen source offers; older replies are dropped.
        fun requestSourceOptions(computers: ArrayList<Any?>, computerSpinner: Spinner, sources: Ref.ObjectRef<Any?>,
                                 sourceSpinner: Spinner, workspaceSpinner: Spinner, requestCounter: Ref.IntRef,
                                 models: Ref.ObjectRef<Any?>, activity: MainActivity, modelSpinner: Spinner) {
            // getOrNull gives null for a position of -1 or one past the list, and the nullable
            // cast lets a null entry through, so in any of these cases no request is sent.
            val computer = computers.getOrNull(computerSpinner.selectedItemPosition) as ComputerInfo? ?: return
            // A null or too-short source list stops here the same way.
            val source = (sources.element as List<JSONObject>?)?.getOrNull(sourceSpinner.selectedItemPosition) ?: return
            // The pre-incremented value is this request's number; for example, the third call
            // sends 3, and ModelListLoader gets both this number and the shared counter.
            val request = ++requestCounter.element
            // The old model list is cleared and the spinner shows only the default entry until the
            // reply arrives, so a model from the previous source cannot stay selected.
            models.element = emptyList<JSONObject>()
            activity.bindSpinner(modelSpinner, listOf("Use computer's default"))
            // Sends {"action":"agent.models","sourceId":...}; getString throws JSONException if
            // the source has no id.
            val command = JSONObject().put("action", "agent.models").put("sourceId", source.getString("id"))
            activity.model.sendDeviceCommand(computer.id, command, false,
                ModelListLoader(request, requestCounter, models as Ref.ObjectRef<List<JSONObject>>, activity, modelSpinner))
        }

        // Copies a device-link code or URL, marked sensitive, while it is still valid.
        fun copyCode(expiresAt: Long, status: TextView, activity: MainActivity, text: String, label: String) {
            // expiresAt is in epoch milliseconds, and the exact expiry millisecond already counts
            // as expired.
            if (System.currentTimeMillis() >= expiresAt) {
                status.text = "This code expired. Create a new one."
                return
            }
            val clip = ClipData.newPlainText(label, text)
            // The sensitive flag asks the system not to show the copied text in its clipboard
            // preview.
            clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
            activity.getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
            status.text = "$label copied."
        }

        /**
         * Puts the message text into the composer with the cursor at its end; off the detail
         * screen messageInput is null and nothing happens.
         */
        fun editAsDraft(activity: MainActivity, message: ChatMessage) {
            activity.messageInput?.setText(message.text)
            activity.messageInput?.setSelection(message.text.length)
        }

    }

    /**
     * Assigned in onCreate, so reading it before then throws.
     */
    lateinit var model: RelayController
    var screen = Screen.LOCK
        /**
         * The JVM name keeps this setter from clashing with the public setScreen(Screen) function,
         * which also rebuilds the views.
         */
        @JvmName("assignScreen") set
    /**
     * Set to true by lockApp; no code here sets it back to false.
     */
    var lockedOut = true
    var restoreMode = false
    /**
     * lockApp sets this to !preserve; when true, the lock screen offers "Use saved key" (kind 6)
     * instead of kind 1, and attemptUnlock takes the typed-key path.
     */
    var savedKeyBlocked = false
    var relayUnlocked = false
    /**
     * ChallengeCallback stores the API key here before it opens the biometric prompt.
     */
    var pendingToken: String? = null
    /**
     * One of "all", "working", "waiting" or "idle", taken from the filter buttons and passed to
     * buildAgentList.
     */
    var agentFilter = "all"
    /**
     * Restored into the agent search box on rebuild and passed to buildAgentList.
     */
    var chatSearch = ""
    var currentDialog: AlertDialog? = null
    var conversationList: RecyclerView? = null
    var conversationAdapter: ChatAdapter? = null
    var messageInput: EditText? = null
    var linkCodeInput: EditText? = null
    /**
     * Only buildLockScreen assigns these, and rebuildViews does not clear them.
     */
    private var relayInput: EditText? = null
    private var keyInput: EditText? = null
    private var rememberSwitch: Switch? = null
    /**
     * Replaced with a new view on every rebuild.
     */
    private var statusText: TextView? = null
    private var content: LinearLayout? = null
    private var agentAdapter: DeviceListAdapter? = null
    private var sendButton: Button? = null
    private lateinit var root: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory builds the controller from the Application rather than the activity, so the
        // same instance is returned after a rotation.
        model = ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T = RelayController(application) as T
        }).get(RelayController::class.java)
        root = createColumn()
        setContentView(root)
        // The first build runs before the observers are attached; rebuildViews renders any state
        // value that already exists.
        rebuildViews()
        // Kinds 1 and 2 select the handler for each store; observing with this activity delivers
        // only while it is started.
        model.stateStore.observe(this, CallbackWrapper(MainCallback(this, 1)))
        model.agentsStore.observe(this, CallbackWrapper(MainCallback(this, 2)))
    }

    // Leaving the app locks it at once; the saved key stays for the next unlock.
    override fun onStop() {
        super.onStop()
        // A rotation keeps isChangingConfigurations true, so it does not lock the app; an inactive
        // session is left alone.
        if (!isChangingConfigurations && model.stateStore.value?.active == true) lockApp(preserve = true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // onOptionsItemSelected uses each id as a MenuActions kind, so Lock is kind 21 and Stop
        // turn is kind 15.
        listOf(0 to "Settings", 21 to "Lock", 15 to "Stop turn", 2 to "Change API key", 3 to "Change relay", 4 to "Connect Tailscale")
            .forEach { (id, title) -> menu.add(Menu.NONE, id, Menu.NONE, title) }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The whole group is hidden on the lock screen; rebuildViews calls invalidateOptionsMenu,
        // which makes this run again after each screen change.
        menu.setGroupVisible(Menu.NONE, screen != Screen.LOCK)
        menu.findItem(15)?.isVisible = screen == Screen.DETAIL
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The item id is the MenuActions kind, and the action runs at once.
        MenuActions(this, item.itemId)()
        return true
    }

    fun dp(value: Int) = RelayUtil.dpToPx(this, value)

    fun createColumn() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    fun createTextView(size: Int, text: String, bold: Boolean = false, selectable: Boolean = false) = TextView(this).apply {
        this.text = text
        textSize = size.toFloat()
        setTextColor(Color.rgb(32, 37, 33))
        if (bold) setTypeface(typeface, Typeface.BOLD)
        setTextIsSelectable(selectable)
    }

    /**
     * filterTouchesWhenObscured drops taps while another window covers the button; ClickAction
     * kind 2 wraps the given action.
     */
    fun createButton(label: String, description: String, action: () -> Unit) = Button(this).apply {
        text = label
        contentDescription = description
        isAllCaps = false
        filterTouchesWhenObscured = true
        setOnClickListener(ClickAction(2, this@MainActivity, action))
    }

    /**
     * With saving disabled, typed text such as a key or link code is not written to saved instance
     * state and does not come back after recreation.
     */
    fun createEditText(type: Int, hint: String, description: String) = EditText(this).apply {
        inputType = type
        this.hint = hint
        contentDescription = description
        isSaveEnabled = false
        filterTouchesWhenObscured = true
    }

    fun createRoundedBackground(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(12).toFloat() }

    /**
     * A new adapter resets the spinner's selection.
     */
    fun bindSpinner(spinner: Spinner, values: List<String>) {
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, values)
    }

    /**
     * The identity check stops an older dialog's dismissal from clearing the reference to a newer
     * one; onDismiss runs in either case.
     */
    fun showDialog(dialog: AlertDialog, onDismiss: (() -> Unit)?) {
        currentDialog = dialog
        dialog.setOnDismissListener {
            if (currentDialog === dialog) currentDialog = null
            onDismiss?.invoke()
        }
        dialog.show()
    }

    /**
     * This always rebuilds the views, even when value equals the current screen.
     */
    fun setScreen(value: Screen) {
        screen = value
        rebuildViews()
    }

    private fun onSelected(spinner: Spinner, action: () -> Unit) {
        // Spinners also report the first selection after layout, so action runs once when the
        // spinner is first shown.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = action()
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    /**
     * Each child gets width 0 and weight 1, so the children share the row equally; LinearLayout's
     * default orientation is horizontal.
     */
    private fun row(vararg views: View) = LinearLayout(this).apply { views.forEach { addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)) } }

    // The part of a screen that takes the height left over; a column scrolls inside it.
    private fun fill(view: View) = root.addView(if (view is LinearLayout) ScrollView(this).apply { addView(view) } else view,
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

    /**
     * Views from the previous screen are detached before the new ones are built.
     */
    fun rebuildViews() {
        root.removeAllViews()
        root.setPadding(dp(16), dp(12), dp(16), dp(12))
        // These per-screen references are cleared so that callbacks do not touch views from the
        // screen just removed.
        messageInput = null
        linkCodeInput = null
        conversationList = null
        conversationAdapter = null
        agentAdapter = null
        sendButton = null
        statusText = createTextView(14, "").apply { setPadding(0, dp(8), 0, dp(8)) }
        when (screen) {
            Screen.LOCK -> buildLockScreen()
            Screen.COMPUTERS -> {
                root.addView(row(createTextView(20, "Computers", bold = true),
                    createButton("Agents", "Show agents", MenuActions(this, 20))))
                root.addView(statusText)
                // On Computers, renderState fills this column, and it takes the leftover height.
                content = createColumn().also { fill(it) }
                root.addView(createButton("Connect a computer", "Connect a computer", MenuActions(this, 8)))
            }
            Screen.AGENTS -> {
                root.addView(row(createTextView(20, "Agents", bold = true),
                    createButton("Computers", "Show computers", MenuActions(this, -1)),
                    createButton("Chats", "Search chats") { ChatSearchDialog(this, model, MainCallback(this, 3), MenuActions(this, 17)).let { showDialog(it.dialog, ActionThunk<Unit>(1, it)) } }))
                root.addView(statusText)
                val filters = row()
                // The first value of each pair goes to StatusFilterAction; the second is the
                // button label.
                listOf("all" to "All", "working" to "Working", "waiting" to "Needs input", "idle" to "Ready").forEach { (value, label) ->
                    filters.addView(createButton(label, "Show $label", StatusFilterAction(0, this, value)))
                }
                root.addView(filters)
                root.addView(row(createButton("Computer filter", "Choose computer", MenuActions(this, 10)),
                    createButton("New task", "New task", MenuActions(this, 11))))
                root.addView(createEditText(InputType.TYPE_CLASS_TEXT, "Search agents", "Search agents").apply {
                    setText(chatSearch)
                    // Watcher kind 0 handles agent search; the composer uses kind 1.
                    addTextChangedListener(InputTextWatcher(this@MainActivity, 0))
                })
                // Created empty; renderState submits the filtered list.
                agentAdapter = DeviceListAdapter(this, MainCallback(this, 0))
                fill(RecyclerView(this).apply {
                    layoutManager = LinearLayoutManager(this@MainActivity)
                    adapter = agentAdapter
                })
            }
            Screen.DETAIL -> {
                root.addView(createButton("‹ Agents", "Back to agents", MenuActions(this, 22)))
                // This column is not passed to fill, so it keeps its natural height, and the
                // conversation list below takes the leftover space.
                content = createColumn().also { root.addView(it) }
                root.addView(statusText)
                conversationAdapter = ChatAdapter(this)
                conversationList = RecyclerView(this).apply {
                    layoutManager = LinearLayoutManager(this@MainActivity)
                    adapter = conversationAdapter
                }
                fill(conversationList!!)
                messageInput = createEditText(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE, "Send an instruction", "Instruction").apply {
                    // Restores this agent's unsent draft from pendingRequests; with no selected
                    // agent, the text is null and the field is empty.
                    setText(model.selectedAgentId?.let { model.pendingRequests[it] as String? })
                    addTextChangedListener(InputTextWatcher(this@MainActivity, 1))
                }
                root.addView(messageInput)
                sendButton = createButton("Send", "Send instruction", MenuActions(this, 16))
                // Unlike the two buttons beside it, Stop is built without createButton, so it has
                // no content description, no touch filter and no ClickAction.
                root.addView(row(sendButton!!, Button(this).apply { text = "Stop"; isAllCaps = false; setOnClickListener(StopAgentListener(this@MainActivity)) },
                    createButton("Transfer", "Transfer chat", MenuActions(this, 13))))
                // The conversation list starts from the agent store's current value rather than
                // waiting for its next change.
                model.agentsStore.value?.let { conversationAdapter?.submitList(it) }
            }
        }
        invalidateOptionsMenu()
        // Renders the current state straight away so the new screen does not stay empty until the
        // next update.
        model.stateStore.value?.let { renderState(it) }
    }

    private fun buildLockScreen() {
        // The whole lock page sits in fill, so it scrolls on short screens.
        val page = createColumn().also { fill(it) }
        page.addView(createTextView(22, "Unlock your relay", bold = true))
        relayInput = createEditText(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, "https://relay.example.ts.net", "Relay HTTPS address")
            .apply { setText(model.getRelayUrl()) }
        keyInput = createEditText(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, "Relay API key", "Relay API key").apply {
            imeOptions = EditorInfo.IME_ACTION_DONE
            // Done on the keyboard runs kind 12 and consumes the event.
            setOnEditorActionListener { _, _, _ -> MenuActions(this@MainActivity, 12)(); true }
        }
        linkCodeInput = createEditText(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, "Device-link code", "Device-link code")
        // Starts switched on.
        rememberSwitch = Switch(this).apply { text = "Remember this relay on this phone"; isChecked = true }
        // statusText sits inside the page, between the inputs and the buttons.
        listOf(relayInput, keyInput, linkCodeInput, rememberSwitch, statusText).forEach { page.addView(it) }
        page.addView(createButton("Unlock", "Unlock", MenuActions(this, 9)))
        if (model.hasStoredKey()) {
            // A blocked saved key offers kind 6; otherwise kind 1 is offered.
            page.addView(if (savedKeyBlocked) createButton("Use saved key", "Use saved key", MenuActions(this, 6))
                else createButton("Unlock with saved key", "Unlock with saved key", MenuActions(this, 1)))
        }
        // Holds the key-rejected and restore controls that renderState adds.
        content = createColumn().also { page.addView(it) }
        page.addView(createButton("Connect Tailscale", "Connect Tailscale", MenuActions(this, 7)))
    }

    fun renderState(state: AgentSession) {
        // The status message updates on every screen, before the check for content.
        statusText?.text = state.message.orEmpty()
        val box = content ?: return
        box.removeAllViews()
        when (screen) {
            Screen.LOCK -> {
                // The link-code field is shown only in restore mode.
                linkCodeInput?.visibility = if (restoreMode) View.VISIBLE else View.GONE
                // A rejected key outside restore mode offers to paste a link code (kind 18) or try
                // again (kind 5); in restore mode only Back (kind 19) is shown.
                if (state.keyRejected && !restoreMode) {
                    box.addView(createTextView(14, "This phone's key was not accepted. Paste a device-link code from your unlocked browser.").apply { setTextColor(errorColor) })
                    box.addView(row(createButton("Paste device-link code", "Paste device-link code", MenuActions(this, 18)),
                        createButton("Try again", "Try again", MenuActions(this, 5))))
                } else if (restoreMode) {
                    box.addView(createButton("Back", "Leave device-link restore", MenuActions(this, 19)))
                }
            }
            Screen.COMPUTERS -> state.snapshot.computers.forEach { computer ->
                val online = computer.connected && state.status == app.relay.ConnectionStatus.LIVE
                box.addView(createTextView(16, "${computer.name} · ${if (online) "Online" else "Offline"}", bold = true).apply {
                    setTextColor(if (online) successColor else mutedColor)
                })
                box.addView(createTextView(12, "${computer.platform} · ID: ${computer.id}"))
                box.addView(row(createButton("Open", "Open ${computer.name}", ComputerAction(this, computer, 0)),
                    createButton("Disconnect", "Disconnect ${computer.name}", ComputerAction(this, computer, 1))))
            }
            // The list is built again from the snapshot on each state change, using the filter,
            // the selected computer, the connection status and the search text.
            Screen.AGENTS -> agentAdapter?.submitList(RelayUtil.buildAgentList(state.snapshot, agentFilter, model.selectedTarget, state.status, chatSearch) as List<app.relay.ListItem>)
            Screen.DETAIL -> {
                val agent = model.findSelectedAgent()
                // If the selected agent has disappeared, only this notice is shown, and the
                // composer is disabled below.
                box.addView(createTextView(18, agent?.title ?: "This agent is no longer listed.", bold = true))
                if (agent != null) {
                    box.addView(createTextView(13, "${agent.statusLabel()} · ${agent.provider} · ${agent.directory}").apply { setTextColor(mutedColor) })
                    // The label counts all pending requests, but the button opens only the first.
                    if (agent.approvals.isNotEmpty()) box.addView(createButton("${agent.approvals.size} pending requests", "Answer pending requests",
                        { DeferredComputation(agent, this, agent.approvals.first(), 0)() }))
                    if (agent.handoff != null) box.addView(createButton("Find in Codex", "Find this chat in Codex", MenuActions(this, 14)))
                }
                // Keeps Send in step with the sending flag after each state change.
                updateComposer(state)
            }
        }
    }

    fun updateComposer(state: AgentSession) {
        val agent = model.findSelectedAgent()
        messageInput?.isEnabled = agent?.canPrompt == true
        // Send needs a promptable agent, no send in progress and non-blank text; for example, "
        // " leaves it disabled.
        sendButton?.isEnabled = agent?.canPrompt == true && !state.sending && !messageInput?.text.isNullOrBlank()
    }

    // Unlocks with what the lock screen holds: address, API key, link code and remember.
    fun showUnlockPrompt() {
        // A missing switch counts as remember.
        model.unlock(relayInput?.text.toString(), keyInput?.text.toString(), linkCodeInput?.text?.toString(),
            rememberSwitch?.isChecked != false, ChallengeCallback(this))
    }

    // Unlocks with the key saved for the relay; without one the typed key is used.
    fun attemptUnlock() {
        // With the saved key blocked or absent, the typed key is used instead.
        if (savedKeyBlocked || !model.hasStoredKey()) return showUnlockPrompt()
        model.setErrorMessage("Opening your saved key…")
        // Trailing slashes are removed from the relay address, and the current epoch goes with the
        // task, which runs on the controller's executor off the main thread.
        model.executor.execute(RelayCallbackTask(model, model.getRelayUrl().trimEnd('/'), model.epoch,
            linkCodeInput?.text?.toString().orEmpty(), UnlockCallback(this)))
    }

    fun lockApp(preserve: Boolean) {
        lockedOut = true
        // A lock with preserve true leaves the saved key usable; otherwise the next lock screen
        // offers "Use saved key" instead.
        savedKeyBlocked = !preserve
        model.lock()
    }

    fun showTailscaleDialog() {
        showDialog(AlertDialog.Builder(this).setTitle("Connect Tailscale")
            .setMessage("Your relay is reached over your Tailscale network. Open Tailscale and connect, then return here.")
            .setNegativeButton("Close", null)
            .setPositiveButton("Open Tailscale", app.relay.DialogClickHandler(1, this)).create(), null)
    }

    fun showNewTaskDialog() {
        val state = model.stateStore.value ?: return
        // Only connected computers that have at least one workspace are offered.
        val computers = state.snapshot.computers.filterTo(ArrayList()) { it.connected && it.workspaces.isNotEmpty() }
        if (computers.isEmpty()) return model.setErrorMessage("Connect a computer with a project workspace first.")
        val layout = createColumn().apply { setPadding(dp(20), dp(8), dp(20), dp(8)) }
        val task = createEditText(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE, "Describe your task", "Task")
        val computerSpinner = Spinner(this)
        val sourceSpinner = Spinner(this)
        val workspaceSpinner = Spinner(this)
        val modelSpinner = Spinner(this)
        listOf("Task" to task, "Computer" to computerSpinner, "Agent source" to sourceSpinner,
            "Project folder" to workspaceSpinner, "Model" to modelSpinner).forEach { (label, view) ->
            layout.addView(createTextView(13, label, bold = true))
            layout.addView(view.apply { contentDescription = label })
        }
        // These refs are shared by the spinner listeners and the show listener, so each sees the
        // current source list, model list and request number.
        val sources = Ref.ObjectRef<Any?>().apply { element = emptyList<JSONObject>() }
        val models = Ref.ObjectRef<Any?>().apply { element = emptyList<JSONObject>() }
        val request = Ref.IntRef()
        bindSpinner(computerSpinner, computers.map { it.name })
        // Picking a computer refills sources and the source and workspace spinners.
        onSelected(computerSpinner, DeviceListUpdater(computers, computerSpinner, sources as Ref.ObjectRef<ArrayList<JSONObject>>, this, sourceSpinner, workspaceSpinner))
        // The arguments follow requestSourceOptions' parameter order, so picking a source asks for
        // that source's models.
        onSelected(sourceSpinner, ActionRunner(computers as ArrayList<Any?>, computerSpinner, sources as Ref.ObjectRef<Any?>, sourceSpinner,
            workspaceSpinner, request, models, this, modelSpinner, 0))
        // Start has no listener here; DialogShowListener receives the dialog and every input to
        // act on once it is shown.
        val dialog = AlertDialog.Builder(this).setTitle("New agent task").setView(ScrollView(this).apply { addView(layout) })
            .setNegativeButton("Cancel", null).setPositiveButton("Start", null).create()
        dialog.setOnShowListener(DialogShowListener(dialog, task, computerSpinner, sourceSpinner, workspaceSpinner, modelSpinner, this,
            computers, sources as Ref.ObjectRef<List<JSONObject>>, models as Ref.ObjectRef<List<JSONObject>>))
        showDialog(dialog, null)
    }

    // A permission request is approved or denied; a question request gets its choices per question.
    fun showAgentRequestDialog(approval: JSONObject) {
        val agent = model.findSelectedAgent() ?: return
        // A non-empty questions array makes a question request; a missing or empty one makes a
        // permission request.
        val kind = if (approval.optJSONArray("questions")?.length() ?: 0 > 0) "question" else "permission"
        val layout = createColumn().apply { setPadding(dp(20), dp(8), dp(20), dp(8)) }
        layout.addView(createTextView(14, approval.optString("detail"), selectable = true))
        // A LinkedHashMap keeps the answers in question order; each lambda reads its widgets only
        // when the form is submitted.
        val inputs = LinkedHashMap<String, () -> List<String>>()
        RelayUtil.readJsonObjects(approval.optJSONArray("questions"), 30).forEach { question ->
            layout.addView(createTextView(15, question.optString("question"), bold = true).apply { setPadding(0, dp(12), 0, dp(4)) })
            val choices = RelayUtil.readJsonObjects(question.optJSONArray("options"), 30).map { option ->
                CheckBox(this).apply { text = option.optString("label"); tag = option.optString("label") }.also { layout.addView(it) }
            }
            val other = createEditText(InputType.TYPE_CLASS_TEXT, "Other answer", "Other answer").also { layout.addView(it) }
            // getString throws if a question has no id; a repeated id replaces the earlier entry.
            inputs[question.getString("id")] = {
                choices.filter { it.isChecked }.map { it.tag as String } + listOfNotNull(other.text.toString().trim().takeIf(String::isNotEmpty))
            }
        }
        // An empty red line for error messages shown by the form's handlers.
        val status = createTextView(13, "").apply { setTextColor(errorColor) }
        layout.addView(status)
        val dialog = AlertDialog.Builder(this).setTitle(approval.optString("title")).setView(ScrollView(this).apply { addView(layout) })
            .setNeutralButton("Close", null)
            .setPositiveButton(if (kind == "permission") "Approve" else "Send answers", null)
            .apply { if (kind == "permission") setNegativeButton("Deny", null) }.create()
        val id = approval.getString("id")
        // FormShowListener mode 1 attaches the Approve or Send handler, and Deny for permission
        // requests, once the dialog is shown.
        dialog.setOnShowListener(FormShowListener(DeferredComputation(this, agent.qualifiedId, id), ApprovalSubmitter(this, id),
            dialog, status, kind, inputs))
        showDialog(dialog, null)
    }
}
