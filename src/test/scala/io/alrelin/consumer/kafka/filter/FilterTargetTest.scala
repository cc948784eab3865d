/*
 * Evaluates filter targets against text records, checking how key, value and header conditions
 * combine and when a condition does not match. Each target goes through
 * FilterTargetCompat.toFilter and is tested with the key read as a string and the value read by a
 * chosen deserializer, which defaults to string. The cases cover strict size bounds, null
 * handling, schema ids from deserialization metadata, string, numeric and JSON-path comparisons,
 * and short-circuiting in AllOf and OneOf. When a value is never needed it is never deserialized.
 */
package io.alrelin.consumer.kafka.filter

import io.alrelin.TestSupport.*
import io.alrelin.consumer.kafka.Domain.{Deserializer, Message, ZioDeserializer}
import io.alrelin.consumer.kafka.FilteredRecord.Content
import io.alrelin.consumer.kafka.FilterResult
import io.alrelin.consumer.kafka.FilterResult.FilteringError.ConsumerException
import io.alrelin.consumer.kafka.filter.FilterTarget.*
import io.alrelin.consumer.kafka.filter.FilterTarget.Filter.*
import io.alrelin.consumer.kafka.filter.FilterTarget.Filter.JsonFilter.JsonFormatFilter
import io.alrelin.consumer.kafka.filter.FilterTarget.Filter.JsonFilter.JsonFormatFilter.{IsFalse, IsTrue, NumericJsonFilter, StringJsonFilter}
import io.alrelin.consumer.kafka.filter.FilterTarget.Filter.NumericFilter as N
import io.alrelin.consumer.kafka.filter.FilterTarget.Filter.StringFilter as S
import io.alrelin.serde.deserializers.Deserializers
import io.alrelin.serde.domain.{DeserializedData, DeserializedFormat}
import io.alrelin.serde.domain.DeserializedFormat.*
import io.alrelin.serde.domain.DeserializedSchemaId.{Confluent, Glue}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import zio.ZIO

import java.util.UUID

class FilterTargetTest {
  private val string = ZioDeserializer.forValue(Deserializers.stringDeserializer)

  /**
   * Deserialization is handed to the filter as effects rather than finished values, so a filter
   * can skip the value entirely; the value's load state in the result shows whether that happened.
   */
  private def result(t: FilterTarget, r: Message, value: Deserializer = string): FilterResult =
    run(FilterTargetCompat.toFilter(t).test(r, ZioDeserializer.forKey(Deserializers.stringDeserializer).deserialize(r), value.deserialize(r)))

  private def matches(t: FilterTarget, r: Message, value: Deserializer = string): Boolean = result(t, r, value).matching

  /**
   * Applies each filter to the value of a text record with key "k" and reports which filter failed
   * through the assertion message.
   */
  private def valueIs(value: String, cases: (Filter, Boolean)*): Unit =
    cases.foreach((f, expected) => assertEquals(expected, matches(Value(f), text("k", value)), s"$f on $value"))

  @Test def filtersARecordOnKeyValueAndHeaders(): Unit = {
    val target = AllOf(Key(S.Equals("k1")), Value(JsonFilter.JsonPath(".n", NumericJsonFilter(N.GreaterThan(2)))), HeaderKey(S.StartsWith("trace")))
    val r      = result(target, text("k1", """{"n":3}""", "trace-id" -> "1"))
    assertTrue(r.matching)
    assertEquals(Content.Loaded(Some(DeserializedData(DeserializedString, """{"n":3}"""))), r.value)
    assertFalse(matches(target, text("k1", """{"n":2}""", "trace-id" -> "1")))
  }

  @Test def sizeAndNullFilters(): Unit = {
    // The key is 3 bytes and the value is empty. Both size bounds are strict: 3 is not above 3,
    // and 3 is not below 3.
    val r = record("abc".getBytes, Array.emptyByteArray)
    assertTrue(matches(Key(AboveSize(2)), r))
    assertFalse(matches(Key(AboveSize(3)), r))
    assertTrue(matches(Value(BelowSize(1)), r))
    assertFalse(matches(Key(BelowSize(3)), r))
    // A null key has no size, so even a generous upper bound fails on it. An empty byte array, by
    // contrast, is not null.
    val nulls = text(null, null)
    assertFalse(matches(Key(BelowSize(10)), nulls))
    assertTrue(matches(AllOf(Key(IsNull), Value(IsNull)), nulls))
    assertFalse(matches(Value(IsNull), r))
  }

  @Test def schemaIdsFromMetadata(): Unit = {
    val uuid = UUID.randomUUID()
    // Builds a value deserializer that always returns the given metadata format, so schema-id
    // filters can be checked without real encoded bytes.
    def withFormat(format: DeserializedFormat) = ZioDeserializer.forValue((_, _, _) => ZIO.some(DeserializedData(format, "{}")))
    val r    = text("k", "v")
    // A Confluent id is found in every schema-registry format and in plain Avro or Protobuf that
    // carry an id. It is compared as a number, so 8 does not match 7.
    for (format <- Seq(DeserializedAvroSR(Confluent(7)), DeserializedProtobufSR(Confluent(7)), DeserializedJsonSR(Confluent(7)), DeserializedAvro(Some(Confluent(7))), DeserializedProtobuf(Some(Confluent(7)))))
      assertTrue(matches(Value(SchemaId(7)), r, withFormat(format)) && !matches(Value(SchemaId(8)), r, withFormat(format)), format.toString)
    // A Glue UUID matches only GlueSchemaId with the same UUID, never a numeric SchemaId.
    for (format <- Seq(DeserializedAvroSR(Glue(uuid)), DeserializedProtobufSR(Glue(uuid)), DeserializedJsonSR(Glue(uuid)), DeserializedAvro(Some(Glue(uuid))), DeserializedProtobuf(Some(Glue(uuid)))))
      assertTrue(matches(Value(GlueSchemaId(uuid)), r, withFormat(format)) && !matches(Value(SchemaId(7)), r, withFormat(format)), format.toString)
    assertFalse(matches(Value(SchemaId(7)), r, withFormat(DeserializedAvro(None))))
    assertFalse(matches(Value(GlueSchemaId(uuid)), r, withFormat(DeserializedJsonSR(Glue(UUID.randomUUID())))))
  }

  @Test def stringFilters(): Unit = {
    valueIs("", S.IsEmpty -> true, S.IsNotEmpty -> false)
    // String checks are case-sensitive. A regex matches when it occurs anywhere in the text:
    // "l+o$" matches "Hello" even though it does not cover the whole string.
    valueIs("Hello", S.IsEmpty -> false, S.IsNotEmpty -> true, S.Contains("ell") -> true, S.Contains("ELL") -> false, S.DoesNotContain("ell") -> false,
      S.DoesNotContain("x") -> true, S.StartsWith("He") -> true, S.StartsWith("lo") -> false, S.EndsWith("lo") -> true, S.EndsWith("He") -> false,
      S.Equals("Hello") -> true, S.Equals("hello") -> false, S.NotEquals("hello") -> true, S.NotEquals("Hello") -> false,
      S.Regex("l+o$").get -> true, S.Regex("^l").get -> false)
    // Regex construction returns a failure for an invalid pattern instead of throwing.
    assertTrue(S.Regex("(").isFailure)
    // A null value fails even the negative filters, so "does not contain x" is false on null
    // rather than vacuously true.
    for (f <- Seq(S.IsEmpty, S.DoesNotContain("x"), S.NotEquals("x")))
      assertFalse(matches(Value(f), text("k", null)), f.toString)
  }

  @Test def numericFilters(): Unit = {
    // Between includes both ends, so 5 lies in 1 to 5, and NotBetween is its exact complement.
    valueIs("5", N.GreaterThan(4) -> true, N.GreaterThan(5) -> false, N.GreaterThanOrEquals(5) -> true, N.GreaterThanOrEquals(6) -> false,
      N.LesserThan(6) -> true, N.LesserThan(5) -> false, N.LesserThanOrEquals(5) -> true, N.LesserThanOrEquals(4) -> false,
      N.Equals(5) -> true, N.Equals(4) -> false, N.NotEquals(4) -> true, N.NotEquals(5) -> false,
      N.Between(1, 5) -> true, N.Between(6, 9) -> false, N.NotBetween(1, 5) -> false, N.NotBetween(6, 9) -> true)
    // The value is parsed as a number, so exponent notation compares equal to the integer 5.
    valueIs("5.0e0", N.Equals(5) -> true)
    // Text that is not numeric fails every numeric filter, including NotEquals and NotBetween.
    valueIs("abc", N.NotEquals(1) -> false, N.NotBetween(1, 2) -> false)
  }

  @Test def jsonPathFilters(): Unit = {
    def at(path: String, f: JsonFilter.JsonFormatFilter) = JsonFilter.JsonPath(path, f)
    // A numeric filter on a string field fails even with NotEquals(0): the JSON type must fit the
    // filter. IsTrue, IsFalse and IsNull test the JSON literal at the path.
    valueIs("""{"s":"abc","n":3,"t":true,"f":false,"z":null}""",
      at(".s", StringJsonFilter(S.Equals("abc"))) -> true, at(".s", StringJsonFilter(S.StartsWith("b"))) -> false,
      at(".n", NumericJsonFilter(N.Between(3, 4))) -> true, at(".s", NumericJsonFilter(N.NotEquals(0))) -> false,
      at(".t", IsTrue) -> true, at(".f", IsTrue) -> false, at(".f", IsFalse) -> true, at(".t", IsFalse) -> false,
      at(".z", JsonFormatFilter.IsNull) -> true, at(".n", JsonFormatFilter.IsNull) -> false)
    // A value that is not JSON does not match a JSON-path filter, even with the string
    // deserializer.
    valueIs("not json", at(".s", StringJsonFilter(S.IsEmpty)) -> false)
  }

  @Test def headersCombinatorsAndDeserializationFailure(): Unit = {
    // The header h1 appears twice, once with a null value. A header filter matches when any one
    // header satisfies it.
    val r = text("k", "not json", "h1" -> "alpha", "h1" -> null, "h2" -> "beta")
    assertTrue(matches(HeaderKey(S.Equals("h2")), r))
    assertFalse(matches(HeaderKey(S.Equals("h3")), r))
    assertTrue(matches(HeaderValue(S.EndsWith("eta")), r))
    // No header value is empty, and the null value of h1 is not treated as empty either.
    assertFalse(matches(HeaderValue(S.IsEmpty), r))
    // A record without headers fails even IsNotEmpty on header keys.
    assertFalse(matches(HeaderKey(S.IsNotEmpty), text("k", "v")))
    val json   = ZioDeserializer.forValue(Deserializers.jsonDeserializer)
    // The JSON deserializer cannot read "not json", so a value filter does not match. The failure
    // is kept in the result's content and reported as a ConsumerException instead of failing the
    // effect.
    val failed = result(Value(S.Contains("x")), r, json)
    assertFalse(failed.matching)
    assertTrue(failed.value.isInstanceOf[Content.LoadFailed])
    assertTrue(failed.filteringError.exists(_.isInstanceOf[ConsumerException]))
    // AllOf stops at the failing key condition and OneOf stops at the matching key condition. In
    // both cases the broken value is never loaded, so there is no error.
    val skipped = Seq(AllOf(Key(S.Equals("x")), Value(IsNull)) -> false, OneOf(Key(S.Equals("k")), Value(IsNull)) -> true)
    for ((t, expected) <- skipped) {
      val res = result(t, r, json)
      assertEquals((expected, Content.NotLoaded, None), (res.matching, res.value, res.filteringError), t.toString)
    }
    assertTrue(matches(OneOf(Key(S.Equals("x")), HeaderKey(S.Equals("h1"))), r))
    assertFalse(matches(OneOf(Key(S.Equals("x")), HeaderKey(S.Equals("x"))), r))
    assertFalse(matches(AllOf(Key(S.Equals("k")), HeaderKey(S.Equals("x"))), r))
  }
}
