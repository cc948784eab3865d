/*
 * A runnable program that prints a whole topic from its earliest records up to the latest offset.
 * An admin client is opened only for the time it takes to find the topic's partitions. A consume
 * flow that reads key and value as UTF-8 strings is then run by a consumer built from the same
 * bootstrap servers. A matching record prints as partition, offset, key and value, and every other
 * event prints as it is.
 */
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
  /**
   * Option turns null bytes into None, so a record with a null key or value prints "null" instead
   * of failing.
   */
  private def asString(bytesOf: Domain.Message => Array[Byte]): Domain.Message => Option[DeserializedData] =
    record => Option(bytesOf(record)).map(bytes => DeserializedData(DeserializedString, new String(bytes, "UTF-8")))

  override def run = for {
    args                    <- getArgs
    (bootstrapServers, topic) = (args(0), args(1))
    // ZIO.scoped closes the admin client once the partitions are known, before consuming begins.
    partitions              <- ZIO.scoped(
                                 AdminClient
                                   .make(AdminClientSettings(List(bootstrapServers)))
                                   .flatMap(_.describeTopics(List(topic)))
                                   .map(_(topic).partitions.map(p => TopicPartition(topic, p.partition)))
                               )
    flow                    <- ConsumeFlow(
                                 ConsumeFrom.Earliest,
                                 asString(_.key),
                                 asString(_.value),
                                 ConsumeFilter.NoFilter,
                                 ConsumeLimit.untilTheLatestOffset,
                                 None
                               )
    // The consumer layer is provided only to this step, so it is built after the partitions and
    // the flow exist.
    _                       <- ZIO
                                 .serviceWithZIO[AlrelinConsumer](
                                   _.consume(NonEmptyList.fromIterable(partitions.head, partitions.tail), flow, ConsumeMetrics.None)
                                     .runForeach {
                                       // The key and value are read as effects on the record, so
                                       // decoding happens here, when the record is printed.
                                       case ConsumeEvent.MatchingRecord(record, _) =>
                                         for {
                                           key   <- record.deserializedKey
                                           value <- record.deserializedValue
                                           _     <- Console.printLine(
                                                      s"partition ${record.raw.partition}, offset ${record.raw.offset}: " +
                                                        s"key = ${key.map(_.value).orNull}, value = ${value.map(_.value).orNull}"
                                                    )
                                         } yield ()
                                       case event => Console.printLine(event)
                                     }
                                 )
                                 .provide(AlrelinConsumerLive.make(List(bootstrapServers)))
  } yield ()
}
