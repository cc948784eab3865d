/*
 * Adapts predicates over MemoizedRecord, or a FilterTarget, into the Filter shape that receives a
 * record with its key and value effects.
 */
package io.alrelin.consumer.kafka.filter

import io.alrelin.consumer.kafka.FilterDSL.Filter
import io.alrelin.consumer.kafka.FilterResult
import zio.UIO

object FilterTargetCompat {

  /** converting MemoizedRecord => UIO[FilterResult] to Filter */
  def toFilter(filterPredicate: MemoizedRecord => UIO[FilterResult]): Filter = { case (record, key, value) =>
    // Wraps the record, converting -1 serialized sizes to None, before running the predicate.
    filterPredicate(MemoizedRecord.from(record, key, value))
  }

  /** converting FilterTarget to Filter */
  def toFilter(filterTarget: FilterTarget): Filter = toFilter(FilterTarget.filter(filterTarget))

  /**
   * Never runs the key or value effects.
   */
  def matchAll: Filter = (_, _, _) => zio.ZIO.succeed(FilterResult.Matching)
}
