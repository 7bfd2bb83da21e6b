/*
 * A handle to an armed relaunch; cancel withdraws it when installation fails.
 */
package app.stop1984.desktop

fun interface DesktopUpdateRelaunchHandle { fun cancel() }
