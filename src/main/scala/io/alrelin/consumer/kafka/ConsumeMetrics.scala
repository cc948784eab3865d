/*
 * Closed set of two consume-metrics options: none, or a fixed duration.
 */
package io.alrelin.consumer.kafka

import zio.Duration

sealed trait ConsumeMetrics

object ConsumeMetrics {
  case object None extends ConsumeMetrics

  final case class Fixed(duration: Duration) extends ConsumeMetrics
}
