/*
 * Written by hand in place of the Compose Gradle plugin's generated accessor (the Maven build has
 * no such plugin): Res.drawable is extended by Drawable0_commonMain.kt, and readBytes reads a file
 * that ships on the classpath under composeResources/app.stop1984.generated.resources/.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package app.stop1984.generated.resources

import org.jetbrains.compose.resources.readResourceBytes

public object Res {
    public object drawable

    public suspend fun readBytes(path: String): ByteArray =
        readResourceBytes("composeResources/app.stop1984.generated.resources/$path")
}
