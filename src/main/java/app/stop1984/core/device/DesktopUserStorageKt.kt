/*
 * Prepares storage directories and files so that only the current user can reach them. Both public
 * entry points first reject symbolic links and special files. On Windows they then set the owner
 * and replace the ACL through three icacls runs; elsewhere they set owner-only POSIX permissions.
 * The Windows path takes the user's SID from the process token and the icacls location from the
 * system directory.
 */
@file:JvmName("DesktopUserStorageKt")

package app.stop1984.core.device

import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinNT
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.PosixFilePermission
import java.util.concurrent.TimeUnit

fun ensureDesktopUserStorageDirectory(
  path: Path,
  osName: String = System.getProperty("os.name").orEmpty(),
) {
  Files.createDirectories(path)
  requireSafeStorageType(path, expectedDirectory = true)
  if (osName.contains("Windows", ignoreCase = true)) {
    applyWindowsStorageAcl(path, directory = true)
  } else {
    setPosixPermissions(
      path,
      setOf(
        PosixFilePermission.OWNER_READ,
        PosixFilePermission.OWNER_WRITE,
        PosixFilePermission.OWNER_EXECUTE,
      ),
    )
  }
}

fun hardenDesktopUserStorageFile(
  path: Path,
  osName: String = System.getProperty("os.name").orEmpty(),
) {
  requireSafeStorageType(path, expectedDirectory = false)
  if (osName.contains("Windows", ignoreCase = true)) {
    applyWindowsStorageAcl(path, directory = false)
  } else {
    setPosixPermissions(
      path,
      setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
    )
  }
}

/**
 * For a directory a grant reads *<sid>:(OI)(CI)F so that files created inside inherit it; for a
 * file it reads *<sid>:F.
 */
private fun windowsStorageAclArguments(
  path: Path,
  userSid: String,
  directory: Boolean,
): List<String> {
  // The pattern limits the SID to digits and dashes before it is placed into a command argument.
  require(userSid.matches(Regex("""S-[0-9-]+"""))) { "Invalid Windows user SID" }
  val inheritance = if (directory) "(OI)(CI)" else ""
  return listOf(
    path.toAbsolutePath().normalize().toString(),
    "/inheritance:r",
    "/grant:r",
    "*$userSid:$inheritance" + "F",
    "*S-1-5-18:$inheritance" + "F",
  )
}

private fun applyWindowsStorageAcl(path: Path, directory: Boolean) {
  val userSid = currentWindowsUserSid()
  val icacls = system32Executable("icacls.exe")
  val pathArgument = path.toAbsolutePath().normalize().toString()
  // Order matters: the owner is set first, /reset then restores inherited defaults, and the last
  // run removes inheritance and leaves only the two full-control grants.
  runWindowsAclCommand(listOf(icacls, pathArgument, "/setowner", "*$userSid"))
  runWindowsAclCommand(listOf(icacls, pathArgument, "/reset"))
  runWindowsAclCommand(
    listOf(icacls) + windowsStorageAclArguments(path, userSid, directory),
  )
}

private fun runWindowsAclCommand(command: List<String>) {
  val process = ProcessBuilder(command)
    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
    .redirectError(ProcessBuilder.Redirect.DISCARD)
    .start()
  // Output is discarded so the child cannot block on a full pipe; on timeout the message lambda
  // kills the process before check throws.
  check(process.waitFor(5, TimeUnit.SECONDS)) {
    process.destroyForcibly()
    "Desktop state ACL update timed out"
  }
  // A non-zero icacls exit becomes an IllegalStateException.
  check(process.exitValue() == 0) { "Desktop state ACL update failed" }
}

private fun requireSafeStorageType(path: Path, expectedDirectory: Boolean) {
  val attributes =
    Files.readAttributes(
      path,
      BasicFileAttributes::class.java,
      LinkOption.NOFOLLOW_LINKS,
    )
  // NOFOLLOW_LINKS reads the link itself rather than its target, so a symlink at the path is
  // caught here.
  require(!attributes.isSymbolicLink && !attributes.isOther) { "Desktop state link rejected" }
  if (expectedDirectory) {
    require(attributes.isDirectory) { "Desktop state directory is unavailable" }
  } else {
    require(attributes.isRegularFile) { "Desktop state file is unavailable" }
  }
}

private fun currentWindowsUserSid(): String {
  val token = WinNT.HANDLEByReference()
  check(
    Advapi32.INSTANCE.OpenProcessToken(
      Kernel32.INSTANCE.GetCurrentProcess(),
      WinNT.TOKEN_QUERY,
      token,
    ),
  ) { throw Win32Exception(Kernel32.INSTANCE.GetLastError()) }
  return try {
    Advapi32Util.getTokenAccount(token.value).sidString
  } finally {
    Kernel32.INSTANCE.CloseHandle(token.value)
  }
}

private fun system32Executable(name: String): String {
  // No path separators are allowed, so the name is joined to the system directory as a single
  // entry.
  require(name.matches(Regex("""[A-Za-z0-9._-]+"""))) {
    "Invalid Windows system executable"
  }
  val buffer = Memory(32_768L * Native.WCHAR_SIZE)
  val length = Function
    .getFunction("Kernel32", "GetSystemDirectoryW", Function.ALT_CONVENTION)
    .invokeInt(arrayOf(buffer, 32_768))
  // GetSystemDirectoryW returns the copied length without the terminator, 0 on failure, or the
  // required size when the buffer is too small, so only 1..32767 passes.
  check(length in 1..32_767) { "Windows system directory is unavailable" }
  val directory = buffer.getWideString(0)
  check(directory.length == length) { "Windows system directory result is invalid" }
  return Path.of(directory, name).toString()
}

private fun setPosixPermissions(path: Path, permissions: Set<PosixFilePermission>) {
  // Failures, such as on a file system without POSIX attributes, are ignored.
  runCatching { Files.setPosixFilePermissions(path, permissions) }
}
