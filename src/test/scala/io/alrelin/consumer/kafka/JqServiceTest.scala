/*
 * Pins down how jq expressions project a JSON document in two output styles. The JSON style gives
 * a single result as compact JSON, several results as a JSON array, and no result as an empty
 * string. The string style prints strings unquoted and joins several results with commas. Both
 * styles report a bad expression or bad input as a Left.
 */
package io.alrelin.consumer.kafka

import io.circe.Json
import io.circe.parser.parse
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class JqServiceTest {
  private val json = """{"a":{"b":"x"},"items":[{"id":1},{"id":"z"}],"none":[]}"""

  @Test def projectsAsJson(): Unit = {
    assertEquals(Right("""{"b":"x"}"""), JqService.projectAsJson(".a", json))
    assertEquals(Right(""), JqService.projectAsJson(".none[]", json))
    // Several results are wrapped in one array, so the output is parsed before it is compared,
    // which keeps spacing out of the assertion.
    assertEquals(Right(Json.arr(Json.fromInt(1), Json.fromString("z"))), JqService.projectAsJson(".items[].id", json).flatMap(parse))
  }

  @Test def projectsAsString(): Unit = {
    assertEquals(Right("x"), JqService.projectAsString(".a.b", json))
    assertEquals(Right(""), JqService.projectAsString(".none[]", json))
    assertEquals(Right("1,z"), JqService.projectAsString(".items[].id", json))
  }

  @Test def badExpressionOrJsonIsLeft(): Unit = {
    assertTrue(JqService.projectAsJson(".a[", json).isLeft)
    assertTrue(JqService.projectAsString(".a", "{oops").isLeft)
  }
}
