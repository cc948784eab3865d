/*
 * Describes, as sealed case classes, the rules that decide when record consumption stops. Limits
 * are global, per-partition, or a single evenly spread count that is neither, and each limit
 * except that count carries a flag to stop at the latest offset.
 */
package io.alrelin.consumer.kafka

import io.alrelin.consumer.kafka.Domain.Size

import java.time.Instant

/**
 * Sealed, so a match over limits can be checked for exhaustiveness.
 */
sealed trait ConsumeLimit
sealed trait GlobalConsumeLimit extends ConsumeLimit {
  def stopAtLatestOffset: Boolean
}
sealed trait PerPartitionConsumeLimit extends ConsumeLimit {
  def stopAtLatestOffset: Boolean
}

object ConsumeLimit {
  // Infinite flow of records
  def forever: ConsumeLimit = NoLimit(stopAtLatestOffset = false)

  // Consume all existing records and stop
  def untilTheLatestOffset: ConsumeLimit = NoLimit(stopAtLatestOffset = true)

  final case class UntilTimestamp(timestamp: Instant, stopAtLatestOffset: Boolean) extends PerPartitionConsumeLimit
  final case class NoLimit(stopAtLatestOffset: Boolean)                            extends GlobalConsumeLimit

  final case class NumberOfMessages(count: Int, stopAtLatestOffset: Boolean)  extends GlobalConsumeLimit
  final case class MaxSize(size: Size, stopAtLatestOffset: Boolean)           extends GlobalConsumeLimit
  /**
   * Extends only ConsumeLimit, so it has no stopAtLatestOffset flag and matches neither the global
   * nor the per-partition trait.
   */
  final case class NumberOfMessagesEvenlyConsumed(totalCount: Int)            extends ConsumeLimit
  final case class NumberOfMessagesPerPartition(count: Int, stopAtLatestOffset: Boolean)
      extends PerPartitionConsumeLimit
  final case class MaxSizePerPartition(size: Size, stopAtLatestOffset: Boolean) extends PerPartitionConsumeLimit
}
