/*
 * Picks the platform secret protector from os.name and provides the byte-prefix check used when
 * stored sessions are read.
 */
@file:JvmName("DesktopDeviceSessionProviderKt")

package app.stop1984.core.device

internal fun defaultSecretProtector(): DeviceSessionSecretProtector =
  if (System.getProperty("os.name").contains("Windows", ignoreCase = true)) {
    WindowsDpapiDeviceSessionProtector
  } else {
    OwnerOnlyFileDeviceSessionProtector
  }

fun desktopCurrentUserSecretProtector(): DeviceSessionSecretProtector = defaultSecretProtector()

/**
 * The size check comes first so indexing stays in range; an empty prefix always matches.
 */
internal fun ByteArray.startsWith(prefix: ByteArray): Boolean =
  size >= prefix.size && prefix.indices.all { this[it] == prefix[it] }
