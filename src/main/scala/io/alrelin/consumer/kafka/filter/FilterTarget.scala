/*
 * Decides whether a Kafka record matches a tree of conditions and yields a FilterResult effect
 * that cannot fail. A FilterTarget picks the part of the record to test (key, value, header keys
 * or header values) or combines child targets with AllOf or OneOf, and a Filter says what test to
 * run. The public filter dispatches on the target; key and value go to a private overload that
 * folds the record's deserialization effect, error or data, into a FilterResult. String, numeric
 * and JSON checks are pure Boolean functions over the optional string form, and the combinators
 * stream their children and stop once the outcome is settled.
 */
package io.alrelin.consumer.kafka.filter

import io.alrelin.consumer.kafka.AlrelinConsumer.DeserializationException
import io.alrelin.consumer.kafka.filter.FilterTarget.Filter._
import io.alrelin.consumer.kafka.filter.FilterTarget.Filter.StringFilter._
import io.alrelin.consumer.kafka.filter.FilterTarget.Filter.JsonFilter._
import io.alrelin.consumer.kafka.filter.FilterTarget.Filter.JsonFilter.JsonFormatFilter._
import io.alrelin.consumer.kafka.FilterResult
import io.alrelin.consumer.kafka.JqService
import io.alrelin.serde.domain.DeserializedData
import io.alrelin.serde.domain.DeserializedFormat._
import io.alrelin.serde.domain.DeserializedSchemaId.Confluent
import io.alrelin.serde.domain.DeserializedSchemaId.Glue
import zio.IO
import zio.UIO
import zio.ZIO
import zio.prelude._
import zio.stream.ZStream

import java.util.UUID
import java.util.regex.Pattern
import scala.util.Try
import scala.util.control.NonFatal

sealed trait FilterTarget

object FilterTarget {

  final case class Key(filter: Filter)               extends FilterTarget
  final case class Value(filter: Filter)             extends FilterTarget
  final case class HeaderKey(filter: StringFilter)   extends FilterTarget
  final case class HeaderValue(filter: StringFilter) extends FilterTarget
  /**
   * Both combinators hold a NonEmptyList, so a combinator always has at least one child, and
   * children may themselves be combinators to any depth.
   */
  final case class AllOf(filters: NonEmptyList[FilterTarget]) extends FilterTarget
  final case class OneOf(filters: NonEmptyList[FilterTarget]) extends FilterTarget

  object AllOf {
    /**
     * The head is passed separately, so an empty tail still builds a one-element list, e.g.
     * AllOf(Key(IsNull), Nil) holds exactly one target.
     */
    def apply(head: FilterTarget, tail: Iterable[FilterTarget]): AllOf = new AllOf(NonEmptyList.fromIterable(head, tail))
    def apply(head: FilterTarget, tail: FilterTarget*): AllOf          = new AllOf(NonEmptyList(head, tail: _*))
  }

  object OneOf {
    def apply(head: FilterTarget, tail: Iterable[FilterTarget]): OneOf = new OneOf(NonEmptyList.fromIterable(head, tail))
    def apply(head: FilterTarget, tail: FilterTarget*): OneOf          = new OneOf(NonEmptyList(head, tail: _*))
  }

  sealed trait Filter
  object Filter {
    final case class AboveSize(value: Int) extends Filter
    final case class BelowSize(value: Int) extends Filter
    case object IsNull                     extends Filter
    final case class SchemaId(value: Int)  extends Filter

    /** Match on schema-id for glue registry
      *
      * @param value the schema ID
      */
    final case class GlueSchemaId(value: UUID) extends Filter

    sealed trait StringFilter extends Filter
    object StringFilter {
      case object IsEmpty                           extends StringFilter
      case object IsNotEmpty                        extends StringFilter
      final case class Contains(value: String)      extends StringFilter
      final case class DoesNotContain(value: String) extends StringFilter

      final case class StartsWith(value: String) extends StringFilter
      final case class EndsWith(value: String)   extends StringFilter
      final case class Equals(value: String)     extends StringFilter
      final case class NotEquals(value: String)  extends StringFilter

      /**
       * The case holds a function rather than the pattern text, so two Regex values built from the
       * same pattern string do not compare equal.
       */
      final case class Regex(predicate: String => Boolean) extends StringFilter
      object Regex {
        /**
         * Try turns a pattern that fails to compile into a Failure. asPredicate uses find, so the
         * pattern can match anywhere in the text: "ab" matches "xaby".
         */
        def apply(regex: String): Try[Regex] = Try {
          val predicate = Pattern.compile(regex).asPredicate()
          Regex(predicate.test)
        }
      }

    }

    sealed trait NumericFilter extends Filter
    object NumericFilter {
      final case class GreaterThan(value: BigDecimal)          extends NumericFilter
      final case class GreaterThanOrEquals(value: BigDecimal)  extends NumericFilter
      final case class LesserThan(value: BigDecimal)           extends NumericFilter
      final case class LesserThanOrEquals(value: BigDecimal)   extends NumericFilter
      final case class Equals(value: BigDecimal)               extends NumericFilter
      final case class NotEquals(value: BigDecimal)            extends NumericFilter
      final case class Between(min: BigDecimal, max: BigDecimal)    extends NumericFilter
      final case class NotBetween(min: BigDecimal, max: BigDecimal) extends NumericFilter
    }

    sealed trait JsonFilter extends Filter
    object JsonFilter {
      final case class JsonPath(path: String, filter: JsonFormatFilter) extends JsonFilter

      sealed trait JsonFormatFilter
      object JsonFormatFilter {
        final case class StringJsonFilter(f: StringFilter)   extends JsonFormatFilter
        final case class NumericJsonFilter(f: NumericFilter) extends JsonFormatFilter
        case object IsTrue                                   extends JsonFormatFilter
        case object IsFalse                                  extends JsonFormatFilter
        case object IsNull                                   extends JsonFormatFilter
      }
    }
  }

  /**
   * Header filters produce their result directly, without the deserialization effect that key and
   * value filters use.
   */
  def filter(filterTarget: FilterTarget)(record: MemoizedRecord): UIO[FilterResult] = filterTarget match {
    case Key(f) => filter(f, record.key, record.serializedKeySize, isKey = true)
    case Value(f) =>
      filter(f, record.value, record.serializedValueSize, isKey = false)
    // Each header key is wrapped in Some so the string filter sees it as present. The filter
    // matches if any header key passes, and a record without headers never matches.
    case HeaderKey(f)   => ZIO.succeed(FilterResult(record.headerKeys.exists(hk => filter(f)(Some(hk)))))
    // Header values are already optional, so a header with no value reaches the string filter as
    // None and fails every string test.
    case HeaderValue(f) => ZIO.succeed(FilterResult(record.headerValues.exists(v => filter(f)(v))))
    case AllOf(filters) =>
      record.matchAllOf(filters)
    case OneOf(filters) =>
      record.matchOneOf(filters)
  }

  private def filter(
      f: Filter,
      toTest: IO[DeserializationException, Option[DeserializedData]],
      rawSize: Option[Int],
      isKey: Boolean
  ): UIO[FilterResult] = f match {
    // Size filters look at the raw serialized size, not the deserialized data. The comparison is
    // strict and a missing size never matches: AboveSize(10) fails for size 10 and for None.
    case AboveSize(size) => ZIO.succeed(FilterResult(rawSize.exists(_ > size)))
    case BelowSize(size) => ZIO.succeed(FilterResult(rawSize.exists(_ < size)))
    case SchemaId(schemaId) =>
      // Folding the error channel makes a deserialization failure a FilterResult that carries the
      // error and the key or value side, so the returned UIO never fails.
      toTest.fold(
        err => FilterResult(err, isKey),
        data => FilterResult(data.exists(matchConfluentSchemaId(_, schemaId)), data, isKey)
      )
    case GlueSchemaId(schemaId) =>
      toTest.fold(
        err => FilterResult(err, isKey),
        data => FilterResult(data.exists(matchGlueSchemaId(_, schemaId)), data, isKey)
      )
    // Matches only when deserialization succeeded and produced no data.
    case Filter.IsNull =>
      toTest.fold(
        err => FilterResult(err, isKey),
        data => FilterResult(data.isEmpty, data, isKey)
      )
    case sf: StringFilter =>
      // The string, numeric and JSON branches all test the deserialized data's string value. When
      // no data is present, the sub-filter receives None.
      toTest.fold(err => FilterResult(err, isKey), data => FilterResult(filter(sf)(data.map(_.value)), data, isKey))
    case nf: NumericFilter =>
      toTest.fold(err => FilterResult(err, isKey), data => FilterResult(filter(nf)(data.map(_.value)), data, isKey))
    case jf: JsonFilter =>
      toTest.fold(err => FilterResult(err, isKey), data => FilterResult(filter(jf)(data.map(_.value)), data, isKey))
  }

  final implicit private class MemoizedRecordOps(private val record: MemoizedRecord) extends AnyVal {
    /**
     * The fold starts at NotMatching and keeps going only while the accumulated result is not
     * matching, ORing in each child. For children [A no, B yes, C], C is never evaluated.
     */
    def matchOneOf(filters: NonEmptyList[FilterTarget]): UIO[FilterResult] = {
      ZStream
        .fromIterable(filters)
        .runFoldWhileZIO(FilterResult.NotMatching)(r => !r.matching) { case (result, filterTarget) =>
          filter(filterTarget)(record).map(_ or result)
        }
    }

    /**
     * The fold starts at Matching and keeps going only while the result still matches, ANDing in
     * each child, so it stops after the first child that fails.
     */
    def matchAllOf(filters: NonEmptyList[FilterTarget]): UIO[FilterResult] = {
      ZStream
        .fromIterable(filters)
        .runFoldWhileZIO(FilterResult.Matching)(_.matching) { case (result, filterTarget) =>
          filter(filterTarget)(record).map(_ and result)
        }
    }
  }

  /**
   * A Confluent schema ID can come from the registry-backed formats or from the optional ID on
   * plain Avro and Protobuf. Any other metadata, including a Glue ID, never matches.
   */
  private def matchConfluentSchemaId(data: DeserializedData, schemaId: Int): Boolean = data.metadata match {
    case DeserializedAvroSR(Confluent(id))              => id == schemaId
    case DeserializedProtobufSR(Confluent(id))          => id == schemaId
    case DeserializedJsonSR(Confluent(id))              => id == schemaId
    case DeserializedAvro(Some(Confluent(id)))          => id == schemaId
    case DeserializedProtobuf(Some(Confluent(id)))      => id == schemaId
    case _                                              => false
  }
  /**
   * Works like the Confluent check but compares UUIDs, so a Confluent-tagged record never matches
   * a Glue filter.
   */
  private def matchGlueSchemaId(data: DeserializedData, schemaId: UUID): Boolean = data.metadata match {
    case DeserializedAvroSR(Glue(id)) => id == schemaId
    case DeserializedProtobufSR(Glue(id)) =>
      id == schemaId
    case DeserializedJsonSR(Glue(id))              => id == schemaId
    case DeserializedAvro(Some(Glue(id)))          => id == schemaId
    case DeserializedProtobuf(Some(Glue(id)))      => id == schemaId
    case _                                         => false
  }

  /**
   * Every case returns false for None, the negative ones included: DoesNotContain("x") and
   * NotEquals("a") both fail on a missing value rather than passing.
   */
  private def filter(f: StringFilter)(toTest: Option[String]): Boolean = f match {
    case IsEmpty                   => toTest.exists(_.isEmpty)
    case IsNotEmpty                => toTest.exists(_.nonEmpty)
    case Contains(value)           => toTest.exists(_.contains(value))
    case DoesNotContain(value)     => toTest.exists(!_.contains(value))
    case StartsWith(value)         => toTest.exists(_.startsWith(value))
    case EndsWith(value)           => toTest.exists(_.endsWith(value))
    // Option.contains is an exact, case-sensitive comparison: Equals("a") fails on Some("A").
    case Equals(value)             => toTest.contains(value)
    case NotEquals(value)          => toTest.exists(_ != value)
    case Regex(predicate)          => toTest.exists(predicate)
  }

  private def filter(f: NumericFilter)(toTest: Option[String]): Boolean = {
    // A value that is not a decimal number becomes None, so every numeric filter fails on it. For
    // "abc", both GreaterThan(0) and NotEquals(0) return false.
    def toBigDecimal(s: String): Option[BigDecimal] =
      try Some(BigDecimal(s))
      catch {
        case NonFatal(_) => None
      }

    f match {
      case NumericFilter.GreaterThan(value) => toTest.flatMap(toBigDecimal).exists(_ > value)
      case NumericFilter.GreaterThanOrEquals(value) =>
        toTest.flatMap(toBigDecimal).exists(_ >= value)
      case NumericFilter.LesserThan(value) => toTest.flatMap(toBigDecimal).exists(_ < value)
      case NumericFilter.LesserThanOrEquals(value) =>
        toTest.flatMap(toBigDecimal).exists(_ <= value)
      // BigDecimal equality does not depend on scale, so Equals(1) matches the text "1.0".
      case NumericFilter.Equals(value) => toTest.flatMap(toBigDecimal).contains(value)
      case NumericFilter.NotEquals(value) =>
        toTest.flatMap(toBigDecimal).exists(_ != value)
      case NumericFilter.Between(min, max) =>
        // Between includes both ends: Between(1, 5) matches "1" and "5". NotBetween matches only
        // values strictly outside, so "5" fails NotBetween(1, 5).
        toTest.flatMap(toBigDecimal).exists(v => min <= v && v <= max)
      case NumericFilter.NotBetween(min, max) =>
        toTest.flatMap(toBigDecimal).exists(v => min > v || v > max)
    }
  }

  private def filter(f: JsonFilter)(toTest: Option[String]): Boolean = {
    // Any failure of the jq projection becomes None, so a bad path or unparsable JSON makes every
    // JSON filter fail instead of raising an error.
    def projected(path: String): Option[String] = toTest.flatMap(JqService.projectAsString(path, _).toOption)
    f match {
      case JsonPath(path, StringJsonFilter(subFilter))        => filter(subFilter)(projected(path))
      case JsonPath(path, NumericJsonFilter(subFilter))       => filter(subFilter)(projected(path))
      // IsTrue, IsFalse and IsNull compare the projected text with the exact strings "true",
      // "false" and "null".
      case JsonPath(path, IsTrue)                             => projected(path).contains("true")
      case JsonPath(path, IsFalse)                            => projected(path).contains("false")
      case JsonPath(path, JsonFormatFilter.IsNull)            => projected(path).contains("null")
    }
  }
}
