/*
 * Registers one PNG as a lazily built drawable resource with no qualifiers.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package app.stop1984.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ResourceItem

/**
 * The resource object is created on first access and reused afterward.
 */
public val Res.drawable.stop1984_icon: DrawableResource by 
    lazy { org.jetbrains.compose.resources.DrawableResource(
  "drawable:stop1984_icon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(
    setOf(),
    "composeResources/app.stop1984.generated.resources/drawable/stop1984_icon.png",
    -1,
    -1,
)
    )
) }
