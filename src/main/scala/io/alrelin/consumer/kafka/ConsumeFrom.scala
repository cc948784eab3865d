/*
 * Closed set of start positions for a Kafka consumer, each case carrying only the data that choice
 * needs.
 */
package io.alrelin.consumer.kafka

import io.alrelin.consumer.kafka.Domain.{Offset, TopicPartition}

import java.time.Instant

/**
 * Being sealed, matches over these cases get compile-time exhaustiveness checks.
 */
sealed trait ConsumeFrom
object ConsumeFrom {
  case object Earliest                     extends ConsumeFrom
  case object Latest                       extends ConsumeFrom
  final case class ExistingConsumerGroup(consumerGroupName: String)       extends ConsumeFrom
  final case class LatestMinusX(offset: Offset)  extends ConsumeFrom
  final case class Timestamp(ts: Instant)        extends ConsumeFrom
  final case class FromOffset(offset: Offset)    extends ConsumeFrom
  /**
   * Holds at most one offset per partition, since map keys are unique.
   */
  final case class FromOffsets(offsets: Map[TopicPartition, Offset]) extends ConsumeFrom
}
