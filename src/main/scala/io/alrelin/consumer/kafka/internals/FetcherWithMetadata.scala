/*
 * Before the standard fetch handling runs, every partition's record set in a fetch response is
 * swapped for a decorating Records. The decorator's batches, record iterators and records forward
 * to the originals, except that each record yielded through a batch gets one extra header built by
 * BatchMetadataHeader.fromBatch from its enclosing batch. Control runs handleFetchResponse, then
 * wrap(Records), then batches(), then wrap(RecordBatch), then iterator() or streamingIterator(),
 * then wrap(Record, batch). The swap must finish before the parent handler sees the response,
 * because the decorated sets are written back into that same response object.
 */
package io.alrelin.consumer.kafka.internals

import io.alrelin.consumer.kafka.BatchMetadataHeader
import org.apache.kafka.clients.ClientResponse
import org.apache.kafka.clients.FetchSessionHandler.FetchRequestData
import org.apache.kafka.clients.consumer.internals._
import org.apache.kafka.common.Node
import org.apache.kafka.common.header.Header
import org.apache.kafka.common.network.TransferableChannel
import org.apache.kafka.common.record.{
  CompressionType,
  ConvertedRecords,
  Record,
  RecordBatch,
  Records,
  RecordsSend,
  TimestampType
}
import org.apache.kafka.common.requests.FetchResponse
import org.apache.kafka.common.utils
import org.apache.kafka.common.utils.{AbstractIterator, CloseableIterator, LogContext, Time}

import java.nio.ByteBuffer
import java.util
import java.util.OptionalLong
import scala.jdk.CollectionConverters.{IterableHasAsJava, IterableHasAsScala, IteratorHasAsJava, IteratorHasAsScala, ListHasAsScala}

/**
 * This class is basically a wrapper of Fetcher, the only thing that is changed is
 * that we are capturing the BatchMetadata and then write it into Headers
 */
class FetcherWithMetadata[K, V](
                                 logContext: LogContext,
                                 client: ConsumerNetworkClient,
                                 metadata: ConsumerMetadata,
                                 subscriptions: SubscriptionState,
                                 fetchConfig: FetchConfig[K, V],
                                 metricsManager: FetchMetricsManager,
                                 time: Time) extends Fetcher[K, V](logContext, client, metadata, subscriptions, fetchConfig, metricsManager, time) {

  /**
   * Rewrites the response in place and then hands the same response to the parent, so the parent
   * only ever sees the decorated record sets.
   */
  override def handleFetchResponse(
                                    fetchTarget: Node,
                                    data: FetchRequestData,
                                    resp: ClientResponse): Unit = {
    // The cast throws ClassCastException if the body is not a FetchResponse, before any partition
    // is touched.
    resp.responseBody.asInstanceOf[FetchResponse].data.responses().asScala.foreach { topicResponse =>
      topicResponse.partitions().asScala.foreach { partitionResponse =>
        // setRecords replaces the partition's records inside the response data itself; no copy of
        // the response is made here.
        partitionResponse.setRecords(
          wrap(partitionResponse.records().asInstanceOf[Records])
        )
      }
    }
    // This must come after the loops, since the parent takes its records from the mutated
    // response.
    super.handleFetchResponse(fetchTarget, data, resp)
  }

  // Records whose batches carry the batch metadata down to each record
  def wrap(delegate: Records): Records = new Records {
    // Every member except batches() forwards unchanged, so records() and batchIterator() yield the
    // undecorated batches and records without the extra header.
    override def sizeInBytes(): Int = delegate.sizeInBytes()

    override def writeTo(channel: TransferableChannel, position: Int, length: Int): Int =
      delegate.writeTo(channel, position, length)

    override def records(): java.lang.Iterable[Record] = delegate.records()

    // Each call walks the delegate's batches and builds a fresh wrapper for each one, so repeated
    // calls produce new wrapper objects.
    override def batches(): java.lang.Iterable[RecordBatch] = {
      delegate
        .batches()
        .asScala
        .map(wrap(_)).asJava
    }

    override def toSend(): RecordsSend[_] = delegate.toSend()

    override def batchIterator(): AbstractIterator[_ <: RecordBatch] = delegate.batchIterator()

    override def hasMatchingMagic(magic: Byte): Boolean = delegate.hasMatchingMagic(magic)

    override def downConvert(toMagic: Byte, firstOffset: Long, time: Time): ConvertedRecords[_ <: Records] =
      delegate.downConvert(toMagic, firstOffset, time)
  }

  /**
   * Only iterator() and streamingIterator() change behaviour; offsets, checksums, producer data
   * and all other batch fields come straight from the delegate.
   */
  def wrap(delegate: RecordBatch): RecordBatch = new java.lang.Iterable[Record]
      with RecordBatch {

    override def iterator(): util.Iterator[Record] =
      // Each record is paired with the original delegate batch, not this wrapper, so the header is
      // built from the undecorated batch.
      delegate.iterator().asScala.map(wrap(_, delegate)).asJava

    override def streamingIterator(decompressionBufferSupplier: utils.BufferSupplier): CloseableIterator[Record] =
      // Keeps the closeable streaming form so that any decompression buffers held by the delegate
      // iterator are still released through close().
      wrap(delegate.streamingIterator(decompressionBufferSupplier), delegate)

    override def isValid: Boolean = delegate.isValid

    override def ensureValid(): Unit = delegate.ensureValid()

    override def checksum(): Long = delegate.checksum()

    override def maxTimestamp(): Long = delegate.maxTimestamp()

    override def timestampType(): TimestampType = delegate.timestampType()

    override def baseOffset(): Long = delegate.baseOffset()

    override def lastOffset(): Long = delegate.lastOffset()

    override def nextOffset(): Long = delegate.nextOffset()

    override def magic(): Byte = delegate.magic()

    override def producerId(): Long = delegate.producerId()

    override def producerEpoch(): Short = delegate.producerEpoch()

    override def hasProducerId: Boolean = delegate.hasProducerId

    override def baseSequence(): Int = delegate.baseSequence()

    override def lastSequence(): Int = delegate.lastSequence()

    override def compressionType(): CompressionType = delegate.compressionType()

    override def sizeInBytes(): Int = delegate.sizeInBytes()

    override def countOrNull(): Integer = delegate.countOrNull()

    override def isCompressed: Boolean = delegate.isCompressed

    override def writeTo(buffer: ByteBuffer): Unit = delegate.writeTo(buffer)

    override def isTransactional: Boolean = delegate.isTransactional

    override def deleteHorizonMs(): OptionalLong = delegate.deleteHorizonMs()

    override def partitionLeaderEpoch(): Int = delegate.partitionLeaderEpoch()

    override def isControlBatch: Boolean = delegate.isControlBatch
  }

  /**
   * Adapts a closeable record iterator so each element it yields is decorated with the given
   * batch's metadata.
   */
  def wrap(delegate: CloseableIterator[Record], batch: RecordBatch): CloseableIterator[Record] =
    new util.Iterator[Record] with CloseableIterator[Record] {
      // Closing is forwarded so the delegate's resources are freed even though callers only hold
      // this wrapper.
      override def close(): Unit = delegate.close()

      override def hasNext: Boolean = delegate.hasNext

      // Wrapping happens per element, so a record is decorated only when it is actually pulled
      // from the iterator.
      override def next(): Record = wrap(delegate.next(), batch)
    }

  // Record with the metadata of its batch appended as an extra header
  def wrap(delegate: Record, batch: RecordBatch): Record = new Record {
    override def offset(): Long = delegate.offset()

    override def sequence(): Int = delegate.sequence()

    override def sizeInBytes(): Int = delegate.sizeInBytes()

    override def timestamp(): Long = delegate.timestamp()

    override def ensureValid(): Unit = delegate.ensureValid()

    override def keySize(): Int = delegate.keySize()

    override def hasKey: Boolean = delegate.hasKey

    override def key(): ByteBuffer = delegate.key()

    override def valueSize(): Int = delegate.valueSize()

    override def hasValue: Boolean = delegate.hasValue

    override def value(): ByteBuffer = delegate.value()

    // :+ builds a new array on every call, with the original headers first and the batch header
    // last; a record with two headers returns three, with the metadata at index 2, and a record
    // with none returns a one-element array.
    override def headers(): Array[Header] =
      delegate.headers() :+ BatchMetadataHeader.fromBatch(batch)

    override def hasMagic(magic: Byte): Boolean = delegate.hasMagic(magic)

    override def isCompressed: Boolean = delegate.isCompressed

    override def hasTimestampType(timestampType: TimestampType): Boolean = delegate.hasTimestampType(timestampType)
  }

}
