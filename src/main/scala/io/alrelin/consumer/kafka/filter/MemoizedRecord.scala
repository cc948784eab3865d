package io.alrelin.consumer.kafka.filter

import io.alrelin.consumer.kafka.AlrelinConsumer
import io.alrelin.consumer.kafka.Domain.Message
import io.alrelin.serde.domain.DeserializedData
import org.apache.kafka.common.header.Header
import zio.IO

import java.nio.charset.StandardCharsets
import scala.jdk.CollectionConverters._

/** Simple record coming from a [[org.apache.kafka.clients.consumer.KafkaConsumer.poll]] call but the value and key are
  * lazily evaluated in a memoized way.
  */
final case class MemoizedRecord(
    raw: Message,
    key: IO[AlrelinConsumer.DeserializationException, Option[DeserializedData]],
    value: IO[AlrelinConsumer.DeserializationException, Option[DeserializedData]],
    /** `None` if no key was set on the record originally */
    serializedKeySize: Option[Int],
    serializedValueSize: Option[Int],
    rawHeaders: List[Header]
) {
  /**
   * Keys and values share rawHeaders order, so they line up by index, and duplicate keys are kept.
   */
  lazy val headerKeys: List[String]             = rawHeaders.map(h => h.key())
  /**
   * Decoded once on first access; a null header value gives None instead of failing.
   */
  lazy val headerValues: List[Option[String]]   = rawHeaders.map(MemoizedRecord.parseHeaderValueToString)
}

object MemoizedRecord {
  /**
   * Only -1 becomes None; 0 stays Some(0), so an empty key is told apart from an absent one.
   */
  @inline private def recordSizeToOption(size: Int): Option[Int] = if (size == -1) None else Some(size)

  def from(
      raw: Message,
      key: IO[AlrelinConsumer.DeserializationException, Option[DeserializedData]],
      value: IO[AlrelinConsumer.DeserializationException, Option[DeserializedData]]
  ): MemoizedRecord =
    MemoizedRecord(
      raw = raw,
      key = key,
      value = value,
      serializedKeySize = recordSizeToOption(raw.serializedKeySize()),
      serializedValueSize = recordSizeToOption(raw.serializedValueSize()),
      rawHeaders = raw.headers().asScala.toList
    )

  /** Headers are byte arrays but they usually contain a UTF8 string. This method provide a convenient way to convert
    * them to a string.
    */
  @inline def parseHeaderValueToString(h: Header) = Option(h.value()).map(new String(_, StandardCharsets.UTF_8))

}
