package app.relay

import org.json.JSONObject

/**
 * sources stay raw JSON. Choosing a destination reads their boolean flags.
 */
internal data class Computer(val id: String, val name: String, val platform: String, val connected: Boolean, val sources: List<JSONObject>, val workspaces: List<String>)
