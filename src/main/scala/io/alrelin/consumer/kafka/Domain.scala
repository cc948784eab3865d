/*
 * Defines the types a Kafka consumer uses to turn raw byte records into deserialized data and to
 * describe one consume run. A ConsumeFlow bundles the start position, key and value deserializers,
 * a compiled filter and limits. withDataMasking and withSizeLimit wrap its deserializers in
 * decorators that run the inner deserializer first and then rewrite its result. ZioDeserializer
 * adapts plain functions or zio-kafka deserializers to the Deserializer interface, turning
 * failures into DeserializationException with the failing record attached. TopicPartition converts
 * between the domain pair and the Kafka and zio-kafka forms, and Size is a non-negative Long
 * newtype with arithmetic and ordering.
 */
package io.alrelin.consumer.kafka

import io.circe.parser.parse
import io.alrelin.consumer.kafka.FilterDSL.Filter
import io.alrelin.datamasking.core.{DataMaskingProcessor, RulesWithPolicyName}
import io.alrelin.serde.domain.DeserializedFormat.{DeserializedAvro, DeserializedAvroSR, DeserializedBytes, DeserializedDouble, DeserializedEmbeddedAvro, DeserializedFloat, DeserializedInt, DeserializedJson, DeserializedJsonSR, DeserializedLong, DeserializedMessagePack, DeserializedProtobuf, DeserializedProtobufSR, DeserializedString}
import io.alrelin.serde.domain.{DeserializedData, MaskedField}
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.common.header.Headers
import zio.Tag
import zio.kafka.admin.AdminClient
import zio.prelude.{Assertion, Newtype, Ord}
import zio.{IO, Task, ZIO, ZLayer}

object Domain {
  /**
   * Key and value stay undecoded bytes, so each deserializer picks the side it reads.
   */
  type Message = ConsumerRecord[Array[Byte], Array[Byte]]

  private[consumer] type TopicName = String
  private[consumer] type PartitionId = Int
  private[consumer] type Offset = Long
  type MaskedFields = Set[MaskedField]

  trait Deserializer {
    def deserialize(value: Message): IO[AlrelinConsumer.DeserializationException, Option[DeserializedData]]
  }

  final private class MaskingDeserializer(rules: RulesWithPolicyName, underlying: Deserializer) extends Deserializer {
    override def deserialize(value: Message): IO[AlrelinConsumer.DeserializationException, Option[DeserializedData]] =
      // With no rules the inner result passes through unchanged and no JSON parsing is paid for.
      if (rules.isEmpty) underlying.deserialize(value)
      else for {
        rawOpt <- underlying.deserialize(value)
        // ZIO.foreach over an Option keeps None as None and masks only a Some.
        masked <- ZIO.foreach(rawOpt)(applyMasking(value, _))
      } yield masked

    private def parseAndMask(data: DeserializedData): DeserializedData =
      // A value that is not valid JSON, such as a plain string, is returned as is with no masked
      // fields recorded.
      parse(data.value) match {
        case Left(_) => data
        case Right(json) =>
          val dataMasked = DataMaskingProcessor.mask(rules, json)
          // The masked JSON is re-rendered compactly, so any original spacing and line breaks of
          // the value are lost.
          data.copy(value = dataMasked.data.noSpaces, maskedFields = dataMasked.maskedFields)
      }

    private def applyMasking(value: Message, data: DeserializedData): IO[AlrelinConsumer.DeserializationException, DeserializedData] =
      data.metadata match {
        // Numeric payloads have no fields to mask and succeed untouched.
        case DeserializedLong | DeserializedInt | DeserializedFloat | DeserializedDouble => ZIO.succeed(data)
        // Masking cannot run on bytes, so the whole record fails instead of being returned
        // unmasked.
        case DeserializedBytes => ZIO.fail(AlrelinConsumer.DeserializationException(value, new IllegalArgumentException("Data masking rules cannot be applied with bytes deserializer")))
        case DeserializedString | DeserializedMessagePack | DeserializedEmbeddedAvro | DeserializedAvro(_)
             | DeserializedProtobuf(_) | DeserializedJson | DeserializedAvroSR(_) | DeserializedProtobufSR(_)
             | DeserializedJsonSR(_) =>
          ZIO.succeed(parseAndMask(data))
      }
  }

  final private class SizeLimitDeserializer(limitInBytes: Int, underlying: Deserializer, isForKey: Boolean) extends Deserializer {
    override def deserialize(value: Message): IO[AlrelinConsumer.DeserializationException, Option[DeserializedData]] =
      // The size comes from the record's serialized byte count, not from the decoded string; Kafka
      // reports -1 for a null key or value, which stays under any non-negative limit.
      val size = if (isForKey) value.serializedKeySize() else value.serializedValueSize()
      underlying.deserialize(value).map {
        _.map { deserializedData =>
          // Strictly greater than the limit: with limit 1000, a 1500-byte value becomes an empty
          // string marked truncated, while exactly 1000 bytes is kept. The inner deserializer
          // still runs in full either way.
          if (size > limitInBytes) {
            deserializedData.copy(value = "", truncated = true)
          } else {
            deserializedData
          }
        }
      }
  }

  sealed trait ZioDeserializer extends Deserializer

  object ZioDeserializer {
    def forKey(f: (String, Headers, Array[Byte]) => Task[Option[DeserializedData]]): ZioDeserializer = new ZioDeserializer {
      override def deserialize(record: Message): IO[AlrelinConsumer.DeserializationException, Option[DeserializedData]] =
        // Any failure of f is wrapped with the whole record so callers can report which message
        // broke.
        f(record.topic(), record.headers(), record.key()).mapError(AlrelinConsumer.DeserializationException(record, _))
    }

    def forKey(inner: zio.kafka.serde.Deserializer[Any, Option[DeserializedData]]): ZioDeserializer =
      forKey((topic, headers, data) => inner.deserialize(topic, headers, data))

    def forKey[R: Tag](r: R, inner: zio.kafka.serde.Deserializer[R, Option[DeserializedData]]): ZioDeserializer =
      // The environment value r is supplied as a fresh layer on each call, so the caller needs no
      // R.
      forKey((topic, headers, data) => inner.deserialize(topic, headers, data).provideLayer(ZLayer.succeed(r)))

    def forValue(f: (String, Headers, Array[Byte]) => Task[Option[DeserializedData]]): ZioDeserializer = new ZioDeserializer {
      override def deserialize(record: Message): IO[AlrelinConsumer.DeserializationException, Option[DeserializedData]] =
        f(record.topic(), record.headers(), record.value()).mapError(AlrelinConsumer.DeserializationException(record, _))
    }

    def forValue(inner: zio.kafka.serde.Deserializer[Any, Option[DeserializedData]]): ZioDeserializer =
      forValue((topic, headers, data) => inner.deserialize(topic, headers, data))

    def forValue[R: Tag](r: R, inner: zio.kafka.serde.Deserializer[R, Option[DeserializedData]]): ZioDeserializer =
      forValue((topic, headers, data) => inner.deserialize(topic, headers, data).provideLayer(ZLayer.succeed(r)))
  }

  final case class TopicPartition(topic: TopicName, partition: PartitionId) {
    def toKafka: org.apache.kafka.common.TopicPartition = new org.apache.kafka.common.TopicPartition(topic, partition)

    def toZioKafka: AdminClient.TopicPartition = AdminClient.TopicPartition(topic, partition)

    def toTuple: (TopicName, PartitionId) = (topic, partition)
  }

  object TopicPartition {
    implicit final class KafkaAdminTopicPartitionWrapper(private val topicPartition: org.apache.kafka.common.TopicPartition) extends AnyVal {
      def toDomain: TopicPartition = TopicPartition(topicPartition.topic(), topicPartition.partition())
    }

    implicit final class ZioKafkaAdminTopicPartitionWrapper(private val topicPartition: AdminClient.TopicPartition) extends AnyVal {
      def toDomain: TopicPartition = TopicPartition(topicPartition.name, topicPartition.partition)
    }
  }

  /**
   * Configuration for consuming messages
   *
   * @param from              the offset to consume from
   * @param keyDeserializer   a deserializer for the message key
   * @param valueDeserializer a deserializer for the message value
   * @param filter            a filter for the messages consumed
   * @param limit             the mode for limiting this consumer, see [[ConsumeLimit]]
   */
  final case class ConsumeFlow(from: ConsumeFrom,
                               keyDeserializer: Deserializer,
                               valueDeserializer: Deserializer,
                               filter: Filter,
                               limit: ConsumeLimit,
                               maxNumberOfResults: Option[Int]) {
    def withDataMasking(rules: RulesWithPolicyName): ConsumeFlow =
      // The same rules wrap both key and value. Calling withSizeLimit afterwards puts the size
      // check outside masking, so masking runs first and an oversized result is then blanked.
      copy(keyDeserializer = new MaskingDeserializer(rules, keyDeserializer), valueDeserializer = new MaskingDeserializer(rules, valueDeserializer))

    def withSizeLimit(limitInBytes: Option[Int]) =
      limitInBytes match {
        case Some(value) => copy(
          keyDeserializer = new SizeLimitDeserializer(value, keyDeserializer, true),
          valueDeserializer = new SizeLimitDeserializer(value, valueDeserializer, false)
        )
        // Without a limit the flow is returned as is, leaving its deserializers unwrapped.
        case None => this
      }
  }

  object ConsumeFlow {
    def apply(from: ConsumeFrom,
              keyDeserializer: Message => Option[DeserializedData],
              valueDeserializer: Message => Option[DeserializedData],
              filter: ConsumeFilter,
              limit: ConsumeLimit,
              maxNumberOfResults: Option[Int]): IO[AlrelinConsumer.FilterException, ConsumeFlow] = {
      def adaptDeserializer(f: Message => Option[DeserializedData]): Deserializer =
        (value: Message) => ZIO.attempt(f(value)).mapError(AlrelinConsumer.DeserializationException(value, _))

      // The filter is compiled first; if that fails with FilterException, no flow is built.
      filter.compiledFilter.map(compiledFilter =>
        ConsumeFlow(
          from = from,
          keyDeserializer = adaptDeserializer(keyDeserializer),
          valueDeserializer = adaptDeserializer(valueDeserializer),
          filter =  compiledFilter,
          limit = limit,
          maxNumberOfResults = maxNumberOfResults
        )
      )
    }
  }

  object Size extends Newtype[Long] {
    implicit final class SizeWrapper(private val size: Size) extends AnyVal {
      /**
       * The sum is wrapped directly with wrap, so the non-negative assertion is not re-checked
       * here.
       */
      def ++(otherSize: Size): Size = Size.wrap(unwrap(size) + unwrap(otherSize))

      def *(otherSize: Size): Size = Size.wrap(unwrap(size) * unwrap(otherSize))

      def <=(otherSize: Size): Boolean = unwrap(size) <= unwrap(otherSize)
    }

    /**
     * Only the checked constructors enforce this; wrap and the unsafe methods below bypass it.
     */
    override inline def assertion: Assertion[Long] = Assertion.greaterThanOrEqualTo(0L)

    /**
     * Both Ord and the standard Ordering are derived from Long, so sizes sort by their numeric
     * value.
     */
    implicit val sizeOrd: Ord[Size.Type] = derive[Ord]

    implicit val sizeOrdering: Ordering[Size.Type] = derive[Ordering]

    def unsafe(l: Long): Size.Type = wrap(l)

    def unsafe(i: Int): Size.Type = wrap(i.toLong)

    /**
     * The container is cast without touching any element, which works because a Size is a plain
     * Long at runtime; no value is checked against the assertion.
     */
    def unsafeAll[F[_]](ls: F[Long]): F[Size] = ls.asInstanceOf[F[Size]]
  }

  type Size = Size.Type
}
