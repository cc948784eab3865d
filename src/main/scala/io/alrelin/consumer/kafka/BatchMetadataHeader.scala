/*
 * Carries a Kafka record batch's metadata as a Header, so it can travel alongside the batch's
 * records. fromBatch copies each field from a RecordBatch when it is called. fromHeader gets the
 * values back by testing the runtime type, not by parsing bytes.
 */
package io.alrelin.consumer.kafka

import org.apache.kafka.common.header.Header
import org.apache.kafka.common.record.RecordBatch

final case class BatchMetadataHeader(
    checksum: Long,
    timestampType: org.apache.kafka.common.record.TimestampType,
    compressionType: org.apache.kafka.common.record.CompressionType,
    baseOffset: Long,
    recordsCount: Int,
    sizeInBytes: Int,
    isTransactional: Boolean,
    producerId: Long,
    producerEpoch: Short
) extends Header {
  /**
   * Same string as the companion's key constant; the two must stay equal for lookups by key to
   * find this header.
   */
  override def key(): String = "alrelin.metadata"

  override def value(): Array[Byte] = "This is a fake header".getBytes
}

object BatchMetadataHeader {
  final val key: String = "alrelin.metadata"

  def fromBatch(batch: RecordBatch): BatchMetadataHeader = {
    BatchMetadataHeader(
      checksum = batch.checksum(),
      timestampType = batch.timestampType(),
      compressionType = batch.compressionType(),
      baseOffset = batch.baseOffset(),
      recordsCount = batch.countOrNull(),
      sizeInBytes = batch.sizeInBytes(),
      isTransactional = batch.isTransactional,
      producerId = batch.producerId(),
      producerEpoch = batch.producerEpoch
    )
  }

  /**
   * Matches on the runtime type, not the key, so a plain Header with key alrelin.metadata gives
   * None.
   */
  def fromHeader(header: Header): Option[BatchMetadataHeader] = {
    header match {
      case header: BatchMetadataHeader => Some(header)
      case _                           => None
    }
  }
}
