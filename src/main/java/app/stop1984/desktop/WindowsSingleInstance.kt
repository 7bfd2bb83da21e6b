/*
 * Keeps one desktop instance per Windows user and session, using a named mutex and a named
 * auto-reset event that a DACL restricts to SYSTEM and the current user. acquireOrActivate either
 * returns an owner object or, when the mutex already exists, signals the event so the running
 * instance wakes, and then returns null. The owner runs a daemon thread that waits on the event
 * and passes each signal to its dispatcher. This continues until close sets the flag, wakes the
 * thread and releases both handles.
 */
package app.stop1984.desktop

import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.util.concurrent.atomic.AtomicBoolean

internal class WindowsSingleInstance private constructor(
    private val mutex: WinNT.HANDLE,
    private val activationEvent: WinNT.HANDLE,
    private val kernel32: Kernel32,
) : AutoCloseable {
    /**
     * Set only by close. The waiting thread checks it after every wake, so the SetEvent sent by
     * close ends the loop instead of reaching the handler.
     */
    private val closed = AtomicBoolean(false)
    private val dispatcher = ActivationDispatcher()

    /**
     * The thread starts as soon as the object is constructed, so activations can arrive before
     * setActivationHandler is called. Daemon status keeps it from holding the JVM open.
     */
    private val activationThread = Thread(
        ::waitForActivation,
        "stop1984-desktop-activation",
    ).apply {
        isDaemon = true
        start()
    }

    fun setActivationHandler(handler: (() -> Unit)?) {
        dispatcher.setHandler(handler)
    }

    private fun waitForActivation() {
        while (!closed.get()) {
            // Any other wait result ends the thread silently.
            when (kernel32.WaitForSingleObject(activationEvent, WinBase.INFINITE)) {
                WinBase.WAIT_OBJECT_0 -> {
                    if (!closed.get()) {
                        // A throwing handler is reported and swallowed, so the loop keeps serving
                        // later activations.
                        runCatching { dispatcher.signal() }
                            .onFailure { System.err.println("Stop1984 activation handler failed") }
                    }
                }
                WinBase.WAIT_FAILED -> {
                    if (!closed.get()) {
                        System.err.println("Stop1984 activation wait failed: ${kernel32.GetLastError()}")
                    }
                    return
                }
                else -> return
            }
        }
    }

    override fun close() {
        // Only the first call gets past this line. The handler is cleared before the wake-up so a
        // signal racing with close cannot run it. The thread then gets up to two seconds before
        // the handles are closed.
        if (!closed.compareAndSet(false, true)) return
        dispatcher.setHandler(null)
        kernel32.SetEvent(activationEvent)
        activationThread.join(2_000)
        kernel32.CloseHandle(mutex)
        kernel32.CloseHandle(activationEvent)
    }

    companion object {
        fun acquireOrActivate(
            kernel32: Kernel32,
            advapi32: Advapi32,
        ): WindowsSingleInstance? {
            val identity = currentIdentity(kernel32, advapi32)
            val names = singleInstanceObjectNames(identity.userSid, identity.sessionId)
            val descriptor = PointerByReference()
            // Revision 1 is the SDDL revision. The system allocates the descriptor, and the
            // finally block below frees it with LocalFree whether creation succeeds or throws.
            if (!SddlAdvapi32.INSTANCE.ConvertStringSecurityDescriptorToSecurityDescriptor(
                    singleInstanceSecurityDescriptor(identity.userSid),
                    1,
                    descriptor,
                    null,
                )
            ) {
                throw Win32Exception(kernel32.GetLastError())
            }
            // write copies these fields into native memory; that must happen before the structure
            // is passed to CreateEvent and CreateMutex.
            val attributes = WinBase.SECURITY_ATTRIBUTES().apply {
                dwLength = WinDef.DWORD(size().toLong())
                lpSecurityDescriptor = descriptor.value
                bInheritHandle = false
            }.also(WinBase.SECURITY_ATTRIBUTES::write)

            val event: WinNT.HANDLE
            val mutex: WinNT.HANDLE
            val createMutexError: Int
            try {
                // The event is auto-reset and starts unsignaled, so each SetEvent wakes the
                // waiting thread once. If an event with this name already exists, the call returns
                // a handle to the running instance's event.
                event = kernel32.CreateEvent(
                    attributes,
                    false,
                    false,
                    names.activationEvent,
                ) ?: throw Win32Exception(kernel32.GetLastError())
                mutex = kernel32.CreateMutex(attributes, false, names.mutex)
                    ?: throw Win32Exception(kernel32.GetLastError()).also {
                        kernel32.CloseHandle(event)
                    }
                // This is read right after CreateMutex, before another call can overwrite it.
                // ERROR_ALREADY_EXISTS is the only sign of a second instance, because the handle
                // is valid either way.
                createMutexError = kernel32.GetLastError()
            } finally {
                kernel32.LocalFree(descriptor.value)
            }

            val alreadyExists = createMutexError == WinError.ERROR_ALREADY_EXISTS
            if (alreadyExists) {
                val signaled = kernel32.SetEvent(event)
                // The error is captured before CloseHandle can replace it. Both handles are closed
                // even when signaling failed, and only then is the failure thrown.
                val lastError = if (signaled) 0 else kernel32.GetLastError()
                kernel32.CloseHandle(mutex)
                kernel32.CloseHandle(event)
                if (!signaled) throw Win32Exception(lastError)
                return null
            }
            return WindowsSingleInstance(mutex, event, kernel32)
        }

        private fun currentIdentity(
            kernel32: Kernel32,
            advapi32: Advapi32,
        ): WindowsUserIdentity {
            // The token is opened for query only and is closed in finally after the SID string is
            // read, so it is released even when the lookup throws.
            val token = WinNT.HANDLEByReference()
            if (!advapi32.OpenProcessToken(
                    kernel32.GetCurrentProcess(),
                    WinNT.TOKEN_QUERY,
                    token,
                )
            ) {
                throw Win32Exception(kernel32.GetLastError())
            }
            val userSid = try {
                Advapi32Util.getTokenAccount(token.value).sidString
            } finally {
                kernel32.CloseHandle(token.value)
            }

            val sessionId = IntByReference()
            if (!kernel32.ProcessIdToSessionId(kernel32.GetCurrentProcessId(), sessionId)) {
                throw Win32Exception(kernel32.GetLastError())
            }
            return WindowsUserIdentity(userSid = userSid, sessionId = sessionId.value)
        }
    }
}
