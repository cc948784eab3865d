/*
 * Defines the events produced while consuming Kafka records and the running statistics they carry.
 * Each filtered record is folded into AllStats through Stats.updated and emitted as a matching or
 * non-matching RecordEvent. Metrics.fromKafka turns the client's metric map into a snapshot event,
 * and TotalToConsume describes how much is expected to be read. ConsumeTopKeyEvent either carries
 * a per-key count result or wraps an ordinary ConsumeEvent.
 */
package io.alrelin.consumer.kafka

import io.alrelin.consumer.kafka.FilteredRecord.{RejectedRecord, SelectedRecord}
import org.apache.kafka.common.{Metric, MetricName}
import zio.prelude.Subtype
import zio.{Task, ZIO}

sealed trait ConsumeEvent

object ConsumeEvent {
  sealed trait RecordEvent extends ConsumeEvent {
    def stats: AllStats
  }

  final case class MatchingRecord(record: SelectedRecord, stats: AllStats)    extends RecordEvent
  final case class NotMatchingRecord(record: RejectedRecord, stats: AllStats) extends RecordEvent

  final case class Metrics(
      fetchRate: Option[Double],
      fetchTotal: Option[Int],
      fetchLatencyAvg: Option[Double],
      fetchSizeAvg: Option[Double],
      recordsConsumedRate: Option[Int]
  ) extends ConsumeEvent

  object Metrics {
    val empty: Metrics = Metrics(None, None, None, None, None)

    /**
     * Folds every metric entry onto the empty snapshot, so names not listed leave it unchanged. If
     * the same name appears more than once, the last entry iterated wins. ZIO.attempt turns any
     * thrown exception into a failed Task.
     */
    def fromKafka(metrics: Map[MetricName, Metric]): Task[Metrics] = ZIO.attempt {
      //just naming constant from Kafka lib to their value
      metrics.foldLeft(empty) { case (acc, (metricName, metric)) =>
        metricName.name() match {
          case "fetch-rate"           => acc.copy(fetchRate = metric.toDoubleOption)
          case "fetch-total"          => acc.copy(fetchTotal = metric.toIntOption)
          case "fetch-latency-avg"    => acc.copy(fetchLatencyAvg = metric.toDoubleOption)
          case "fetch-size-avg"       => acc.copy(fetchSizeAvg = metric.toDoubleOption)
          case "records-consumed-rate" => acc.copy(recordsConsumedRate = metric.toIntOption)
          case _                      => acc
        }
      }
    }

    private implicit class RichMetric(private val metric: Metric) extends AnyVal {
      def toDoubleOption: Option[Double] =
        metric.metricValue() match {
          case x: Double => Some(x)
          case _         => None
        }
      /**
       * Truncates toward zero, so 12.9 becomes 12. Any value that is not a Double yields None.
       */
      def toIntOption: Option[Int] =
        metric.metricValue() match {
          case x: Double => Some(x.toInt)
          case _         => None
        }
    }
  }

  sealed trait StatsType
  object StatsType {
    sealed trait Matching extends StatsType
    sealed trait Total    extends StatsType
  }

  /**
   * T is only a compile-time tag, so matching and total stats cannot be swapped by mistake; both
   * hold the same runtime data.
   */
  final case class Stats[T <: StatsType](count: Long, size: Domain.Size) {
    def updated(record: FilteredRecord): Stats[T] =
      // Each record adds one to count and adds its size, converted to Long, to the accumulated
      // size.
      this.copy(count + 1, size ++ Domain.Size.unsafe(record.size.toLong))
  }

  object Stats {
    def empty[T <: StatsType]: Stats[T] = Stats[T](0, Domain.Size(0L))
  }

  sealed trait TotalToConsume extends ConsumeEvent

  object TotalToConsume {
    object Unknown                                       extends TotalToConsume
    object Infinity                                      extends TotalToConsume
    final case class EstimatedNumberOfRecords(num: Long) extends TotalToConsume
    final case class ExactNumberOfRecords(num: Long)     extends TotalToConsume
    final case class TotalSize(size: Domain.Size)        extends TotalToConsume

    final case class SizeOrEstimatedNumberOfRecords(size: Domain.Size, num: Long) extends TotalToConsume
  }

  final case class AllStats(matching: Stats[StatsType.Matching], total: Stats[StatsType.Total]) {
    def updated(record: FilteredRecord): AllStats =
      // A matching record updates both counters and a rejected one only total. Starting from
      // empty, total never trails matching: with 3 records of which 2 match, matching.count is 2
      // and total.count is 3.
      if (record.isMatching) this.copy(matching = matching.updated(record), total = total.updated(record))
      else this.copy(total                              = total.updated(record))
  }

  object AllStats {
    val empty: AllStats = AllStats(Stats.empty, Stats.empty)
  }
}

sealed trait ConsumeTopKeyEvent

object ConsumeTopKeyEvent {
  /**
   * The Ordering is derived from Long so that key counts can be sorted.
   */
  object KeyCount extends Subtype[Long] {
    implicit val ordering: Ordering[KeyCount] = derive[Ordering]
  }
  type KeyCount = KeyCount.Type
  object KeyPercent extends Subtype[Float]
  type KeyPercent = KeyPercent.Type
  object KeyRelativeFrequency extends Subtype[Float]
  type KeyRelativeFrequency = KeyRelativeFrequency.Type

  final case class KeyStats(count: KeyCount, percent: KeyPercent, relativeFrequency: KeyRelativeFrequency)
  final case class CountByKey(topKeys: Seq[(String, KeyStats)], errorCount: Long)

  final case class CountByKeyEvent(countByKey: CountByKey) extends ConsumeTopKeyEvent
  /**
   * Lets a top-key stream pass ordinary consume events through alongside its count results.
   */
  final case class TKConsumeEvent(consumeEvent: ConsumeEvent) extends ConsumeTopKeyEvent
}
