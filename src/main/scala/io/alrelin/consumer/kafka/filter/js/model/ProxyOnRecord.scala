/*
 * Exposes one Kafka record to a GraalVM JavaScript filter, deserializing the key and value only
 * when the script reads them. `make` must first run as a ZIO effect: it creates one `Ref` for the
 * key and one for the value, and captures the current ZIO runtime. Each exported key or value
 * accessor then runs its deserialization effect synchronously on that runtime. Each run records
 * the outcome, loaded data or failure, in the matching `Ref`. After the script finishes, Scala
 * code reads those `Ref`s through `keyContent` and `valueContent`.
 */
package io.alrelin.consumer.kafka.filter.js.model

import io.alrelin.consumer.kafka.{AlrelinConsumer, FilteredRecord}
import io.alrelin.consumer.kafka.filter.MemoizedRecord
import io.alrelin.consumer.kafka.filter.js.error.JsRuntimeError.DeserializationError
import io.alrelin.serde.domain.DeserializedData
import io.alrelin.serde.domain.DeserializedFormat.{
  DeserializedAvro,
  DeserializedAvroSR,
  DeserializedBytes,
  DeserializedDouble,
  DeserializedEmbeddedAvro,
  DeserializedFloat,
  DeserializedInt,
  DeserializedJson,
  DeserializedJsonSR,
  DeserializedLong,
  DeserializedMessagePack,
  DeserializedProtobuf,
  DeserializedProtobufSR,
  DeserializedString
}
import io.alrelin.serde.domain.DeserializedSchemaId.{Confluent, Glue}
import org.graalvm.polyglot.HostAccess
import org.graalvm.polyglot.proxy.{ProxyArray, ProxyObject}
import zio.{Ref, UIO, Unsafe, ZIO}

import java.lang
import scala.jdk.CollectionConverters._

/** Data accessor for interfacing between scala and the JS runtime.
  */
private[js] trait ProxyOnRecord {
  def key(): String

  def value(): String

  def keyType(): String

  def valueType(): String

  def headers(): ProxyObject

  /**
   * Boxed `Integer` rather than `Int`, so the implementation can return null when the size is
   * unknown.
   */
  def serializedKeySize: Integer

  def serializedValueSize: Integer

  /**
   * Typed as `AnyRef` so a missing schema id can reach JavaScript as null.
   */
  def keySchemaId(): AnyRef

  def valueSchemaId(): AnyRef

  /**
   * Read on the Scala side only, so it carries no host export; it reports what the script's
   * accesses recorded.
   */
  def keyContent: UIO[FilteredRecord.Content]

  def valueContent: UIO[FilteredRecord.Content]

  def offset(): Long

  def partition(): Integer
}

object ProxyOnRecord {
  /**
   * Type tags that `keyType` and `valueType` hand to the script.
   */
  private val stringType = "string"
  private val numberType = "number"
  private val jsonType   = "json"

  /** Create a proxy that deserializes the record's key and value on access, keeping track of the loaded content.
    */
  def make(memoizedRecord: MemoizedRecord): UIO[ProxyOnRecord] =
    for {
      keyContentRef   <- Ref.make(FilteredRecord.Content.notLoaded)
      valueContentRef <- Ref.make(FilteredRecord.Content.notLoaded)
      // Captured so the synchronous exported methods, called from JavaScript, can run ZIO effects
      // via `unsafe.run`.
      runtime         <- ZIO.runtime[Any]
    } yield Unsafe.unsafe { implicit unsafe =>
      new ProxyOnRecord {
        // Runs the given deserialization and stores its outcome in `contentRef`, overwriting what
        // an earlier access stored. A success stores `loaded` even when the data is `None`; a
        // failure stores `loadFailed` and is then wrapped in `DeserializationError`, which
        // `getOrThrow` in the callers raises as an exception inside the script.
        private def readData(
            contentRef: Ref[FilteredRecord.Content],
            deserializedData: ZIO[Any, AlrelinConsumer.DeserializationException, Option[DeserializedData]]
        ): ZIO[Any, DeserializationError, Option[DeserializedData]] =
          deserializedData
            .tapBoth(
              error => contentRef.set(FilteredRecord.Content.loadFailed(error)),
              data => contentRef.set(FilteredRecord.Content.loaded(data))
            )
            .mapError(DeserializationError.apply)

        @HostAccess.Export
        override def serializedKeySize: Integer = memoizedRecord.serializedKeySize.map(s => lang.Integer.valueOf(s)).orNull

        @HostAccess.Export
        override def serializedValueSize: Integer = memoizedRecord.serializedValueSize.map(s => lang.Integer.valueOf(s)).orNull

        @HostAccess.Export
        override def keySchemaId(): AnyRef = runtime.unsafe
          .run(
            readData(keyContentRef, memoizedRecord.key)
              .map(
                _.flatMap(
                  _.metadata match {
                    case DeserializedAvroSR(Confluent(id))     => Some(id)
                    case DeserializedProtobufSR(Confluent(id)) => Some(id)
                    case DeserializedJsonSR(Confluent(id))     => Some(id)
                    case DeserializedAvro(Some(Confluent(id))) => Some(id)
                    case DeserializedProtobuf(Some(Confluent(id)))   => Some(id)
                    case DeserializedAvroSR(Glue(id))                => Some(id)
                    case DeserializedProtobufSR(Glue(id))            => Some(id)
                    case DeserializedJsonSR(Glue(id))                => Some(id)
                    case DeserializedAvro(Some(Glue(id)))            => Some(id)
                    case DeserializedProtobuf(Some(Glue(id)))        => Some(id)
                    case _                                           => None
                  }
                ).map(_.asInstanceOf[AnyRef]).orNull
              )
          )
          .getOrThrow()

        @HostAccess.Export
        override def valueSchemaId(): AnyRef = runtime.unsafe
          .run(
            readData(valueContentRef, memoizedRecord.value)
              .map(_.flatMap(_.metadata match {
                case DeserializedAvroSR(Confluent(id))     => Some(id)
                case DeserializedProtobufSR(Confluent(id)) => Some(id)
                case DeserializedJsonSR(Confluent(id))     => Some(id)
                case DeserializedAvro(Some(Confluent(id))) => Some(id)
                case DeserializedProtobuf(Some(Confluent(id)))   => Some(id)
                case DeserializedAvroSR(Glue(id))                => Some(id)
                case DeserializedProtobufSR(Glue(id))            => Some(id)
                case DeserializedJsonSR(Glue(id))                => Some(id)
                case DeserializedAvro(Some(Glue(id)))            => Some(id)
                case DeserializedProtobuf(Some(Glue(id)))        => Some(id)
                case _                                           => None
              }).map(_.asInstanceOf[AnyRef]).orNull)
          )
          .getOrThrow()

        // Only reads the `Ref` and never triggers deserialization, so it stays `notLoaded` if the
        // script never touched the key.
        override def keyContent: UIO[FilteredRecord.Content] = keyContentRef.get

        override def valueContent: UIO[FilteredRecord.Content] = valueContentRef.get

        @HostAccess.Export
        override def key(): String = runtime.unsafe
          .run(readData(keyContentRef, memoizedRecord.key).map(_.map(_.value).orNull))
          .getOrThrow()

        @HostAccess.Export
        override def keyType(): String = runtime.unsafe
          .run(
            readData(keyContentRef, memoizedRecord.key).map(data =>
              data.fold(stringType) {
                _.metadata match {
                  case DeserializedInt | DeserializedLong | DeserializedFloat | DeserializedDouble => numberType
                  case DeserializedJson | DeserializedJsonSR(_) | DeserializedAvro(_) | DeserializedAvroSR(_) |
                      DeserializedProtobuf(_) | DeserializedProtobufSR(_) | DeserializedMessagePack |
                      DeserializedEmbeddedAvro =>
                    jsonType
                  case DeserializedString | DeserializedBytes => stringType
                }
              }
            )
          )
          .getOrThrow()

        @HostAccess.Export
        override def value(): String = runtime.unsafe
          .run(readData(valueContentRef, memoizedRecord.value).map(_.map(_.value).orNull))
          .getOrThrow()

        @HostAccess.Export
        override def valueType(): String = runtime.unsafe
          .run(
            readData(valueContentRef, memoizedRecord.value).map(data =>
              data.fold(stringType) {
                _.metadata match {
                  case DeserializedInt | DeserializedLong | DeserializedFloat | DeserializedDouble => numberType
                  case DeserializedJson | DeserializedJsonSR(_) | DeserializedAvro(_) | DeserializedAvroSR(_) |
                      DeserializedProtobuf(_) | DeserializedProtobufSR(_) | DeserializedMessagePack |
                      DeserializedEmbeddedAvro =>
                    jsonType
                  case DeserializedString | DeserializedBytes => stringType
                }
              }
            )
          )
          .getOrThrow()

        @HostAccess.Export
        override def headers(): ProxyObject = {
          // Groups parsed header values by header key, keeping their record order within each
          // group; for example, headers a=1, a=2, b=x give a → [1, 2] and b → [x].
          val headers           = memoizedRecord.rawHeaders.groupMap(_.key())(MemoizedRecord.parseHeaderValueToString)
          // a single value is exposed as is, repeated header keys as an array
          val normalizedHeaders = headers.view.mapValues {
            // A header value that parsed to `None` is exposed as null, both here and inside
            // arrays.
            case header :: Nil => header.orNull
            case list          => ProxyArray.fromList(list.map(_.orNull).asJava)
          }
          // The lazy view is materialized before conversion, so the script sees a plain
          // JavaScript-style object keyed by header name.
          ProxyObject.fromMap(normalizedHeaders.toMap.asJava)
        }

        @HostAccess.Export
        override def offset(): Long = memoizedRecord.raw.offset()

        @HostAccess.Export
        override def partition(): Integer = memoizedRecord.raw.partition()
      }
    }
}
