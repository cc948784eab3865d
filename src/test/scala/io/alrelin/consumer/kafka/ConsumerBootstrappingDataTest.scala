/*
 * Checks how the bootstrapping data for a consume turns a limit, start offsets and end offsets
 * into a total to consume and the partitions worth listening to. It also checks how a fixed count
 * is spread evenly over partitions. Partition a holds records 10 to 25 and b is already at its
 * end, so the cases differ only in the limit and in whether consuming stops at the latest offset.
 */
package io.alrelin.consumer.kafka

import io.alrelin.consumer.kafka.ConsumeEvent.TotalToConsume.*
import io.alrelin.consumer.kafka.ConsumeLimit.*
import io.alrelin.consumer.kafka.ConsumerBootstrappingData.*
import io.alrelin.consumer.kafka.Domain.{Size, TopicPartition}
import io.alrelin.consumer.kafka.OffsetCalculatorForEvenMessageConsumptionAcrossPartition.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import zio.prelude.NonEmptyList

/** The pure parts of consuming: totals, partitions to listen to, the even spread. */
class ConsumerBootstrappingDataTest {
  private val a     = TopicPartition("t", 0)
  private val b     = TopicPartition("t", 1)
  private val both  = NonEmptyList(a, b)
  // a has 15 records to read, b none
  private val start = ConsumerStartOffsets(Map(a -> 10L, b -> 5L))
  private val end   = TopicPartitionEndOffsets(Map(a -> 25L, b -> 5L))
  private val ten   = Size.unsafe(10L)

  /**
   * When consumption does not stop at the latest offset, record counts are ignored, so every
   * partition is listened to and a per-partition size is multiplied by the partition count: 10 × 2
   * = 20.
   */
  @Test def withoutTheEndStopEveryPartitionCounts(): Unit = {
    val global = ForGlobalLimit(MaxSize(ten, stopAtLatestOffset = false), start, end, both)
    assertEquals(TotalSize(ten), global.totalToConsume)
    assertEquals(Some(both), global.partitionToListen)
    val perPartition = ForPerPartitionConsumeLimit(MaxSizePerPartition(ten, stopAtLatestOffset = false), start, end, both)
    assertEquals(TotalSize(Size.unsafe(20L)), perPartition.totalToConsume)
  }

  /**
   * When consumption stops at the latest offset, b has nothing left, so only a is listened to and
   * the total carries the 15 records a has left. A cap of 4 per partition gives an estimate of 4:
   * a contributes 4 and b contributes none.
   */
  @Test def upToTheEndOnlyPartitionsWithRecordsCount(): Unit = {
    val perPartition = ForPerPartitionConsumeLimit(MaxSizePerPartition(ten, stopAtLatestOffset = true), start, end, both)
    assertEquals(SizeOrEstimatedNumberOfRecords(ten, 15), perPartition.totalToConsume)
    assertEquals(Some(NonEmptyList(a)), perPartition.partitionToListen)
    val capped = ForPerPartitionConsumeLimit(NumberOfMessagesPerPartition(4, stopAtLatestOffset = true), start, end, both)
    assertEquals(EstimatedNumberOfRecords(4), capped.totalToConsume)
    // Starting from the end offsets leaves no records anywhere, so the estimate is 0 and no
    // partition is listened to at all.
    val atTheEnd = ForGlobalLimit(NoLimit(stopAtLatestOffset = true), ConsumerStartOffsets(end), end, both)
    assertEquals((EstimatedNumberOfRecords(0), None), (atTheEnd.totalToConsume, atTheEnd.partitionToListen))
  }

  /**
   * With ends a = 2 and b = 10 and a count of 5, partitions take one record each in turn: a, b, a,
   * b. Then a is exhausted, so b takes the fifth record, which gives a = 2 and b = 3.
   */
  @Test def evenSpreadTakesTurnsOverPartitions(): Unit = {
    val ends   = TopicPartitionEndOffsets(Map(a -> 2L, b -> 10L))
    val zero   = ConsumerStartOffsets(Map(a -> 0L, b -> 0L))
    val counts = computeTotalCountPerPartitions(5, zero, ends)
    assertEquals(Map(a -> 2L, b -> 3L), counts)
    assertEquals(EstimatedNumberOfRecords(5), ForEvenNumberOfMessagePerPartition(counts, zero, ends, both, 5).totalToConsume)
    // counted back from the end offsets, for Latest
    assertEquals((counts, Map(a -> 0L, b -> 7L)), computeTotalCountPerPartitionsAndStartOffset(5, zero, ends))
    // A count of zero assigns nothing, so the result is an empty map rather than a map of zeros.
    assertEquals(Map.empty, computeTotalCountPerPartitions(0, zero, ends))
  }
}
