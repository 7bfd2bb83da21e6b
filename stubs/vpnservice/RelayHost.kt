/*
 * Stand-in for the Windows host the VPN service starts desktop programs on: reports a Windows
 * os.name for the relay's one initialization only (as Windows would), restores the real value,
 * then runs the named program's main with the remaining arguments.
 */
package stubs.vpnservice

import app.stop1984.desktop.initializeDesktopVpnRelay
import java.lang.reflect.InvocationTargetException

fun main(args: Array<String>) {
    val osName = System.getProperty("os.name")
    System.setProperty("os.name", "Windows 11")
    try {
        initializeDesktopVpnRelay()
    } finally {
        System.setProperty("os.name", osName)
    }
    try {
        Class.forName(args[0]).getMethod("main", Array<String>::class.java)
            .invoke(null, args.copyOfRange(1, args.size))
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }
}
