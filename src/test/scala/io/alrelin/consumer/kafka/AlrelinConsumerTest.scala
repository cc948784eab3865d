package io.alrelin.consumer.kafka

import io.alrelin.TestSupport.*
import io.alrelin.consumer.kafka.ConsumeEvent.{MatchingRecord, NotMatchingRecord, TotalToConsume}
import io.alrelin.consumer.kafka.Domain.{ConsumeFlow, TopicPartition}
import io.alrelin.serde.domain.DeserializedData
import io.alrelin.serde.domain.DeserializedFormat.DeserializedString
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import zio.*
import zio.prelude.NonEmptyList

class AlrelinConsumerTest {
  private val asString: Domain.Message => Option[DeserializedData] =
    record => Option(record.value).map(bytes => DeserializedData(DeserializedString, new String(bytes)))

  private def consume(topic: String, partitions: Int, from: ConsumeFrom, limit: ConsumeLimit, filter: ConsumeFilter = ConsumeFilter.NoFilter) =
    run(
      ConsumeFlow(from, asString, asString, filter, limit, None).flatMap { flow =>
        ZIO
          .serviceWithZIO[AlrelinConsumer](
            _.consume(NonEmptyList.fromIterable(TopicPartition(topic, 0), (1 until partitions).map(TopicPartition(topic, _))), flow, ConsumeMetrics.None).runCollect
          )
          .provide(AlrelinConsumerLive.make(List(bootstrapServers)))
      }
    ).toList

  @Test def consumesEveryPartitionUpToTheLatestOffset(): Unit = {
    val topic = newTopic(2)
    produce(topic, Seq((0, "k1", "apple"), (1, "k2", "banana"), (0, "k3", "cherry")))
    val events = consume(topic, 2, ConsumeFrom.Earliest, ConsumeLimit.untilTheLatestOffset, ConsumeFilter.Contains(valuePattern = Some("an")))
    assertTrue(events.head.isInstanceOf[TotalToConsume])
    val records = events.tail.collect { case e: ConsumeEvent.RecordEvent => e }
    assertEquals(3, records.size)
    assertEquals(List("banana"), records.collect { case MatchingRecord(r, _) => new String(r.raw.value) })
    assertEquals(3L, records.last.stats.total.count)
    assertEquals(1L, records.last.stats.matching.count)
  }
}
