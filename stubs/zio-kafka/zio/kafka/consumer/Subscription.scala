// Stand-in for zio-kafka's Subscription and CommittableRecord (zio-kafka is not served for ZIO 2).
package zio.kafka.consumer

import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.common.TopicPartition

/**
 * Only manual assignment exists here; zio-kafka also offers topic and pattern subscriptions.
 */
sealed trait Subscription

object Subscription {
  final case class Manual(topicPartitions: Set[TopicPartition]) extends Subscription

  def manual(topicPartitions: (String, Int)*): Subscription =
    Manual(topicPartitions.map { case (topic, partition) => new TopicPartition(topic, partition) }.toSet)
}

final case class Offset(topicPartition: TopicPartition, offset: Long)

final case class CommittableRecord[K, V](record: ConsumerRecord[K, V]) {
  def offset: Offset = Offset(new TopicPartition(record.topic, record.partition), record.offset)

  def timestamp: Long = record.timestamp
}
