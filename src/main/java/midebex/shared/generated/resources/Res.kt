/*
 * Res is the entry point to this module's Compose resources. readBytes and getUri put the module's
 * composeResources folder in front of the given path and pass the result to the library. The
 * nested objects for each resource kind have no members.
 */
package midebex.shared.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  @ExperimentalResourceApi
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/midebex.shared.generated.resources/" + path)

  @ExperimentalResourceApi
  public fun getUri(path: String): String =
      getResourceUri("composeResources/midebex.shared.generated.resources/" + path)

  public object drawable {
  }
  public object string {
  }
  public object array {
  }
  public object plurals {
  }
  public object font {
  }
}
