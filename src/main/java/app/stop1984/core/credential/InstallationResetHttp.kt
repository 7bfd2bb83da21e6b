/*
 * Exchanges one reset operation's exact body for a typed HTTP result.
 */
package app.stop1984.core.credential

interface InstallationResetHttp {
  suspend fun exchange(
      operation: ResetHttpOperation,
      exactBody: String
  ): CredentialHttpResult<ResetHttpResponse>
}
