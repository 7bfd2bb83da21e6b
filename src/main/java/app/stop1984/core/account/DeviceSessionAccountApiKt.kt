/*
 * Accepts only the base64url alphabet; the '=' padding character is rejected.
 */
package app.stop1984.core.account

internal fun isBase64UrlCharacter(value: Char): Boolean =
    value in 'A'..'Z' ||
        value in 'a'..'z' ||
        value in '0'..'9' ||
        value == '-' ||
        value == '_'
