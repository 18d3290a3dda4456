package app.relay

import org.json.JSONObject

/** A row of the agent and chat lists; rows with the same key are the same row. */
sealed class ListItem(val key: String)

enum class ConnectionStatus { LIVE, LOCKED, CONNECTING, OFFLINE, FAILED }

enum class Screen { LOCK, COMPUTERS, AGENTS, DETAIL }

/** The state RelayController publishes: the lock-screen message, the session and its snapshot. */
data class AgentSession(
    val message: String? = "",
    val keyRejected: Boolean = false,
    val active: Boolean = false,
    val status: ConnectionStatus = ConnectionStatus.LOCKED,
    val snapshot: Snapshot = Snapshot(emptyList(), emptyList()),
    val sending: Boolean = false,
) {
    val locked get() = active
    val connection get() = status
    val busy get() = sending
    val agents get() = snapshot
    val devices get() = status
}

class KeyChangedError(message: String) : Exception(message)

typealias Key = ListItem
typealias SidebarItem = ListItem
typealias DeviceListItem = ListItem
internal typealias TaskItem = ChatKey
internal typealias HintItem = EmptyKey
typealias DeviceHeader = DeviceHeaderItem
typealias ChatState = AgentSession
typealias ConnectionMode = ConnectionStatus
typealias ViewMode = Screen
typealias Computer = ComputerInfo
typealias Device = ComputerInfo
typealias AgentInfo = Agent
typealias AgentMessage = ChatMessage
typealias AgentApproval = JSONObject
typealias RelayClient = ApiClient
typealias RelayModel = RelayController
typealias BiometricChallengeSigner = PublicKeyHolder
typealias PendingChallenge = UnlockContext
typealias RequestException = RequestError
typealias RelayException = RequestError
typealias ActionClickListener = ClickAction
typealias ActivityCallback = MainCallback
typealias DeviceOpenAction = MainCallback
typealias ContextWatcher = FilterTextWatcher
typealias ItemDiffCallback<T> = DiffCallback<T>
typealias ReplaceDraftListener = DeviceDialogListener
typealias RequestForm = DeferredComputation
typealias TransferDialogCallback = ActionThunk<Unit>

/** Short forms the controller's callers use for LiveData's value. */
fun <T> androidx.lifecycle.MutableLiveData<T>.g(value: T) = setValue(value)
fun <T> androidx.lifecycle.LiveData<T>.d(): T? = value
