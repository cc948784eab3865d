package io.alrelin.consumer.kafka

import io.alrelin.consumer.kafka.AlrelinConsumer.DeserializationException
import io.alrelin.consumer.kafka.Domain.{Deserializer, Offset, TopicPartition}
import io.alrelin.consumer.kafka.FilterResult.FilteringError
import io.alrelin.consumer.kafka.FilteredRecord.Content.Loaded
import io.alrelin.serde.domain.DeserializedData
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.common.header.Header
import zio.{IO, Ref, UIO, ZIO}

import java.time.Instant
import scala.jdk.CollectionConverters.IterableHasAsScala

trait Record {
  def raw: ConsumerRecord[Array[Byte], Array[Byte]]

  /**
   * Lazy vals are computed once on first access and reused afterwards.
   */
  final lazy val headers: List[Header]  = raw.headers().asScala.toList
  final lazy val size: Int              =
    // Kafka reports -1 for a null key or value, so negatives are clamped to 0. For example, a null
    // key (-1) with a 10-byte value gives a size of 10.
    raw.serializedKeySize().max(0) + raw.serializedValueSize().max(0)
  final lazy val topicPartition         = TopicPartition(raw.topic(), raw.partition())
  final lazy val timestamp: Instant     = Instant.ofEpochMilli(raw.timestamp())
  final def offset: Offset              = raw.offset()
}

/** Represents the result of the user-defined predicate once applied to a Kafka Record */
sealed trait FilteredRecord extends Record {
  def isMatching: Boolean
}

object FilteredRecord {
  /** Models the three possible global states of the deserialization of a part of the record (either the key or the value) */
  sealed trait Content {
    /**
     * A successful Loaded wins. A LoadFailed is replaced by other unless other is NotLoaded, so the
     * error is kept.
     */
    final def orElse(other: Content): Content = this match {
      case _: Content.Loaded                                   => this
      case _: Content.LoadFailed if other == Content.NotLoaded => this
      case _                                                   => other
    }

    final def extractError: Option[AlrelinConsumer.DeserializationException] =
      this match {
        case Content.LoadFailed(error)           => Some(error)
        // NotLoaded yields None, so a missing error does not mean the content was loaded.
        case Content.NotLoaded | Loaded(_)       => None
      }
  }

  object Content {
    case object NotLoaded                                                                                 extends Content
    sealed trait LoadedContent                                                                            extends Content {

      def toZio: IO[AlrelinConsumer.DeserializationException, Option[DeserializedData]] =
        this match {
          case Content.Loaded(value)     => ZIO.succeed(value)
          case Content.LoadFailed(error) => ZIO.fail(error)
        }
    }
    final case class Loaded(value: Option[DeserializedData])                                              extends LoadedContent
    final case class LoadFailed(error: AlrelinConsumer.DeserializationException)                        extends LoadedContent

    def fromOption(value: Option[DeserializedData]): Content = Loaded(value)
    val notLoaded: Content                           = NotLoaded
    def loaded(value: Option[DeserializedData]): LoadedContent = Loaded(value)
    def loadFailed(error: AlrelinConsumer.DeserializationException): LoadedContent =
      LoadFailed(error)
  }

  /**
   * Indicates that the record does not match the predicate.
   * Subsequently, <code>isMatching</code> is always <code>false</code> and the data has not been memoized.
   */
  final case class RejectedRecord(
      raw: ConsumerRecord[Array[Byte], Array[Byte]],
      decodeKeyError: Option[DeserializationException],
      decodeValueError: Option[DeserializationException],
      filteringError: Option[FilteringError]
  ) extends FilteredRecord {
    override val isMatching: Boolean = false
  }

  /**
   * Indicates that the record matches the predicate.
   * The data has been memoized to avoid repeating deserialization work.
   */
  final case class SelectedRecord(
                                   raw: ConsumerRecord[Array[Byte], Array[Byte]],
                                   private val keyDeserializer: Deserializer,
                                   private val valueDeserializer: Deserializer,
                                   private val keyRef: Ref.Synchronized[FilteredRecord.Content],
                                   private val valueRef: Ref.Synchronized[FilteredRecord.Content]
  ) extends FilteredRecord {

    override val isMatching = true

    private def memoizedDeserializedData(
        ref: Ref.Synchronized[Content],
        deserializer: Deserializer
    ): IO[DeserializationException, Option[DeserializedData]] =
      // Only NotLoaded triggers deserialization, and it runs under the ref's lock, so concurrent
      // callers wait and the deserializer runs at most once. A failure is stored as LoadFailed and
      // replayed rather than retried. After this step the ref never holds NotLoaded, which the
      // cast below relies on.
      ref
        .updateSomeAndGetZIO({ case Content.NotLoaded =>
          deserializer
            .deserialize(raw)
            .fold(Content.loadFailed, Content.loaded)
        })
        .flatMap(_.asInstanceOf[Content.LoadedContent].toZio) // A loaded value is always expected

    /** Lazily deserialize and holds the key */
    val deserializedKey: IO[AlrelinConsumer.DeserializationException, Option[DeserializedData]] =
      memoizedDeserializedData(keyRef, keyDeserializer)

    /** Lazily deserialize and holds the value */
    val deserializedValue: IO[AlrelinConsumer.DeserializationException, Option[DeserializedData]] =
      memoizedDeserializedData(valueRef, valueDeserializer)
  }

  object SelectedRecord {
    /**
     * Passing Loaded or LoadFailed here skips deserialization for that part. Parts left at the
     * default notLoaded are deserialized on first access.
     */
    def make(
        raw: ConsumerRecord[Array[Byte], Array[Byte]],
        keyDeserializer: Deserializer,
        valueDeserializer: Deserializer,
        key: Content = Content.notLoaded,
        value: Content = Content.notLoaded
    ): UIO[SelectedRecord] =
      for {
        keyRef <- Ref.Synchronized.make(key)
        valueRef <- Ref.Synchronized.make(value)
      } yield SelectedRecord(raw, keyDeserializer, valueDeserializer, keyRef, valueRef)
  }

}
