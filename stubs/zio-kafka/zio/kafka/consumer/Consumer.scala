// Stand-in for zio-kafka's Consumer (zio-kafka is not served for ZIO 2): a poll loop over Kafka's Java consumer.
package zio.kafka.consumer

import org.apache.kafka.clients.consumer.{Consumer as JConsumer, ConsumerRecord}
import org.apache.kafka.common.{Metric, MetricName, TopicPartition}
import zio.*
import zio.kafka.serde.Deserializer
import zio.stream.{Take, ZStream}

import scala.jdk.CollectionConverters.*

trait Consumer {
  def partitionedStream[R, K, V](
      subscription: Subscription,
      keyDeserializer: Deserializer[R, K],
      valueDeserializer: Deserializer[R, V]
  ): ZStream[Any, Throwable, (TopicPartition, ZStream[R, Throwable, CommittableRecord[K, V]])]

  def metrics: Task[Map[MetricName, Metric]]
}

object Consumer {
  sealed trait OffsetRetrieval

  object OffsetRetrieval {
    final case class Manual(getOffsets: Set[TopicPartition] => Task[Map[TopicPartition, Long]]) extends OffsetRetrieval
  }

  def partitionedStream[R, K, V](
      subscription: Subscription,
      keyDeserializer: Deserializer[R, K],
      valueDeserializer: Deserializer[R, V]
  ): ZStream[Consumer, Throwable, (TopicPartition, ZStream[R, Throwable, CommittableRecord[K, V]])] =
    ZStream.serviceWithStream[Consumer](_.partitionedStream(subscription, keyDeserializer, valueDeserializer))

  def metrics: RIO[Consumer, Map[MetricName, Metric]] = ZIO.serviceWithZIO[Consumer](_.metrics)

  /**
   * The Java consumer stays open: its owner closes it.
   */
  def fromJavaConsumer(javaConsumer: JConsumer[Array[Byte], Array[Byte]], settings: ConsumerSettings): ZIO[Scope, Throwable, Consumer] =
    Semaphore.make(1).map(new Live(javaConsumer, settings, _))

  private type Raw = ConsumerRecord[Array[Byte], Array[Byte]]

  // The Java consumer is not safe for use from two threads at once, so every call holds the permit.
  final private class Live(javaConsumer: JConsumer[Array[Byte], Array[Byte]], settings: ConsumerSettings, permit: Semaphore)
      extends Consumer {
    private def withConsumer[A](f: JConsumer[Array[Byte], Array[Byte]] => A): Task[A] =
      permit.withPermit(ZIO.attemptBlocking(f(javaConsumer)))

    override def metrics: Task[Map[MetricName, Metric]] = withConsumer(_.metrics().asScala.toMap)

    override def partitionedStream[R, K, V](
        subscription: Subscription,
        keyDeserializer: Deserializer[R, K],
        valueDeserializer: Deserializer[R, V]
    ): ZStream[Any, Throwable, (TopicPartition, ZStream[R, Throwable, CommittableRecord[K, V]])] =
      subscription match {
        case Subscription.Manual(topicPartitions) =>
          ZStream.unwrapScoped {
            for {
              // With no retrieval set, the Java consumer is assigned but never sought, so reading
              // starts at its committed offset or its auto.offset.reset; zio-kafka defaults to
              // OffsetRetrieval.Auto instead.
              offsets  <- settings.offsetRetrieval.fold(ZIO.succeed(Map.empty[TopicPartition, Long])) {
                            case OffsetRetrieval.Manual(getOffsets) => getOffsets(topicPartitions)
                          }
              _        <- withConsumer { consumer =>
                            consumer.assign(topicPartitions.asJava)
                            offsets.foreach { case (tp, offset) => consumer.seek(tp, offset) }
                          }
              finished <- Ref.make(Set.empty[TopicPartition])
              queues   <- ZIO.foreach(topicPartitions.toList)(tp => Queue.unbounded[Take[Throwable, Raw]].map(tp -> _))
              poller   <- poll(queues.toMap, finished).forkScoped
            } yield ZStream.fromIterable(queues).map { case (tp, queue) =>
              tp -> ZStream
                .fromQueue(queue)
                .flattenTake
                .mapZIO(deserialize(_, keyDeserializer, valueDeserializer))
                .ensuring(finished.update(_ + tp))
            } ++ ZStream.fromZIO(poller.join).drain
          }
      }

    // Polls until interrupted; partitions whose substream has ended are paused and get no more records.
    private def poll(queues: Map[TopicPartition, Queue[Take[Throwable, Raw]]], finished: Ref[Set[TopicPartition]]): Task[Nothing] =
      finished.get
        .flatMap { done =>
          withConsumer { consumer =>
            consumer.pause(done.asJava)
            consumer.poll(settings.pollTimeout)
          }.flatMap { records =>
            ZIO.foreachDiscard(records.partitions.asScala.filterNot(done)) { tp =>
              queues(tp).offer(Take.chunk(Chunk.fromIterable(records.records(tp).asScala)))
            }
          }
        }
        .forever
        .tapError(e => ZIO.foreachDiscard(queues.values)(_.offer(Take.fail(e))))

    private def deserialize[R, K, V](
        record: Raw,
        keyDeserializer: Deserializer[R, K],
        valueDeserializer: Deserializer[R, V]
    ): RIO[R, CommittableRecord[K, V]] =
      for {
        key   <- keyDeserializer.deserialize(record.topic, record.headers, record.key)
        value <- valueDeserializer.deserialize(record.topic, record.headers, record.value)
      } yield CommittableRecord(
        new ConsumerRecord(
          record.topic,
          record.partition,
          record.offset,
          record.timestamp,
          record.timestampType,
          record.serializedKeySize,
          record.serializedValueSize,
          key,
          value,
          record.headers,
          record.leaderEpoch
        )
      )
  }
}
