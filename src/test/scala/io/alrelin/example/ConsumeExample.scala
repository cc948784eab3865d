package io.alrelin.example

import io.alrelin.consumer.kafka.*
import io.alrelin.consumer.kafka.Domain.{ConsumeFlow, TopicPartition}
import io.alrelin.serde.domain.DeserializedData
import io.alrelin.serde.domain.DeserializedFormat.DeserializedString
import zio.*
import zio.kafka.admin.{AdminClient, AdminClientSettings}
import zio.prelude.NonEmptyList

/**
 * Prints every event of a topic, from its earliest records up to its latest offset.
 * Arguments: bootstrap servers, topic.
 */
object ConsumeExample extends ZIOAppDefault {
  private val asString: Domain.Message => Option[DeserializedData] =
    record => Option(record.value).map(bytes => DeserializedData(DeserializedString, new String(bytes, "UTF-8")))

  override def run = for {
    args                    <- getArgs
    (bootstrapServers, topic) = (args(0), args(1))
    partitions              <- ZIO.scoped(
                                 AdminClient
                                   .make(AdminClientSettings(List(bootstrapServers)))
                                   .flatMap(_.describeTopics(List(topic)))
                                   .map(_(topic).partitions.map(p => TopicPartition(topic, p.partition)))
                               )
    flow                    <- ConsumeFlow(
                                 ConsumeFrom.Earliest,
                                 asString,
                                 asString,
                                 ConsumeFilter.NoFilter,
                                 ConsumeLimit.untilTheLatestOffset,
                                 None
                               )
    _                       <- ZIO
                                 .serviceWithZIO[AlrelinConsumer](
                                   _.consume(NonEmptyList.fromIterable(partitions.head, partitions.tail), flow, ConsumeMetrics.None)
                                     .runForeach(event => Console.printLine(event))
                                 )
                                 .provide(AlrelinConsumerLive.make(List(bootstrapServers)))
  } yield ()
}
