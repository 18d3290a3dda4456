/*
 * Holds one computer's identity, connection flag, raw source JSON objects and workspace names.
 */
package app.relay

import org.json.JSONObject

data class ComputerInfo(val id: String, val name: String, val platform: String, val connected: Boolean, val sources: List<JSONObject>, val workspaces: List<String>)
