/*
 * List header data keyed "device:" plus the computer id; toString leaves that key out.
 */
package app.relay

data class DeviceHeaderItem(val computer: ComputerInfo, val online: Boolean, val count: Int) : ListItem("device:${computer.id}") {
    override fun toString(): String = "Header(computer=$computer, online=$online, count=$count)"
}
