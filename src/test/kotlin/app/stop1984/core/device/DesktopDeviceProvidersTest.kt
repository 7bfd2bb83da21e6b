/*
 * Checks the desktop device-id and session providers in a temporary directory. Off Windows the id
 * is generated and kept in an owner-only file, and it is regenerated when the file holds an
 * invalid id. On Windows it comes from the registry command output, whatever the case of the GUID,
 * and no file is written. The session token is created once and stored after a fixed header; a
 * truncated file makes getCredentials throw and leaves the file as it was.
 */
package app.stop1984.core.device

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DesktopDeviceProvidersTest {
    private val dir: Path = createTempDirectory("s84-device")

    @Test
    fun generatedDeviceIdIsStableAndStoredOwnerOnly() {
        val path = dir.resolve("Stop1984/device-id.txt")
        // The registry lambda throws, so on Linux the provider must never call it.
        val first = DesktopDeviceIdProvider(path, { error("no registry") }, "Linux").getDeviceId()
        assertTrue(first.matches(Regex("[0-9a-f]{16}")))
        assertEquals(first, DesktopDeviceIdProvider(path, { error("no registry") }, "Linux").getDeviceId())
        // The permission check needs a file system with POSIX attributes.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(path)))
        Files.writeString(path, "bad id!")
        // An invalid stored id is replaced with a new one instead of causing a failure.
        assertNotEquals(first, DesktopDeviceIdProvider(path, { error("unused") }, "Linux").getDeviceId())
    }

    @Test
    fun windowsUsesTheMachineGuid() {
        val guid = "8F3B2C1D-1111-2222-3333-444455556666"
        val output = "\r\nHKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Cryptography\r\n    MachineGuid    REG_SZ    $guid\r\n"
        val path = dir.resolve("unused/device-id.txt")
        val upper = DesktopDeviceIdProvider(path, { output }, "Windows 11").getDeviceId()
        // The same GUID in lower case gives the same id, so the case of the registry output does
        // not matter.
        assertEquals(upper, DesktopDeviceIdProvider(path, { output.lowercase() }, "Windows 11").getDeviceId())
        assertTrue(Files.notExists(path))
        // The same registry output is ignored on Linux, and the generated id differs.
        assertNotEquals(upper, DesktopDeviceIdProvider(dir.resolve("id.txt"), { output }, "Linux").getDeviceId())
    }

    @Test
    fun sessionTokenIsCreatedOnceStoredAndFailsClosed() {
        val path = dir.resolve("Stop1984/device-session-v1.bin")
        val provider = DesktopDeviceSessionProvider(path, OwnerOnlyFileDeviceSessionProtector)
        // Before anything is written there are no existing credentials; getCredentials then
        // creates them.
        assertNull(provider.getExistingCredentials())
        val credentials = provider.getCredentials()
        assertEquals(1, credentials.version)
        assertEquals(43, credentials.token.length)
        assertEquals(credentials, DesktopDeviceSessionProvider(path, OwnerOnlyFileDeviceSessionProtector).getCredentials())
        assertEquals(credentials, DesktopDeviceSessionProvider(path, OwnerOnlyFileDeviceSessionProtector).getExistingCredentials())
        // File layout with this protector: an ASCII header, a NUL byte, then the 43-character
        // token as plain bytes.
        assertContentEquals("S84DS1\u0000${credentials.token}".encodeToByteArray(), Files.readAllBytes(path))
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(path)))

        Files.write(path, "S84DS1\u0000short".encodeToByteArray())
        // A short token fails closed: it throws, and the file bytes checked below stay untouched.
        assertFailsWith<IllegalStateException> { DesktopDeviceSessionProvider(path, OwnerOnlyFileDeviceSessionProtector).getCredentials() }
        assertContentEquals("S84DS1\u0000short".encodeToByteArray(), Files.readAllBytes(path))
    }
}
