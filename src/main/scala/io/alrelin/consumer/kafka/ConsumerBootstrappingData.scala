/*
 * Gathers the limit and offsets collected before consuming, and derives from them which partitions
 * to listen to and how much will be consumed. Each of the three case classes pairs one kind of
 * limit with start offsets, end offsets and a partition list. The trait's final members call back
 * into the companion, which pattern-matches on the case. partitionToListen drops partitions with
 * nothing left between start and end when consumption stops at the latest offset. totalToConsume
 * turns the limit and offset gaps into an exact count, an estimate, a size or an unbounded value.
 * Both are recomputed on every access rather than stored.
 */
package io.alrelin.consumer.kafka

import io.alrelin.consumer.kafka.ConsumeEvent.TotalToConsume
import io.alrelin.consumer.kafka.Domain.{Offset, Size, TopicPartition}
import io.alrelin.consumer.kafka.Domain.Size.SizeWrapper
import zio.prelude.{NonEmptyList, Subtype}

/** Represent the state before consuming message effectively.
  * It will have all needed data from to kafka
  *
  * Note that there may no message to consume despite this data being properly initiated due to race condition (messages being deleted before we consume them for example)
  */
sealed trait ConsumerBootstrappingData {
  /**
   * Passes the case's own topicPartitions, which come back unchanged when stopAtLatestOffset is
   * false; None means no partition holds a message inside the bounds.
   */
  final def partitionToListen: Option[NonEmptyList[TopicPartition]]                                   =
    ConsumerBootstrappingData.partitionToListen(this, topicPartitions)
  final def totalToConsume: TotalToConsume                                                            = ConsumerBootstrappingData.totalToConsume(this)
  def consumerStartOffsets: ConsumerBootstrappingData.ConsumerStartOffsets
  def topicPartitionEndOffsets: ConsumerBootstrappingData.TopicPartitionEndOffsets
  def topicPartitions: NonEmptyList[TopicPartition]
}

// todo remove computation... outside
object ConsumerBootstrappingData {

  /** Represent the start offset as calculated with the ConsumeLimit (per partition, or overall)
    */
  object ConsumerStartOffsets extends Subtype[Map[TopicPartition, Offset]] {
    def empty: ConsumerStartOffsets = ConsumerStartOffsets(Map.empty)
  }

  type ConsumerStartOffsets = ConsumerStartOffsets.Type

  /**
    * Offsets which are at earliest the start offsets, they are used internally for calculation
    */
  object EarliestOffsets extends Subtype[Map[TopicPartition, Offset]]
  type EarliestOffsets = EarliestOffsets.Type

  /**
    * The end offset for all the topic partition we will consume
    */
  object TopicPartitionEndOffsets extends Subtype[Map[TopicPartition, Offset]]

  type TopicPartitionEndOffsets = TopicPartitionEndOffsets.Type

  final case class ForGlobalLimit(
      limit: GlobalConsumeLimit,
      consumerStartOffsets: ConsumerStartOffsets,
      topicPartitionEndOffsets: TopicPartitionEndOffsets,
      topicPartitions: NonEmptyList[TopicPartition]
  ) extends ConsumerBootstrappingData

  /**
   * totalCountPerPartitions does two jobs: its keys restrict the partitions listened to, and its
   * values, summed, give the estimated total.
   */
  final case class ForEvenNumberOfMessagePerPartition(
      totalCountPerPartitions: OffsetCalculatorForEvenMessageConsumptionAcrossPartition.TotalCountPerPartitions,
      consumerStartOffsets: ConsumerStartOffsets,
      topicPartitionEndOffsets: TopicPartitionEndOffsets,
      topicPartitions: NonEmptyList[TopicPartition],
      totalCount: Long
  ) extends ConsumerBootstrappingData

  final case class ForPerPartitionConsumeLimit(
      limit: PerPartitionConsumeLimit,
      consumerStartOffsets: ConsumerStartOffsets,
      topicPartitionEndOffsets: TopicPartitionEndOffsets,
      topicPartitions: NonEmptyList[TopicPartition]
  ) extends ConsumerBootstrappingData

  /**
    * filter out partitions that are empty based on boundaries
    */
  private[kafka] def partitionWithAtLeastOneMessage(
      consumerStartOffsets: ConsumerStartOffsets,
      topicPartitionEndOffsets: TopicPartitionEndOffsets,
      totalCountPerPartitionsIfAny: Option[OffsetCalculatorForEvenMessageConsumptionAcrossPartition.TotalCountPerPartitions]
  ): Option[NonEmptyList[TopicPartition]] =
    // fromIterableOption yields None when no partition passes the filter, so an empty start map or
    // fully drained partitions give None.
    NonEmptyList.fromIterableOption(
      consumerStartOffsets
        .filter { case (topicPartition, startOffset) =>
          // Iteration runs over start offsets, so a partition present only in end offsets is
          // ignored, while one present only in start offsets throws instead of being skipped.
          val endOffset = topicPartitionEndOffsets.getOrElse(
            topicPartition,
            throw new RuntimeException(
              s"topic partition $topicPartition found in start offset but not end offsets, this should never happen"
            )
          )

          // A start equal to the end leaves nothing to read: start 10, end 10 is dropped, and
          // start 10, end 15 is kept. When a per-partition count map is given, partitions missing
          // from it are dropped too; with None, forall is true and only the offset check applies.
          startOffset < endOffset && totalCountPerPartitionsIfAny.forall(m => m.contains(topicPartition))
        }
        .keys
    )

  /**
    * Estimate the number of messages between first and last offsets, capped per partition by maxPerPartition
    */
  private[kafka] def estimationOfNumRecordsBetweenFirstAndLastOffsets(
      consumerStartOffsets: ConsumerStartOffsets,
      topicPartitionEndOffsets: TopicPartitionEndOffsets,
      maxPerPartition: Long = Long.MaxValue
  ): Long =
    // A partition without a start offset contributes 0. With end 100 and start 40, the gap is 60,
    // which a maxPerPartition of 50 caps to 50. With start 120 and end 100, max clamps the gap to
    // 0. The default Long.MaxValue leaves gaps uncapped.
    topicPartitionEndOffsets
      .map { case (topicPartition, endOffset) =>
        consumerStartOffsets.get(topicPartition).fold(0L) { startOffset =>
          Math.min(
            Math.max(0L, endOffset - startOffset),
            maxPerPartition
          )
        }
      }
      .sum

  /**
    * compute partitions to listen
    */
  private[kafka] def partitionToListen(
      consumerBootstrappingData: ConsumerBootstrappingData,
      topicPartitions: NonEmptyList[TopicPartition]
  ): Option[NonEmptyList[TopicPartition]] = {

    // The even-per-partition case has no stopAtLatestOffset flag of its own and is always treated
    // as stopping at the latest offset.
    val stopAtLatestOffset: Boolean = consumerBootstrappingData match {
      case ForGlobalLimit(limit, _, _, _)              => limit.stopAtLatestOffset
      case ForPerPartitionConsumeLimit(limit, _, _, _) => limit.stopAtLatestOffset
      case ForEvenNumberOfMessagePerPartition(_, _, _, _, _) =>
        true
    }
    // Only the even-per-partition case supplies a count map, which then further filters the
    // partitions.
    val totalCountPerPartitions
        : Option[OffsetCalculatorForEvenMessageConsumptionAcrossPartition.TotalCountPerPartitions] =
      consumerBootstrappingData match {
        case ForEvenNumberOfMessagePerPartition(totalCountPerPartitions, _, _, _, _) => Some(totalCountPerPartitions)
        case _                                                                       => None
      };

    // When consumption goes on past the end offsets, partitions that are empty now are still
    // listened to.
    if (stopAtLatestOffset) {
      partitionWithAtLeastOneMessage(
        consumerBootstrappingData.consumerStartOffsets,
        consumerBootstrappingData.topicPartitionEndOffsets,
        totalCountPerPartitions
      )
    } else Some(topicPartitions)
  }

  /**
    * compute the total number of message to consume for a given bootstrap data
    */
  private def totalToConsume(consumerBootstrappingData: ConsumerBootstrappingData): TotalToConsume = {
    // Dispatches to the overload for each concrete case; the trait is sealed, so these three cases
    // cover every value.
    consumerBootstrappingData match {
      case forGlobalLimit: ForGlobalLimit =>
        totalToConsume(forGlobalLimit)
      case perPartitionConsumeLimit: ForPerPartitionConsumeLimit =>
        totalToConsume(perPartitionConsumeLimit)
      case forEvenNumberOfMessagePerPartition: ForEvenNumberOfMessagePerPartition =>
        totalToConsume(forEvenNumberOfMessagePerPartition)
    }
  }

  private def totalToConsume(consumerBootstrappingData: ForGlobalLimit): TotalToConsume = {
    consumerBootstrappingData.limit match {
      // Without a count, stopping at the latest offset gives an estimate from the summed offset
      // gaps; otherwise the total is Infinity.
      case ConsumeLimit.NoLimit(stopAtLatestOffset) =>
        if (stopAtLatestOffset) {
          TotalToConsume.EstimatedNumberOfRecords(
            estimationOfNumRecordsBetweenFirstAndLastOffsets(
              consumerBootstrappingData.consumerStartOffsets,
              consumerBootstrappingData.topicPartitionEndOffsets
            )
          )
        } else {
          TotalToConsume.Infinity
        }
      case ConsumeLimit.NumberOfMessages(count, stopAtLatestOffset) =>
        if (stopAtLatestOffset) {
          // The smaller of the gap estimate and the requested count: gaps of 300 with a count of
          // 100 give 100, and gaps of 40 give 40.
          TotalToConsume.EstimatedNumberOfRecords(
            Math.min(
              estimationOfNumRecordsBetweenFirstAndLastOffsets(
                consumerBootstrappingData.consumerStartOffsets,
                consumerBootstrappingData.topicPartitionEndOffsets
              ),
              count
            )
          )
        } else {
          // Without the latest-offset bound, the requested count is reported as exact.
          TotalToConsume.ExactNumberOfRecords(count)
        }
      case ConsumeLimit.MaxSize(size, stopAtLatestOffset) =>
        if (stopAtLatestOffset) {
          // Carries both the size bound and the uncapped gap estimate, since either one may end
          // consumption first.
          TotalToConsume.SizeOrEstimatedNumberOfRecords(
            size,
            estimationOfNumRecordsBetweenFirstAndLastOffsets(
              consumerBootstrappingData.consumerStartOffsets,
              consumerBootstrappingData.topicPartitionEndOffsets
            )
          )
        } else {
          TotalToConsume.TotalSize(size)
        }
    }
  }

  private def totalToConsume(forPerPartitionConsumeLimit: ForPerPartitionConsumeLimit): TotalToConsume = {
    forPerPartitionConsumeLimit.limit match {
      case ConsumeLimit.NumberOfMessagesPerPartition(count, stopAtLatestOffset) =>
        if (stopAtLatestOffset) {
          // The per-partition count becomes the cap: with a count of 5 and gaps of 3 and 10, the
          // estimate is 3 + 5 = 8.
          TotalToConsume.EstimatedNumberOfRecords(
            estimationOfNumRecordsBetweenFirstAndLastOffsets(
              forPerPartitionConsumeLimit.consumerStartOffsets,
              forPerPartitionConsumeLimit.topicPartitionEndOffsets,
              count
            )
          )
        } else {
          // Count times every partition: 5 per partition over 3 partitions gives 15.
          TotalToConsume.ExactNumberOfRecords(count * forPerPartitionConsumeLimit.topicPartitions.size.toLong)
        }
      // A timestamp bound gives no record count whether or not stopAtLatestOffset is set.
      case ConsumeLimit.UntilTimestamp(date, stopAtLatestOffset) =>
        TotalToConsume.Unknown
      case ConsumeLimit.MaxSizePerPartition(size, stopAtLatestOffset) =>
        if (stopAtLatestOffset) {
          // The size is multiplied by the number of partitions partitionToListen keeps, and 0 when
          // it returns None. With 3 partitions, one of them empty, that is size × 2. The record
          // estimate here is not capped per partition.
          TotalToConsume.SizeOrEstimatedNumberOfRecords(
            size * Size.unsafe(forPerPartitionConsumeLimit.partitionToListen.fold(0)(_.size)),
            estimationOfNumRecordsBetweenFirstAndLastOffsets(
              forPerPartitionConsumeLimit.consumerStartOffsets,
              forPerPartitionConsumeLimit.topicPartitionEndOffsets
            )
          )
        } else {
          // With no latest-offset bound, every partition counts, so 3 partitions give size × 3.
          TotalToConsume.TotalSize(size * Size.unsafe(forPerPartitionConsumeLimit.topicPartitions.size))
        }
    }
  }

  private def totalToConsume(
      forEvenNumberOfMessagePerPartition: ForEvenNumberOfMessagePerPartition
  ): TotalToConsume = {
    // The estimate is the sum of the per-partition counts, so counts of 10, 10 and 5 give 25.
    TotalToConsume.EstimatedNumberOfRecords(
      forEvenNumberOfMessagePerPartition.totalCountPerPartitions.values.sum
    )
  }
}
