/*
 * Checks ConsumeFilter decisions on single records. It covers the flow built from a filter,
 * patterns over key, value, header names and header values, and regex, JSON path, schema id and
 * size filters. It also covers And, Or and Not, including when a side is never deserialized.
 * Records come from TestSupport, and each check runs the flow's effect synchronously.
 */
package io.alrelin.consumer.kafka

import io.alrelin.TestSupport.*
import io.alrelin.consumer.kafka.AlrelinConsumer.FilterException
import io.alrelin.consumer.kafka.ConsumeFilter.*
import io.alrelin.consumer.kafka.Domain.{ConsumeFlow, Message}
import io.alrelin.consumer.kafka.FilteredRecord.{Content, RejectedRecord, SelectedRecord}
import io.alrelin.consumer.kafka.FilterResult.FilteringError.ConsumerException
import io.alrelin.serde.deserializers.Deserializers
import io.alrelin.serde.domain.DeserializedData
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import zio.kafka.serde.Deserializer

import java.nio.ByteBuffer

class ConsumeFilterTest {

  private type D = Deserializer[Any, Option[DeserializedData]]
  /**
   * Adapts a zio-kafka deserializer to a per-record function, run synchronously on the record's
   * key or value.
   */
  private def side(d: D, key: Boolean): Message => Option[DeserializedData] =
    r => run(d.deserialize(r.topic, r.headers, if (key) r.key else r.value))

  private def flow(filter: ConsumeFilter, value: D = Deserializers.stringDeserializer) =
    ConsumeFlow(ConsumeFrom.Earliest, side(Deserializers.stringDeserializer, true), side(value, false), filter, ConsumeLimit.untilTheLatestOffset, None)

  private def result(filter: ConsumeFilter, r: Message, value: D = Deserializers.stringDeserializer): FilterResult =
    // Builds the flow, then tests its filter with the flow's own key and value deserializers, as
    // the consumer would.
    run(flow(filter, value).flatMap(f => f.filter.test(r, f.keyDeserializer.deserialize(r), f.valueDeserializer.deserialize(r))))

  private def matches(filter: ConsumeFilter, r: Message): Boolean = result(filter, r).matching

  /**
   * Key "Key-1" and value "Banana split" (12 bytes), plus a header whose value is null.
   */
  private val rec = text("Key-1", "Banana split", "Trace-Id" -> "ABC-123", "empty" -> null)

  @Test def flowSelectsRecordsMatchingTheFilter(): Unit = {
    val f       = run(flow(Contains(valuePattern = Some("AN"))))
    val decide  = Filtering.filterRecords(f.filter, f.keyDeserializer, f.valueDeserializer)
    val banana  = run(decide(text("k1", "banana")))
    assertTrue(banana.isMatching)
    assertEquals(Some("banana"), run(banana.asInstanceOf[SelectedRecord].deserializedValue).map(_.value))
    assertTrue(run(decide(text("k2", "cherry"))).isInstanceOf[RejectedRecord])
  }

  @Test def patternFiltersOnKeyValueAndHeaders(): Unit = {
    assertTrue(matches(Contains(keyPattern = Some("KEY")), rec))
    assertTrue(matches(Contains(valuePattern = Some("split")), rec))
    assertTrue(matches(Contains(headerKeyPattern = Some("trace")), rec))
    assertTrue(matches(Contains(headerValuePattern = Some("abc")), rec))
    // With two patterns given, both must hold: the key matches, but the value pattern fails, so
    // the whole filter fails.
    assertFalse(matches(Contains(Some("key"), Some("cherry")), rec))
    // A null key matches no non-empty pattern, yet the empty pattern matches it.
    assertFalse(matches(Contains(keyPattern = Some("k")), text(null, "v")))
    assertTrue(matches(Contains(keyPattern = Some("")), text(null, "v")))
    assertTrue(matches(DoesNotContain(valuePattern = Some("cherry"), headerKeyPattern = Some("span")), rec))
    // DoesNotContain fails as soon as one given pattern is found: the header value ABC-123
    // contains 123.
    assertFalse(matches(DoesNotContain(valuePattern = Some("cherry"), headerValuePattern = Some("123")), rec))
    assertTrue(matches(Equals(keyPattern = Some("KEY-1"), headerKeyPattern = Some("trace-id"), headerValuePattern = Some("abc-123")), rec))
    assertFalse(matches(Equals(valuePattern = Some("banana")), rec))
    assertTrue(matches(Regex(keyPattern = Some("-\\d$"), valuePattern = Some("an+a"), headerKeyPattern = Some("^T"), headerValuePattern = Some("\\d{3}")), rec))
    // Regexes are searched within the text, as "an+a" shows, so ^split fails only because the
    // value starts with Banana.
    assertFalse(matches(Regex(valuePattern = Some("^split")), rec))
  }

  @Test def badRegexFailsTheFlow(): Unit =
    for (filter <- Seq(Regex(headerKeyPattern = Some("(")), Or(Seq(NoFilter, And(Seq(Not(Regex(valuePattern = Some("[a-")))))))))
      assertTrue(runExit(flow(filter)).causeOption.flatMap(_.failureOption).exists(_.isInstanceOf[FilterException]), filter.toString)

  @Test def jsonPathSchemaIdAndSize(): Unit = {
    val json = text("""{"id":"K1"}""", """{"a":{"b":[1,2]},"s":"x"}""")
    // .id reads the key and .a.b[1] the value; the expected text is compared with case kept, as
    // the k1 against K1 check shows.
    assertTrue(matches(JsonPath(Some(".id"), Some("K1"), Some(".a.b[1]"), Some("2")), json))
    assertFalse(matches(JsonPath(keyPath = Some(".id"), keyExpected = Some("k1")), json))
    assertFalse(matches(JsonPath(valuePath = Some(".s"), valueExpected = Some("x")), rec))
    // Six bytes: a 0 magic byte, the 4-byte big-endian schema id, then one payload byte, the
    // framing the SchemaId filter reads.
    def framed(id: Int) = ByteBuffer.allocate(6).put(0.toByte).putInt(id).put(1.toByte).array()
    val sr = record(framed(42), framed(7))
    assertTrue(matches(SchemaId(Some(42), Some(7)), sr))
    assertFalse(matches(SchemaId(valueSchemaId = Some(42)), sr))
    // A first byte of 1 is not the magic byte, so no schema id is read, and even id 0 does not
    // match.
    assertFalse(matches(SchemaId(keySchemaId = Some(0)), record(Array[Byte](1, 0, 0, 0, 0), null)))
    // The value is 12 bytes long: AboveSize(11) matches and AboveSize(12) does not, so the
    // comparison is strict.
    assertTrue(matches(AboveSize(11), rec))
    assertFalse(matches(AboveSize(12), rec))
  }

  @Test def combinatorsShortCircuitAndNegate(): Unit = {
    val badJson = text("k", "not json")
    val valueFilter = Contains(valuePattern = Some("x"))
    // A value filter over unparseable JSON yields a non-match that carries the load failure,
    // rather than failing the run.
    val failed = result(valueFilter, badJson, Deserializers.jsonDeserializer)
    assertFalse(failed.matching)
    assertTrue(failed.value.isInstanceOf[Content.LoadFailed])
    assertTrue(failed.filteringError.exists(_.isInstanceOf[ConsumerException]))
    // Each combinator is decided by its key filter alone (false for And, true for Or), so the
    // value is never deserialized: it stays NotLoaded, with no error.
    val skipped = Seq(And(Seq(Contains(keyPattern = Some("zz")), valueFilter)), Or(Seq(Contains(keyPattern = Some("K")), valueFilter)))
    for (f <- skipped) {
      val r = result(f, badJson, Deserializers.jsonDeserializer)
      assertEquals((f.isInstanceOf[Or], Content.NotLoaded, None), (r.matching, r.value, r.filteringError), f.toString)
    }
    // An empty And and an empty Or both match, so Not of an empty Or does not.
    assertTrue(matches(And(Nil), rec) && matches(Or(Nil), rec) && !matches(Not(Or(Nil)), rec))
    assertTrue(matches(Or(Seq(Contains(keyPattern = Some("zz")), Contains(valuePattern = Some("split")))), rec))
    assertTrue(matches(Not(Regex(valuePattern = Some("^cherry"))), rec))
    assertFalse(matches(Not(Equals(keyPattern = Some("key-1"))), rec))
    assertTrue(matches(Not(DoesNotContain(valuePattern = Some("BANANA"))), rec))
    assertFalse(matches(Not(AboveSize(1)), rec))
    assertTrue(matches(Not(Not(Contains(valuePattern = Some("banana")))), rec))
    assertFalse(matches(Not(Not(Contains(valuePattern = Some("cherry")))), rec))
  }
}
