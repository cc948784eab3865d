/*
 * Defines a small filter language for Kafka records and compiles it into effectful Filter
 * functions. FilterDSL values form a predicate tree, and Filter.fromDSL walks it recursively.
 * Leaves become filters built on onRecord, onKey or onValue, while And, Or and Not nodes are
 * joined with the matching combinators. Each Filter gets the raw record plus effects that yield
 * the deserialized key and value, and returns a FilterResult saying whether it matched and what
 * content it loaded. Only a bad regex fails at build time, as a FilterException, while
 * deserialization failures become non-matching results.
 */
package io.alrelin.consumer.kafka

import io.alrelin.consumer.kafka.AlrelinConsumer.{DeserializationException, FilterException}
import io.alrelin.serde.deserializers.ConfluentSchemaRegistryId
import io.alrelin.serde.domain.DeserializedData
import org.apache.commons.lang3.StringUtils
import zio.prelude.{NonEmptyForEachOps, NonEmptyList}
import zio.{IO, UIO}

import java.nio.charset.StandardCharsets
import java.util.function.Predicate
import java.util.regex.{Pattern, PatternSyntaxException}
import scala.util.control.NonFatal
/**
 * Root of the filter expression tree; it is sealed, so fromDSL can match every case exhaustively.
 */
sealed trait FilterDSL

object FilterDSL {
  type KafkaRecord = Domain.Message
  /**
   * Carries the string operand together with the part of the record it is checked against.
   */
  sealed trait Target {
    val value: String
  }
  /**
   * Restricts a target to the key or value, for filters such as JsonPath that cannot act on
   * headers.
   */
  sealed trait Payload                extends Target
  final case class Key(value: String) extends Payload
  final case class Value(value: String)            extends Payload

  final case class HeaderKey(value: String) extends Target

  final case class HeaderValue(value: String) extends Target

  /**
   * Selects whether the key bytes or the value bytes are parsed for a schema id.
   */
  sealed trait SchemaIdValue

  final case class KeySchemaId(value: Int)   extends SchemaIdValue
  final case class ValueSchemaId(value: Int) extends SchemaIdValue

  /* match everything */
  case object MatchAll                                          extends FilterDSL
  /**
   * Case-insensitive substring test; an absent key or value never matches.
   */
  final case class Contains(value: Target)                      extends FilterDSL
  final case class Equals(value: Target)                        extends FilterDSL
  /**
   * The target's string is a pattern, compiled once in fromDSL and not per record.
   */
  final case class Regex(value: Target)                         extends FilterDSL
  /**
   * The path is projected on the key or value text through JqService, and the projected string
   * must equal expected exactly.
   */
  final case class JsonPath(path: String, expected: Payload)    extends FilterDSL
  final case class SchemaId(value: SchemaIdValue)               extends FilterDSL
  /**
   * Matches when the record's serialized value size is strictly greater than maxSize; a size equal
   * to maxSize does not match.
   */
  final case class AboveSize(maxSize: Int)                      extends FilterDSL
  /**
   * An empty list in And or Or compiles to matchAll.
   */
  final case class And(filters: List[FilterDSL])                extends FilterDSL
  final case class Or(filters: List[FilterDSL])                 extends FilterDSL
  final case class Not(sub: FilterDSL)                          extends FilterDSL

  type FilterIO[A]   = IO[DeserializationException, A]
  type ContentKey    = Option[String]
  type ContentValue  = Option[String]
  // define a filter as a function, it could either be effectful or not
  trait Filter {
    /**
     * Key and value arrive as effects, so filters that never read them, such as onRecord, never
     * run them; failures are turned into results, hence the UIO.
     */
    def test(
        record: KafkaRecord,
        key: FilterIO[Option[DeserializedData]],
        value: FilterIO[Option[DeserializedData]]
    ): UIO[FilterResult]
  }

  object Filter {
    // matches every record
    private[kafka] val matchAll: Filter = Filter.onRecord(_ => true)

    /**
     * Cached Right, so every MatchAll and every empty And or Or reuses one instance.
     */
    private val matchAllEither: Either[FilterException, Filter] = Right(matchAll)
    // those methods allow to compose multiple filters with logical operators
    def and(lhs: Filter, rhs: Filter): Filter =
      (record, key, value) =>
        // Short-circuits: rhs runs only when lhs matched, and the two results are merged with
        // FilterResult.and; a non-matching lhs is returned unchanged.
        lhs
          .test(record, key, value)
          .flatMap {
            case matching if matching.matching => rhs.test(record, key, value).map(other => matching.and(other))
            case notMatching                   => zio.ZIO.succeed(notMatching)
          }

    def or(lhs: Filter, rhs: Filter): Filter = (record, key, value) =>
      lhs
        .test(record, key, value)
        .flatMap {
          // Mirror of and: rhs runs only when lhs did not match, otherwise lhs's result stands.
          case matching if !matching.matching => rhs.test(record, key, value).map(other => matching.or(other))
          case matching                       => zio.ZIO.succeed(matching)
        }

    /**
     * Only the matching flag is inverted; loaded content and any error are kept as they were.
     */
    def not(filter: Filter): Filter =
      (record, key, value) => filter.test(record, key, value).map(r => r.copy(matching = !r.matching))

    // basic filters
    def onRecord(f: KafkaRecord => Boolean): Filter =
      (record, _, _) =>
        // Record-only tests leave both key and value marked as not loaded.
        zio.ZIO.succeed(
          FilterResult(
            f(record),
            FilteredRecord.Content.notLoaded,
            FilteredRecord.Content.notLoaded,
            None
          )
        )

    def onKey(f: ContentKey => Boolean): Filter =
      (_, key, _) =>
        // A failed key effect becomes a non-match carrying loadFailed and a ConsumerException, so
        // the result effect cannot fail; the value stays not loaded.
        key.fold(
          err =>
            FilterResult(
              false,
              FilteredRecord.Content.loadFailed(err),
              FilteredRecord.Content.notLoaded,
              Some(FilterResult.FilteringError.ConsumerException(err))
            ),
          k =>
            FilterResult(
              f(k.map(_.value)),
              FilteredRecord.Content.loaded(k),
              FilteredRecord.Content.notLoaded,
              None
            )
        )

    /**
     * Same as onKey, but the value side is loaded or marked failed and the key stays not loaded.
     */
    def onValue(f: ContentValue => Boolean): Filter =
      (_, _, value) =>
        value.fold(
          err =>
            FilterResult(
              false,
              FilteredRecord.Content.notLoaded,
              FilteredRecord.Content.loadFailed(err),
              Some(FilterResult.FilteringError.ConsumerException(err))
            ),
          v =>
            FilterResult(
              f(v.map(_.value)),
              FilteredRecord.Content.notLoaded,
              FilteredRecord.Content.loaded(v),
              None
            )
        )

    def fromDSL(dsl: FilterDSL): Either[FilterException, Filter] =
      dsl match {
        case MatchAll                 => matchAllEither
        case Contains(target)         => Right(contains(target))
        case Not(filter)              => fromDSL(filter).map(f => not(f))
        case Equals(target)           => Right(equals(target))
        case Regex(target)            => regex(target)
        case JsonPath(path, expected) => Right(jsonPath(path, expected))
        case SchemaId(schema)         => Right(schemaId(schema))
        case AboveSize(maxSize)       => Right(aboveSize(maxSize))
        case And(filters) =>
          NonEmptyList
            .fromIterableOption(filters)
            .fold(matchAllEither) { nel =>
              // Each child is compiled in turn and any FilterException makes the whole And fail;
              // otherwise reduceAll joins the filters pairwise with Filter.and.
              nel.forEach(fromDSL).map(_.reduceAll(Filter.and))
            }
        case Or(filters) =>
          NonEmptyList
            .fromIterableOption(filters)
            .fold(matchAllEither) { nel =>
              // Same as And, joined with Filter.or.
              nel.forEach(fromDSL).map(_.reduceAll(Filter.or))
            }
      }

    private def aboveSize(maxSize: Int): Filter =
      onRecord(r => r.serializedValueSize() > maxSize)

    private def schemaId(value: SchemaIdValue): Filter =
      value match {
        case KeySchemaId(value)   => onRecord(record => matchSchemaId(record.key(), value))
        case ValueSchemaId(value) => onRecord(record => matchSchemaId(record.value(), value))
      }

    /**
     * Parse yields a Try; a mismatched id turns it into a failure via filter, so both unparsable
     * bytes and a wrong id give false.
     */
    private def matchSchemaId(data: Array[Byte], schemaId: Int): Boolean =
      ConfluentSchemaRegistryId
        .parse(data)
        .filter(_ == schemaId)
        .isSuccess

    private def jsonPath(path: String, expected: Payload): Filter = expected match {
      // A missing key or a projection error gives None, which never equals expected, so the record
      // does not match.
      case Key(expected)   => onKey(k => k.flatMap(v => JqService.projectAsString(path, v).toOption).contains(expected))
      case Value(expected) => onValue(v => v.flatMap(v => JqService.projectAsString(path, v).toOption).contains(expected))
    }

    private def regex(target: Target): Either[FilterException, Filter] = target match {
      // asPredicate uses find, so the pattern matches anywhere: "ab" matches "xaby" unless
      // anchored with ^ and $.
      case Key(pattern)         => compilePattern(pattern).map(p => onKey(k => k.exists(p.test)))
      case Value(pattern)       => compilePattern(pattern).map(p => onValue(v => v.exists(p.test)))
      case HeaderKey(pattern)   => compilePattern(pattern).map(p => onHeaderKeys(p.test))
      case HeaderValue(pattern) => compilePattern(pattern).map(p => onHeaderValues(p.test))
    }

    /**
     * Turns an invalid pattern into a Left, so a bad DSL is rejected before any record is tested.
     */
    private def compilePattern(pattern: String): Either[FilterException, Predicate[String]] =
      try Right(Pattern.compile(pattern).asPredicate())
      catch {
        case cause: PatternSyntaxException =>
          Left(FilterException(cause))
      }

    private def contains(target: Target): Filter =
      target match {
        // Case-insensitive via StringUtils, so "ERR" matches a key "error-42".
        case Key(pattern)         => onKey(k => k.exists(containIgnoreCase(pattern)))
        case Value(value)         => onValue(v => v.exists(containIgnoreCase(value)))
        case HeaderKey(value)     => onHeaderKeys(containIgnoreCase(value))
        case HeaderValue(value)   => onHeaderValues(containIgnoreCase(value))
      }

    private def equals(target: Target): Filter =
      target match {
        // Whole-string case-insensitive equality, so "Foo" equals "foo" but not "foo1".
        case Key(pattern)         => Filter.onKey(k => k.exists(pattern.equalsIgnoreCase(_)))
        case Value(pattern)       => Filter.onValue(v => v.exists(pattern.equalsIgnoreCase(_)))
        case HeaderKey(pattern)   => Filter.onHeaderKeys(_.equalsIgnoreCase(pattern))
        case HeaderValue(pattern) => Filter.onHeaderValues(_.equalsIgnoreCase(pattern))
      }

    private def containIgnoreCase(expected: String): String => Boolean =
      s => StringUtils.containsIgnoreCase(s, expected)

    private def onHeaderKeys(p: String => Boolean): Filter =
      // Matches if at least one header key satisfies the predicate; a record without headers never
      // matches.
      Filter.onRecord(r => r.headers().toArray.exists(h => p(h.key())))

    private def onHeaderValues(p: String => Boolean): Filter =
      Filter.onRecord { r =>
        r.headers()
          .toArray
          .exists(h =>
            try {
              // Header bytes are decoded as UTF-8 before testing, and any non-fatal exception
              // counts as that header not matching.
              p(new String(h.value(), StandardCharsets.UTF_8))
            } catch {
              // e.g. a header without value cannot be decoded
              case NonFatal(_) => false
            }
          )
      }
  }
}
