package io.alrelin.consumer.kafka

import io.alrelin.consumer.kafka.ConsumerBootstrappingData.{ConsumerStartOffsets, TopicPartitionEndOffsets}
import io.alrelin.consumer.kafka.Domain.{Offset, TopicPartition}
import zio.prelude.Subtype

import scala.collection.mutable

object OffsetCalculatorForEvenMessageConsumptionAcrossPartition {

  def computeTotalCountPerPartitions(
      totalCount:           Long,
      consumerStartOffsets: ConsumerStartOffsets,
      lastOffsets:          TopicPartitionEndOffsets
  ): TotalCountPerPartitions =
    computeTotalCountPerPartitions(totalCount, computePartitionOffsets(consumerStartOffsets, lastOffsets))

  def computeTotalCountPerPartitionsAndStartOffset(
      totalCount:            Long,
      startOrEarliestOffset: Map[TopicPartition, Offset],
      lastOffsets:           TopicPartitionEndOffsets
  ): (TotalCountPerPartitions, ConsumerStartOffsets) = {
    val partitionOffsets        = computePartitionOffsets(startOrEarliestOffset, lastOffsets)
    val totalCountPerPartitions = computeTotalCountPerPartitions(totalCount, partitionOffsets)
    totalCountPerPartitions -> computeStartOffsetForNumberOfMessagesEvenlyConsumed(
      totalCountPerPartitions,
      partitionOffsets
    )
  }

  /**
   * The purpose of this type is to store the absolute minimum and maximum offsets for
   * which we want to consume messages
   * @param topicPartition
   *   the topic partition of this offset
   * @param lowWatermark
   *   the start offset of the consumer on this topic partition
   * @param highWatermark
   *   the end on this topic partition
   */
  private final case class PartitionOffsets(topicPartition: TopicPartition, lowWatermark: Offset, highWatermark: Offset)

  object TotalCountPerPartitions extends Subtype[Map[TopicPartition, Long]] {
    def empty: TotalCountPerPartitions = wrap(Map.empty)
  }
  type TotalCountPerPartitions = TotalCountPerPartitions.Type

  private def computeTotalCountPerPartitions(totalCount: Long, partitions: List[PartitionOffsets]): TotalCountPerPartitions = {
    // Round-robin over the partitions, taking one message from each in turn until the total is reached
    def rec(totalCount: Long, partitionsToComplete: List[PartitionOffsets], acc: mutable.Map[TopicPartition, Long]): Map[TopicPartition, Long] =
      partitionsToComplete match {
        case Nil                                 => acc.toMap
        // A total of zero or less yields an empty map.
        case _ if totalCount <= 0                => acc.toMap
        // The high watermark is exclusive, so a partition drops out of the rotation once it has
        // given its to - from messages.
        case PartitionOffsets(_, from, to) :: xs if from >= to => rec(totalCount, xs, acc)
        case PartitionOffsets(tp, from, to) :: xs =>
          acc.update(tp, acc.get(tp).fold(ifEmpty = 1L)(_ + 1))
          // Re-appending the advanced partition to the tail keeps the rotation fair. For example,
          // a total of 5 over A [0,2) and B [0,10) gives A=2 and B=3.
          rec(totalCount - 1, xs.appended(PartitionOffsets(tp, from + 1, to)), acc)
      }

    TotalCountPerPartitions(rec(totalCount, partitions, mutable.Map.empty))
  }

  private def computePartitionOffsets(startOrEarliestOffset: Map[TopicPartition, Offset], lastOffsets: TopicPartitionEndOffsets): List[PartitionOffsets] =
    startOrEarliestOffset.toList
      .flatMap {
        case (tp, from) =>
          // A partition with no known end offset is left out entirely.
          lastOffsets.get(tp).map(lastOffset => PartitionOffsets(tp, from, lastOffset))
      }

  private def computeStartOffsetForNumberOfMessagesEvenlyConsumed(
      totalCountPerPartitions: TotalCountPerPartitions,
      partitionOffsets:        List[PartitionOffsets]
  ): ConsumerStartOffsets =
    ConsumerStartOffsets(
      partitionOffsets.collect {
        // A partition that got no messages receives no start offset.
        case PartitionOffsets(tp, _, latest) if totalCountPerPartitions.contains(tp) =>
          // Starting at the end offset minus the allotted count makes the consumer read the newest
          // messages. For example, end 100 with a count of 3 starts at 97.
          tp -> (latest - totalCountPerPartitions(tp))
      }.toMap
    )
}
