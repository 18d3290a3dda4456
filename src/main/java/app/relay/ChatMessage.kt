/*
 * Immutable chat entry made of id, role, title and text, compared by value.
 */
package app.relay

data class ChatMessage(
    val id: String,
    val role: String,
    val title: String,
    val text: String,
) {
}
