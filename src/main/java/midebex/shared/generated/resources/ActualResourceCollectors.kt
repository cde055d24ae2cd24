/*
 * Declares a lookup map on Res for each resource kind: drawables, strings, string arrays, plurals
 * and fonts. Each is keyed by a String name. Every map here is created empty, so any lookup
 * returns null.
 */
package midebex.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The lazy delegate builds the map once, on first access. It is exposed as a read-only Map
 * although a mutable one backs it.
 */
@ExperimentalResourceApi
public val Res.allDrawableResources: Map<String, DrawableResource> by lazy { mutableMapOf(
) }

@ExperimentalResourceApi
public val Res.allStringResources: Map<String, StringResource> by lazy { mutableMapOf(
) }

@ExperimentalResourceApi
public val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy { mutableMapOf(
) }

@ExperimentalResourceApi
public val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy { mutableMapOf(
) }

@ExperimentalResourceApi
public val Res.allFontResources: Map<String, FontResource> by lazy { mutableMapOf(
) }
