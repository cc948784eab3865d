/*
 * Checks which client properties a schema registry configuration produces for each kind of
 * authentication. User-info basic authentication writes the credentials under both the plain key
 * and the key prefixed with schema.registry. No authentication adds nothing. Additional properties
 * are merged in last, so they replace a derived value with the same key.
 */
package io.alrelin.kafka.schemaregistry

import io.alrelin.kafka.schemaregistry.SchemaRegistryAuth.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class SchemaRegistryConfigTest {
  private val url = "http://localhost:8081"

  @Test def basicUserInfoGivesAuthProperties(): Unit =
    assertEquals(
      Map("basic.auth.credentials.source" -> "USER_INFO", "basic.auth.user.info" -> "bob:pw", "schema.registry.basic.auth.user.info" -> "bob:pw", "x" -> "1"),
      SchemaRegistryConfig(url, SchemaRegistryAuthBasicUserInfo("bob", "pw"), Map("x" -> "1")).allProperties
    )

  @Test def noAuthAndBearerWithAdditionalPropertiesWinning(): Unit = {
    assertEquals(Map("x" -> "1"), SchemaRegistryConfig(url, NoAuth, Map("x" -> "1")).allProperties)
    // The additional bearer.auth.token replaces the static token, while the credentials source
    // derived from the auth setting stays.
    assertEquals(
      Map("bearer.auth.credentials.source" -> "STATIC_TOKEN", "bearer.auth.token" -> "override"),
      SchemaRegistryConfig(url, SchemaRegistryAuthBearerStatic("t0k"), Map("bearer.auth.token" -> "override")).allProperties
    )
  }
}
