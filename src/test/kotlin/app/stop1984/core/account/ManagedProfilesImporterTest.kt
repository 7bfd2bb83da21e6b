package app.stop1984.core.account

import app.stop1984.core.profile.ProfileFields
import app.stop1984.core.profile.TunnelType
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals

class ManagedProfilesImporterTest {
    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.encodeToByteArray())

    // Builds a URI in the format documented in ProfileCodec.
    private fun uri(type: String, name: String, user: String = "", password: String = "", domain: String = "edge.test"): String {
        // Only the slots up to NAIVE_PASS_B64 are filled; all others stay empty.
        val slots = MutableList(ProfileFields.NAIVE_PASS_B64 + 1) { "" }
        slots[ProfileFields.VERSION] = "${ProfileFields.CURRENT_VERSION}"
        slots[ProfileFields.TUNNEL_TYPE] = type
        slots[ProfileFields.NAME] = name
        slots[ProfileFields.DOMAIN] = domain
        slots[ProfileFields.NAIVE_USER] = user
        slots[ProfileFields.NAIVE_PASS_B64] = if (password.isEmpty()) "" else b64(password)
        // The password slot uses standard Base64. The newline-joined slots are then encoded with
        // URL-safe Base64 without padding.
        return "stop1984://" + Base64.getUrlEncoder().withoutPadding().encodeToString(slots.joinToString("\n").encodeToByteArray())
    }

    /**
     * The label doubles as the managed label, and the third field is always empty.
     */
    private fun synced(uri: String, source: ProfileCredentialSource, label: String = "p") =
        SyncedProfile(label, uri, "", credentialSource = source, managedLabel = label)

    @Test
    fun importsLegacyProfilesAndRejectsBadOnes() {
        val legacy = synced(uri("naive", "Main", "u", "secret"), ProfileCredentialSource.LEGACY_PLAINTEXT)
        val vless = synced(uri("vless", "V"), ProfileCredentialSource.LEGACY_PLAINTEXT)
        val broken = synced("stop1984://%%%", ProfileCredentialSource.LEGACY_PLAINTEXT)
        // With VLESS disallowed, only the naive profile is imported. Rejections keep input order:
        // VLESS_NOT_ALLOWED first, then PROFILE_PARSE_FAILED.
        val result = ManagedProfilesImporter.import(listOf(legacy, vless, broken), allowVless = false)
        val imported = result.imported.single()
        assertEquals(TunnelType.NAIVE, imported.profile.tunnelType)
        assertEquals("secret", imported.profile.naivePassword)
        assertEquals(emptyList(), imported.syncWarnings)
        assertEquals(listOf(ManagedProfileImportRejectionCode.VLESS_NOT_ALLOWED, ManagedProfileImportRejectionCode.PROFILE_PARSE_FAILED),
            result.rejected.map { it.code })
        // By default VLESS is allowed, so both valid profiles import.
        assertEquals(2, ManagedProfilesImporter.import(listOf(legacy, vless)).imported.size)
    }

    @Test
    fun credentialFreeProfilesDropOwnSecretsAndKeepExistingOnes() {
        val envelopeWithSecret = synced(uri("naive", "Main", "u", "leaked"), ProfileCredentialSource.MANAGED_ENVELOPE)
        // A secret inside a managed envelope is dropped and the import records
        // MANAGED_SECRETS_DISCARDED.
        val stripped = ManagedProfilesImporter.import(listOf(envelopeWithSecret)).imported.single()
        assertEquals("", stripped.profile.naivePassword)
        assertEquals(listOf(ManagedProfileSyncWarning.MANAGED_SECRETS_DISCARDED), stripped.syncWarnings)

        val existing = synced(uri("naive", "Old name", "u", "kept"), ProfileCredentialSource.LEGACY_PLAINTEXT)
        val other = synced(uri("naive", "Other", "x", "other", domain = "else.test"), ProfileCredentialSource.LEGACY_PLAINTEXT)
        val envelope = synced(uri("naive", "Main"), ProfileCredentialSource.MANAGED_ENVELOPE)
        // The existing profile shares the envelope's domain. Its username and password are kept
        // while the name comes from the envelope, and no warning is raised.
        val kept = ManagedProfilesImporter.import(listOf(envelope), listOf(existing)).imported.single()
        assertEquals("kept", kept.profile.naivePassword)
        assertEquals("u", kept.profile.naiveUsername)
        assertEquals("Main", kept.profile.name)
        assertEquals(emptyList(), kept.syncWarnings)
        // An existing profile with a different domain, user and password gives nothing, so the
        // password stays empty.
        assertEquals("", ManagedProfilesImporter.import(listOf(envelope), listOf(other)).imported.single().profile.naivePassword)
    }
}
