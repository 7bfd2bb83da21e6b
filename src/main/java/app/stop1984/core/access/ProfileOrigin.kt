/*
 * Where a profile came from; ProfileAccessPolicy picks its rules by this.
 */
package app.stop1984.core.access

enum class ProfileOrigin { STOP1984_MANAGED, USER_LOCAL, EXTERNAL_SUBSCRIPTION, TEMPORARY }
