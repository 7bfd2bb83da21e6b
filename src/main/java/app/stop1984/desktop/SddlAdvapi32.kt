/*
 * Declares a JNA stdcall binding to Advapi32 that converts an SDDL string into a binary security
 * descriptor, returned through the pointer reference.
 */
package app.stop1984.desktop

import com.sun.jna.Native
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

internal interface SddlAdvapi32 : StdCallLibrary {
    fun ConvertStringSecurityDescriptorToSecurityDescriptor(
        stringSecurityDescriptor: String,
        stringSDRevision: Int,
        securityDescriptor: PointerByReference,
        securityDescriptorSize: IntByReference?,
    ): Boolean

    companion object {
        /**
         * DEFAULT_OPTIONS maps the call to the Unicode or ANSI Windows export, as JNA is
         * configured.
         */
        val INSTANCE: SddlAdvapi32 = Native.load(
            "Advapi32",
            SddlAdvapi32::class.java,
            W32APIOptions.DEFAULT_OPTIONS,
        )
    }
}
