/*
 * Runs AlrelinConsumer against the embedded broker and checks its event stream. It covers the
 * TotalToConsume event emitted first, record events with running stats and filter outcomes,
 * refusals before consuming, metrics events, per-record batch headers, start positions and limits.
 * Every key and value is read as a plain string, and collected values are sorted, so assertions
 * don't depend on how partitions interleave. The lazily produced topics ab and stamped are only
 * read, so several tests can share them.
 */
package io.alrelin.consumer.kafka

import io.alrelin.TestSupport.*
import io.alrelin.consumer.kafka.AlrelinConsumer.*
import io.alrelin.consumer.kafka.ConsumeEvent.*
import io.alrelin.consumer.kafka.ConsumeEvent.TotalToConsume.*
import io.alrelin.consumer.kafka.ConsumeLimit.*
import io.alrelin.consumer.kafka.Domain.{ConsumeFlow, Size, TopicPartition}
import io.alrelin.serde.domain.DeserializedData
import io.alrelin.serde.domain.DeserializedFormat.DeserializedString
import org.apache.kafka.clients.admin.RecordsToDelete
import org.apache.kafka.clients.consumer.{ConsumerRecord, OffsetAndMetadata}
import org.apache.kafka.common.record.CompressionType.{GZIP, NONE}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import zio.*
import zio.kafka.admin.{AdminClient, AdminClientSettings}
import zio.kafka.consumer.ConsumerSettings
import zio.prelude.{NonEmptyList, NonEmptySet}
import zio.stream.ZStream

import java.time.Instant
import scala.jdk.CollectionConverters.*

object AlrelinConsumerTest {
  /** Partition 0 holds a0..a4, partition 1 b0..b2; each record is 3 bytes (key "k", value "xN"). */
  lazy val ab: String = {
    val topic = newTopic(2)
    produce(topic, (0 to 4).map(i => (0, "k", s"a$i")) ++ (0 to 2).map(i => (1, "k", s"b$i")))
    topic
  }

  /** a0 and b0, then the instant between, then a1 and a2. */
  lazy val stamped: (String, Instant) = {
    val topic = newTopic(2)
    produce(topic, Seq((0, "k", "a0"), (1, "k", "b0")))
    // The sleeps leave about 50 ms on each side of the instant, so timestamp look-ups fall clearly
    // before a1 and a2 and after a0 and b0.
    Thread.sleep(50)
    val at = Instant.now()
    Thread.sleep(50)
    produce(topic, Seq((0, "k", "a1"), (0, "k", "a2")))
    (topic, at)
  }
}

class AlrelinConsumerTest {
  import AlrelinConsumerTest.*

  /**
   * A null key or value yields None; otherwise the bytes are read as a string. The same function
   * serves both sides.
   */
  private val asString: Domain.Message => Option[DeserializedData] =
    record => Option(record.value).map(bytes => DeserializedData(DeserializedString, new String(bytes)))

  private def tps(topic: String, partitions: Int*) =
    NonEmptyList.fromIterable(TopicPartition(topic, partitions.head), partitions.tail.map(TopicPartition(topic, _)))

  private def stream(
      partitions: NonEmptyList[TopicPartition],
      from: ConsumeFrom,
      limit: ConsumeLimit,
      filter: ConsumeFilter = ConsumeFilter.NoFilter,
      max: Option[Int] = None,
      metrics: ConsumeMetrics = ConsumeMetrics.None,
      layer: ULayer[AlrelinConsumer] = AlrelinConsumerLive.make(List(bootstrapServers))
  ): ZStream[Any, Error, ConsumeEvent] =
    // ConsumeFlow is an effect that can fail, as with a bad regex, so the stream is unwrapped from
    // it; the layer is provided per stream, so each call builds its own consumer.
    ZStream.unwrap(
      ConsumeFlow(from, asString, asString, filter, limit, max)
        .map(flow => ZStream.serviceWithStream[AlrelinConsumer](_.consume(partitions, flow, metrics)).provideLayer(layer))
    )

  private def raw(event: ConsumeEvent): Option[ConsumerRecord[Array[Byte], Array[Byte]]] = event match {
    case MatchingRecord(r, _)    => Some(r.raw)
    case NotMatchingRecord(r, _) => Some(r.raw)
    case _                       => None
  }

  private def values(events: Seq[ConsumeEvent]): List[String] = events.flatMap(raw).map(r => new String(r.value)).sorted.toList

  private def vs(s: String): List[String] = s.split(' ').toList

  /** The whole stream, bounded in time: its first event, then the record values, sorted. */
  private def consume(partitions: NonEmptyList[TopicPartition], from: ConsumeFrom, limit: ConsumeLimit, max: Option[Int] = None,
                      filter: ConsumeFilter = ConsumeFilter.NoFilter): (ConsumeEvent, List[String]) = {
    // The 60-second timeout turns a stream that never ends into None, on which .get throws.
    val events = run(stream(partitions, from, limit, filter, max).runCollect.timeout(60.seconds)).get.toList
    (events.head, values(events))
  }

  /** Starts the stream, waits for its first event, runs `after`, then takes `n` events. */
  private def live(partitions: NonEmptyList[TopicPartition], from: ConsumeFrom, limit: ConsumeLimit, n: Int)(after: => Unit) =
    // The promise completes on the first emitted event, so the records produced in after are sent
    // only once the stream is running; after runs on a blocking thread, and its errors become
    // defects.
    run(for {
      started <- Promise.make[Nothing, Unit]
      fiber   <- stream(partitions, from, limit).tap(_ => started.succeed(())).take(n).runCollect.fork
      _       <- started.await
      _       <- ZIO.attemptBlocking(after).orDie
      events  <- fiber.join.timeout(60.seconds)
    } yield events.get.toList)

  /**
   * Returns the typed failure of the effect; .get throws if the effect succeeded or died.
   */
  private def failure[A](effect: IO[Error, A]): Error = runExit(effect).causeOption.flatMap(_.failureOption).get

  // Job 1: TotalToConsume first, then one event per record with running stats, ending at the limit
  @Test def job1ConsumesPartitionsAsAnEventStream(): Unit = {
    val topic  = newTopic(2)
    produce(topic, Seq((0, "k1", "apple"), (1, "k2", "banana"), (0, "k3", "cherry")))
    val layer  = AlrelinConsumerLive.make(List(bootstrapServers), Map("client.id" -> "job1"), AlrelinConsumerConfig.default.copy(maxPollRecords = 1))
    val filter = ConsumeFilter.Contains(valuePattern = Some("an"))
    val events = run(stream(tps(topic, 0, 1), ConsumeFrom.Earliest, untilTheLatestOffset, filter, layer = layer).runCollect).toList
    assertEquals(EstimatedNumberOfRecords(3), events.head)
    val records = events.tail.collect { case e: RecordEvent => e }
    assertEquals(3, events.tail.size)
    assertEquals(List("banana"), records.collect { case MatchingRecord(r, _) => new String(r.raw.value) })
    assertEquals(List("apple", "cherry"), records.collect { case NotMatchingRecord(r, _) => new String(r.raw.value) }.sorted)
    // Size counts key plus value bytes: the one match, banana under k2, is 2+6 = 8, and all three
    // records are (2+5)+(2+6)+(2+6) = 23.
    assertEquals(AllStats(Stats(1, Size(8L)), Stats(3, Size.unsafe(23L))), records.last.stats)
    // With maxPollRecords = 1, the running total count rises by one per record event.
    assertEquals((1 to 3).toList, records.map(_.stats.total.count.toInt))
  }

  // Job 2: from Latest, only records produced after the start arrive
  @Test def job2LatestReadsOnlyNewRecords(): Unit = {
    val topic  = newTopic(2)
    produce(topic, Seq((0, "k", "old0"), (1, "k", "old1")))
    val events = live(tps(topic, 0, 1), ConsumeFrom.Latest, forever, 3)(produce(topic, Seq((0, "k", "new0"), (1, "k", "new1"))))
    assertEquals(Infinity, events.head)
    assertEquals(List("new0", "new1"), values(events))
  }

  // Job 3: forever reads past the end offsets it started with
  @Test def job3ForeverKeepsGoing(): Unit = {
    val topic  = newTopic(1)
    produce(topic, Seq((0, "k", "x0")))
    val events = live(tps(topic, 0), ConsumeFrom.Earliest, forever, 3)(produce(topic, Seq((0, "k", "x1"))))
    assertEquals(Infinity, events.head)
    assertEquals(List("x0", "x1"), values(events))
  }

  // Job 4: refusals before consuming
  @Test def job4Refusals(): Unit = {
    def fail(partitions: NonEmptyList[TopicPartition], from: ConsumeFrom = ConsumeFrom.Earliest, limit: ConsumeLimit = untilTheLatestOffset) =
      failure(stream(partitions, from, limit).runCollect)
    assertTrue(fail(tps(s"missing-$ab", 0)).isInstanceOf[NonExistingTopic])
    // Only the absent partitions 2 and 7 are reported, not the existing partition 0.
    assertEquals(NonExistingPartitions(NonEmptySet(TopicPartition(ab, 2), TopicPartition(ab, 7))), fail(tps(ab, 0, 2, 7)))
    val fromOffsets = ConsumeFrom.FromOffsets(Map(TopicPartition(ab, 0) -> 0L))
    assertEquals(MissingPartitionInFromOffsets(NonEmptySet(TopicPartition(ab, 1))), fail(tps(ab, 0, 1), fromOffsets))
    assertTrue(fail(tps(ab, 0), limit = NumberOfMessagesEvenlyConsumed(0)).isInstanceOf[InvalidLimit])
    val badRegex = ConsumeFlow(ConsumeFrom.Earliest, asString, asString, ConsumeFilter.Regex(valuePattern = Some("[")), forever, None)
    // The regex failure comes from ConsumeFlow itself, before any consumer is built.
    assertTrue(failure(badRegex).isInstanceOf[FilterException])
  }

  // Job 5: Metrics events interleaved with the records, their fetch figures filled
  @Test def job5MetricsEvents(): Unit = {
    // forever never ends the stream, so interruptAfter stops it after four seconds and keeps what
    // was collected, with a metrics event every 200 ms.
    val events  = run(stream(tps(ab, 0, 1), ConsumeFrom.Earliest, forever, metrics = ConsumeMetrics.Fixed(200.millis))
                        .interruptAfter(4.seconds).runCollect).toList
    assertEquals(Infinity, events.head)
    assertEquals(8, values(events).size)
    val metrics = events.collect { case m: Metrics => m }
    assertTrue(metrics.size >= 2, metrics.toString)
    val last    = metrics.last
    assertTrue(last.fetchTotal.exists(_ > 0), last.toString)
    assertTrue(List(last.fetchRate, last.fetchLatencyAvg, last.fetchSizeAvg, last.recordsConsumedRate).forall(_.isDefined), last.toString)
  }

  // Job 6: every record carries one BatchMetadataHeader, matching the batch the producer sent it in
  @Test def job6BatchMetadataOnEveryRecord(): Unit = {
    val topic   = newTopic(1)
    produce(topic, Seq((0, "k", "r0"), (0, "k", "r1"), (0, "k", "r2")))
    // A second producer with gzip sends these two records, so they form a separate batch starting
    // at offset 3.
    produce(topic, Seq((0, "k", "r3"), (0, "k", "r4")), Map("compression.type" -> "gzip"))
    // The layer is built from caller-provided settings and admin client; the test checks that the
    // batch headers appear with this layer too.
    val layer   = AlrelinConsumerLive.makeWithProvidedConsumerSettingsAndAdminClient(
      ConsumerSettings(List(bootstrapServers)),
      AdminClient.make(AdminClientSettings(List(bootstrapServers)))
    )
    val records = run(stream(tps(topic, 0), ConsumeFrom.Earliest, untilTheLatestOffset, layer = layer).runCollect).flatMap(raw).toList
    val batches = records.map { r =>
      val headers = r.headers.toArray.toList.filter(_.key == BatchMetadataHeader.key).flatMap(BatchMetadataHeader.fromHeader)
      assertEquals(1, headers.size)
      val h = headers.head
      assertFalse(h.isTransactional)
      r.offset -> (h.baseOffset, h.recordsCount, h.compressionType)
    }
    assertEquals(List(0L -> (0L, 3, NONE), 1L -> (0L, 3, NONE), 2L -> (0L, 3, NONE), 3L -> (3L, 2, GZIP), 4L -> (3L, 2, GZIP)), batches)
  }

  @Test def startPositions(): Unit = {
    val both  = tps(ab, 0, 1)
    val group = s"group-$ab"
    // Commits offset 2 on partition 0 only, for a group named after the topic so that it is
    // unique.
    withAdmin(_.alterConsumerGroupOffsets(group, Map(TopicPartition(ab, 0).toKafka -> new OffsetAndMetadata(2L)).asJava).all().get())
    // partition 0 from its committed offset; partition 1, with none, from its end
    assertEquals((EstimatedNumberOfRecords(3), vs("a2 a3 a4")), consume(both, ConsumeFrom.ExistingConsumerGroup(group), untilTheLatestOffset))
    // LatestMinusX(2) starts each partition two before its end: 5-2 = 3 and 3-2 = 1, giving 2+2 =
    // 4 records.
    assertEquals((EstimatedNumberOfRecords(4), vs("a3 a4 b1 b2")), consume(both, ConsumeFrom.LatestMinusX(2), untilTheLatestOffset))
    // partition 1 ends at 3, so it is not read at all
    assertEquals((EstimatedNumberOfRecords(2), vs("a3 a4")), consume(both, ConsumeFrom.FromOffset(3), untilTheLatestOffset))
    val offsets = ConsumeFrom.FromOffsets(Map(TopicPartition(ab, 0) -> 4L, TopicPartition(ab, 1) -> 1L))
    // Starting at 4 leaves one record in partition 0, and starting at 1 leaves two in partition 1:
    // 3 in all.
    assertEquals((EstimatedNumberOfRecords(3), vs("a4 b1 b2")), consume(both, offsets, untilTheLatestOffset))
  }

  @Test def startOffsetsRaisedToTheFirstRetainedOffset(): Unit = {
    val topic = newTopic(1)
    produce(topic, (0 to 3).map(i => (0, "k", s"x$i")))
    // deleteRecords moves the log start to 2, so both offset 0 and end minus 10 (4-10, below 0)
    // are raised to 2, leaving x2 and x3.
    withAdmin(_.deleteRecords(Map(TopicPartition(topic, 0).toKafka -> RecordsToDelete.beforeOffset(2L)).asJava).all().get())
    assertEquals((EstimatedNumberOfRecords(2), vs("x2 x3")), consume(tps(topic, 0), ConsumeFrom.FromOffset(0), untilTheLatestOffset))
    assertEquals((EstimatedNumberOfRecords(2), vs("x2 x3")), consume(tps(topic, 0), ConsumeFrom.LatestMinusX(10), untilTheLatestOffset))
  }

  @Test def timestamps(): Unit = {
    val (topic, between) = stamped
    val both             = tps(topic, 0, 1)
    // Only a1 and a2 come after the instant; partition 1 has nothing later, so it adds nothing.
    assertEquals((EstimatedNumberOfRecords(2), vs("a1 a2")), consume(both, ConsumeFrom.Timestamp(between), untilTheLatestOffset))
    // no record at or after the instant: nothing to listen to
    assertEquals((EstimatedNumberOfRecords(0), Nil), consume(both, ConsumeFrom.Timestamp(Instant.now.plusSeconds(3600)), untilTheLatestOffset))
    // When consuming until a timestamp, the count is not known ahead, so the total is Unknown;
    // only a0 and b0 precede the instant.
    assertEquals((Unknown, vs("a0 b0")), consume(both, ConsumeFrom.Earliest, UntilTimestamp(between, stopAtLatestOffset = true)))
  }

  @Test def limits(): Unit = {
    val both                          = tps(ab, 0, 1)
    def from(limit: ConsumeLimit)     = consume(both, ConsumeFrom.Earliest, limit)
    assertEquals((EstimatedNumberOfRecords(8), vs("a0 a1 a2 a3 a4 b0 b1 b2")), from(untilTheLatestOffset))
    val (total, some)                 = from(NumberOfMessages(3, stopAtLatestOffset = true))
    // With stopAtLatestOffset the total is only an estimate, and which three of the eight records
    // arrive is not fixed.
    assertEquals((EstimatedNumberOfRecords(3), 3), (total, some.size))
    // without the end-offset stop the count is exact and still ends the stream
    val (exact, five)                 = from(NumberOfMessages(5, stopAtLatestOffset = false))
    assertEquals((ExactNumberOfRecords(5), 5), (exact, five.size))
    // 3 + 3 bytes fit in 7, a third record would not
    val (sized, two)                  = from(MaxSize(Size(7L), stopAtLatestOffset = true))
    assertEquals((SizeOrEstimatedNumberOfRecords(Size(7L), 8), 2), (sized, two.size))
    assertEquals((EstimatedNumberOfRecords(4), vs("a0 a1 b0 b1")), from(NumberOfMessagesPerPartition(2, stopAtLatestOffset = true)))
    assertEquals((ExactNumberOfRecords(4), vs("a0 a1 b0 b1")), from(NumberOfMessagesPerPartition(2, stopAtLatestOffset = false)))
    // A 4-byte cap per partition fits one 3-byte record each, and the total reports 4+4 = 8 bytes.
    assertEquals((SizeOrEstimatedNumberOfRecords(Size(8L), 8), vs("a0 b0")), from(MaxSizePerPartition(Size(4L), stopAtLatestOffset = true)))
    // the stream ends at the second matching record, whatever the non-matching ones before it
    val (_, upTo)                     = consume(both, ConsumeFrom.Earliest, untilTheLatestOffset, Some(2), ConsumeFilter.Contains(valuePattern = Some("a")))
    assertEquals(2, upTo.count(_.startsWith("a")))
  }

  @Test def numberOfMessagesEvenlyConsumed(): Unit = {
    // 7 over partitions of 5 and 3 records: the short one gives all it has, the long one the rest
    val both = tps(ab, 0, 1)
    val even = NumberOfMessagesEvenlyConsumed(7)
    // From Earliest, partition 0 gives its first four records; from Latest, its last four, a1..a4.
    // Partition 1 gives all three either way.
    assertEquals((EstimatedNumberOfRecords(7), vs("a0 a1 a2 a3 b0 b1 b2")), consume(both, ConsumeFrom.Earliest, even))
    assertEquals((EstimatedNumberOfRecords(7), vs("a1 a2 a3 a4 b0 b1 b2")), consume(both, ConsumeFrom.Latest, even))
    // A limit of 2 takes one record from each partition.
    assertEquals((EstimatedNumberOfRecords(2), vs("a0 b0")), consume(both, ConsumeFrom.Earliest, NumberOfMessagesEvenlyConsumed(2)))
  }
}
