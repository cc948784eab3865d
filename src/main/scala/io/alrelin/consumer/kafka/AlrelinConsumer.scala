/*
 * Streams records from a caller-chosen set of Kafka topic partitions as a sequence of
 * ConsumeEvents. consume validates the flow locally, then opens a scoped admin client only to
 * check that the partitions exist and to fetch bootstrapping data: start offsets, end offsets and
 * the total to consume. It then emits that total and starts a manually assigned, partitioned
 * byte-array stream on a consumer built for this call from the computed start offsets. Each
 * partition substream is trimmed by the start condition and limits, deserialized and filtered,
 * then merged. The merged stream is annotated with running stats, cut by global limits and
 * optionally merged with periodic metrics.
 */
package io.alrelin.consumer.kafka

import io.alrelin.consumer.kafka.AlrelinConsumer.*
import io.alrelin.consumer.kafka.ConsumeEvent.{AllStats, Metrics, RecordEvent, Stats, StatsType}
import io.alrelin.consumer.kafka.ConsumerBootstrappingData.*
import io.alrelin.consumer.kafka.Domain.*
import io.alrelin.consumer.kafka.Domain.TopicPartition.KafkaAdminTopicPartitionWrapper
import org.apache.kafka.clients.consumer.{ConsumerRecord, KafkaConsumerWithMetadata}
import org.apache.kafka.common.TopicPartition as KafkaTopicPartition
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException
import org.apache.kafka.common.serialization.ByteArrayDeserializer
import zio.*
import zio.kafka.admin.{AdminClient, AdminClientSettings}
import zio.kafka.consumer.*
import zio.kafka.consumer.Consumer.OffsetRetrieval
import zio.kafka.serde.Serde
import zio.prelude.{NonEmptyList, NonEmptySet}
import zio.stream.{Stream, ZStream}

import scala.jdk.CollectionConverters.*

object AlrelinConsumer {
  /**
   * Failures that consume can end with. Broker and library exceptions are wrapped in
   * ConsumerException, and validation problems get their own cases.
   */
  sealed trait Error

  final case class ConsumerException(cause: Throwable)                                              extends Error
  final case class DeserializationException(record: ConsumerRecord[Array[Byte], Array[Byte]], cause: Throwable)
      extends Error
  final case class FilterException(cause: Throwable)                                                extends Error
  final case class MissingPartitionInFromOffsets(missingPartitions: NonEmptySet[TopicPartition])    extends Error
  final case class InvalidLimit(message: String)                                                    extends Error
  final case class NonExistingPartitions(topicPartitions: NonEmptySet[TopicPartition])              extends Error
  final case class NonExistingTopic(cause: UnknownTopicOrPartitionException)                        extends Error

  /**
   * Adds a way to end an outer partitioned stream once a known number of its substreams have all
   * terminated.
   */
  final implicit class ZStreamOps[R1, E1, R2, E2, A, B](private val stream: ZStream[R1, E1, (A, ZStream[R2, E2, B])]) extends AnyVal {
    def ensureStopOnError(numberOfPartitions: Int): ZStream[R1, E1, (A, ZStream[R2, E2, B])] = {
      def ensureStop(subStream: ZStream[R2, E2, B], counter: Ref[Int], stopPromise: Promise[Nothing, Unit]): ZStream[R2, E2, B] =
        // ensuring runs on success, failure or interruption, so any kind of substream end counts
        // down. With 3 partitions the counter goes 3, 2, 1, 0, and the promise completes at the
        // third end. Using <= 0 rather than == 0 means extra substreams beyond the expected count
        // complete an already completed promise, which has no further effect.
        subStream.ensuring(counter.updateAndGet(_ - 1).flatMap(i => stopPromise.completeWith(ZIO.unit).when(i <= 0).map(_ => ())))

      // The Ref and Promise are created inside the stream, so each run of the returned stream gets
      // its own counter and stop signal.
      ZStream
        .fromZIO(Ref.make(numberOfPartitions) <*> Promise.make[Nothing, Unit])
        .flatMap { case (counter, stopPromise) =>
          stream
            .map { case (a, subStream) =>
              a -> ensureStop(subStream, counter, stopPromise)
            }
            .interruptWhen(stopPromise.await)
        }
    }
  }
}

trait AlrelinConsumer {

  /**
   * Stream the data from topicPartitions that match consumeFlow.filter from consumeFlow.from to consumeFlow.limit
   */
  def consume(
      topicPartitions: NonEmptyList[Domain.TopicPartition],
      consumeFlow: Domain.ConsumeFlow,
      metricsInterval: ConsumeMetrics
  ): Stream[Error, ConsumeEvent]
}

final class AlrelinConsumerLive(
    makeConsumer: Option[OffsetRetrieval] => ZIO[Scope, ConsumerException, Consumer],
    makeAdminClient: => ZIO[Scope, Throwable, AdminClient]
) extends AlrelinConsumer {
  import AlrelinConsumerLive.PerPartitionRecordContext

  /**
   * Describes every topic named in the request. An unknown topic fails with NonExistingTopic.
   * Otherwise the requested pairs are compared with the partitions the broker reports. For
   * example, asking for (t,0) and (t,5) when t has partitions 0 to 2 fails with
   * NonExistingPartitions containing only (t,5).
   */
  private def checkTopicPartitionExist(
      adminClient: AdminClient,
      topicPartitions: List[TopicPartition]
  ): IO[Error, Unit] = {
    adminClient
      .describeTopics(topicPartitions.map(_.topic), None)
      .mapError {
        case unknown: UnknownTopicOrPartitionException => NonExistingTopic(unknown)
        case otherException                            => ConsumerException(otherException)
      }
      .flatMap { topicDescriptions =>
        // if input partitions aren't valid in some way, fails with a precise error
        val presentTopicPartitions = topicDescriptions.values.flatMap { topicDescription =>
          topicDescription.partitions.map { partition =>
            TopicPartition(topicDescription.name, partition.partition)
          }
        }
        NonEmptySet
          .fromIterableOption(topicPartitions.toSet -- presentTopicPartitions)
          .fold(ZIO.unit)(missingTopicPartition => ZIO.fail(NonExistingPartitions(missingTopicPartition)))
      }
  }

  /**
   * The existence check runs first, so bootstrapping data is only fetched for partitions known to
   * exist. Fetcher failures become ConsumerException.
   */
  private def consumeInitPhaseNeedingAdminClient(
      adminClient: AdminClient,
      topicPartitions: NonEmptyList[TopicPartition],
      consumeFlow: ConsumeFlow
  ): IO[Error, ConsumerBootstrappingData] = {
    for {
      _                          <- checkTopicPartitionExist(adminClient, topicPartitions)
      consumeDataForBootstrap    <- ConsumerBootstrappingDataFetcher
        .getBootstrappingData(adminClient, topicPartitions, consumeFlow.from, consumeFlow.limit)
        .mapError(e => ConsumerException(e))
    } yield consumeDataForBootstrap
  }

  /**
   * Everything inside unwrap runs only when the returned stream is run. The admin client's scope
   * closes as soon as bootstrapping data is fetched, before any record is consumed.
   */
  override def consume(
      topicPartitions: NonEmptyList[TopicPartition],
      consumeFlow: ConsumeFlow,
      metrics: ConsumeMetrics
  ): Stream[Error, ConsumeEvent] = {
    ZStream
      .unwrap(
        for {
          // Easy things to do locally don't need an admin client
          _                  <- ZIO.fromEither(checkConsumeFlowIsValid(topicPartitions, consumeFlow))
          // TotalToConsume is a message that should be emitted soon after we start consumer
          consumeDataForBootstrap <- ZIO.scoped(
            makeAdminClient
              .mapError(ConsumerException.apply)
              .flatMap(adminClient =>
                consumeInitPhaseNeedingAdminClient(adminClient, topicPartitions, consumeFlow)
              )
          )
        } yield {
          // totalToConsume is emitted first. provideLayer binds only to the right-hand side of ++,
          // so the consumer is built after this event has been emitted. When there are no
          // partitions to listen to, no record stream follows it.
          ZStream.succeed(consumeDataForBootstrap.totalToConsume) ++
            consumeDataForBootstrap
              .partitionToListen
              .fold(ZStream.empty) { effectiveTopicPartitionToListen =>
                // Order matters here. Stop counting wraps the raw substreams before any trimming.
                // Stats are computed on records that are already filtered. Stat-based limits read
                // those stats, so they must come after them. Metrics are merged last, so they stop
                // together with the records.
                Consumer
                  .partitionedStream(
                    Subscription.manual(
                      effectiveTopicPartitionToListen.map(_.toTuple): _*
                    ),
                    Serde.byteArray,
                    Serde.byteArray
                  )
                  .ensureStopOnError(effectiveTopicPartitionToListen.size)
                  .viaFunction(ensureConsumeFrom(consumeFlow.from))
                  // Stop the stream once an end condition is reached
                  .viaFunction(applyLimit(consumeFlow, consumeDataForBootstrap))
                  // Produce stats
                  .viaFunction(globalStats)
                  // Stop the stream once a stat limit is reached
                  .viaFunction(applyAnyGlobalStatLimit(consumeDataForBootstrap))
                  .viaFunction(applyMaxNumberOfResults(consumeFlow.maxNumberOfResults))
                  .viaFunction(applyMetrics(metrics))
              }
              // the consumer stream need to be consumed in order that we close it
              .provideLayer(consumeFlowLayer(consumeDataForBootstrap.consumerStartOffsets))
        }
      )
  }

  /**
   * Partitions reported by the consumer but absent from the precomputed start offsets start at
   * offset 0.
   */
  private def buildOffsetRetrieval(consumerStartOffsets: ConsumerStartOffsets): OffsetRetrieval = {
    OffsetRetrieval.Manual { topicPartitions =>
      ZIO.succeed(
        topicPartitions.toList
          .map { topicPartition =>
            topicPartition -> consumerStartOffsets.getOrElse(topicPartition.toDomain, 0L)
          }
          .toMap
      )
    }
  }

  /**
   * Runs inside a single partition substream, so the stats start empty for each partition.
   * Rejected records are passed on with the previous stats unchanged, which means only matching
   * records move the count and size.
   */
  private def partitionStats(
      input: ZStream[Consumer, Error, FilteredRecord]
  ): ZStream[Consumer, Error, PerPartitionRecordContext] = {
    input.mapAccum(ConsumeEvent.Stats.empty[StatsType.Matching]) { case (previousMatchedRecordStats, record) =>
      val newMatchedRecordStats = if (record.isMatching) previousMatchedRecordStats.updated(record) else previousMatchedRecordStats
      (newMatchedRecordStats, PerPartitionRecordContext(record, newMatchedRecordStats))
    }
  }

  /**
   * Every record, selected or rejected, goes through AllStats.updated. The event type follows the
   * filter outcome, and each event carries the stats as they stand after that record.
   */
  private def globalStats(input: ZStream[Consumer, Error, FilteredRecord]): ZStream[Consumer, Error, ConsumeEvent.RecordEvent] = {
    input.mapAccum(AllStats.empty) { case (stats, record) =>
      val updatedStats = stats.updated(record)
      val recordEvent: RecordEvent = record match {
        case selected: FilteredRecord.SelectedRecord => ConsumeEvent.MatchingRecord(selected, updatedStats)
        case rejected: FilteredRecord.RejectedRecord => ConsumeEvent.NotMatchingRecord(rejected, updatedStats)
      }
      (updatedStats, recordEvent)
    }
  }

  /**
   * Repeatedly reads the consumer's metrics on a fixed schedule and converts them. Failures in
   * reading or converting become ConsumerException.
   */
  private def metricsEvents(interval: zio.Duration): ZStream[Consumer, Error, Metrics] = {
    ZStream
      .repeatZIOWithSchedule(
        Consumer.metrics.flatMap(Metrics.fromKafka),
        Schedule.fixed(interval)
      )
      .mapError(ConsumerException.apply)
  }

  /**
   * A new consumer is created each time this layer is built, using manual offsets from
   * bootstrapping. Its scope ends when the record stream ends.
   */
  private def consumeFlowLayer(consumerStartOffsets: ConsumerStartOffsets): ZLayer[Any, ConsumerException, Consumer] =
    ZLayer.scoped(
      makeConsumer(Some(buildOffsetRetrieval(consumerStartOffsets)))
    )

  /**
   * Returns a per-record function that deserializes key and value with the flow's deserializers
   * and applies the filter. The result is either a selected or a rejected record.
   */
  private def applyFilter(
      consumeFlow: ConsumeFlow
  ): ConsumerRecord[Array[Byte], Array[Byte]] => ZIO[Any, Error, FilteredRecord] = record => {
    Filtering
      .filterRecords(
        filter = consumeFlow.filter,
        keyDeserializer = consumeFlow.keyDeserializer,
        valueDeserializer = consumeFlow.valueDeserializer
      )(record)
  }

  /**
   * mergeHaltLeft ends the merged stream when the record stream ends. Without it, the endless
   * metrics ticks would keep the stream open.
   */
  private def applyMetrics(metrics: ConsumeMetrics): ZStream[Consumer, Error, RecordEvent] => ZStream[Consumer, Error, ConsumeEvent] = {
    metrics match {
      case ConsumeMetrics.Fixed(interval) => _.mergeHaltLeft(metricsEvents(interval))
      case ConsumeMetrics.None            => identity
    }
  }

  /**
   * Earliest, Latest, LatestMinusX and consumer-group starts are already covered by the start
   * offsets, so they pass through. The remaining cases drop records below the start point inside
   * each substream.
   */
  private def ensureConsumeFrom(consumeFrom: ConsumeFrom)(partitionedStream: PartitionedStream): PartitionedStream = {
    consumeFrom match {
      case ConsumeFrom.Earliest                    => partitionedStream
      case ConsumeFrom.Latest                      => partitionedStream
      // It's already handled in ConsumerBootstrappingDataFetcher
      case ConsumeFrom.ExistingConsumerGroup(name) => partitionedStream
      case ConsumeFrom.LatestMinusX(offset)        => partitionedStream
      // A single offset is applied to every partition. With FromOffset(10), offsets 0 to 9 are
      // dropped from each partition.
      case ConsumeFrom.FromOffset(offset)          =>
        partitionedStream.map { case (topicPartition, subStream) =>
          topicPartition -> subStream.filter(_.offset.offset >= offset)
        }
      // checkConsumeFlowIsValid has already required a start offset for each requested partition,
      // so the failure branch is reached only for a partition outside that request.
      case ConsumeFrom.FromOffsets(offsets)        =>
        partitionedStream
          .mapChunksZIO { chunk =>
            ZIO.foreach(chunk) { case (topicPartition, subStream) =>
              offsets.get(KafkaAdminTopicPartitionWrapper(topicPartition).toDomain) match {
                case Some(minimumOffset) => ZIO.succeed(topicPartition -> subStream.filter(_.offset.offset >= minimumOffset))
                case _                   =>
                  ZIO.fail(new RuntimeException("Absent topics partition in ConsumeFrom.Offsets, it should never happen"))
              }
            }
          }
      // Keeps records whose timestamp is at or after the instant, compared in epoch milliseconds.
      case ConsumeFrom.Timestamp(timestamp)        => partitionedStream.map { case (topicPartition, subStream) =>
          topicPartition -> subStream.filter(_.timestamp >= timestamp.toEpochMilli)
        }
    }
  }

  /**
   * Chooses the pipeline by bootstrap kind. Global limits merge the partitions before filtering,
   * so the later global stat limits see every partition. Per-partition limits filter and count
   * inside each substream before merging. The even split always stops at the end offsets.
   */
  private def applyLimit(
      consumeFlow: ConsumeFlow,
      bootstrap: ConsumerBootstrappingData
  )(partitionedStream: PartitionedStream): ZStream[Consumer, Error, FilteredRecord] = {
    bootstrap match {
      case ForGlobalLimit(globalLimit, _, lastOffsets, _) =>
        val stopAtLatestOffset = globalLimit.stopAtLatestOffset
        partitionedStream
          // Stop the topic partition stream according to the global limit
          .viaFunction(applyStopAtTheEnd(stopAtLatestOffset, lastOffsets))
          .map { case (_, stream) => stream }
          // Merge all partition into a single stream
          .flattenParUnbounded()
          // Deserialize
          .mapBoth(ConsumerException.apply, _.record)
          .mapChunksZIO { chunk =>
            chunk
              .mapZIO(applyFilter(consumeFlow))
          }
      case ForPerPartitionConsumeLimit(limit, _, lastOffsets, _) =>
        val stopAtLatestOffset = limit.stopAtLatestOffset
        partitionedStream
          // Stop the topic partition stream at the latest offset if requested
          .viaFunction(applyStopAtTheEnd(stopAtLatestOffset, lastOffsets))
          .mapBoth(
            ConsumerException.apply,
            { case (_, stream) =>
              // Deserialization, filtering and partitionStats are kept inside the substream, so
              // each partition's limit counts only that partition's matching records.
              stream
                // Deserialize
                .mapBoth(ConsumerException.apply, _.record)
                .mapChunksZIO { chunk =>
                  chunk
                    .mapZIO(applyFilter(consumeFlow))
                }
                .viaFunction(partitionStats)
                // Stop the topic partition stream according to the limit
                .viaFunction(applyPerPartitionLimit(limit))
            }
          )
          // Merge all partition into a single stream
          .flattenParUnbounded()
          .map(_.record)
      case ForEvenNumberOfMessagePerPartition(
            totalCountPerPartitions,
            _,
            lastOffsets,
            _,
            _
          ) =>
        partitionedStream
          // Stop the topic partition stream at the latest offset
          .viaFunction(applyStopAtTheEnd(true, lastOffsets))
          .map { case (topicPartition, stream) =>
            // take counts raw records before filtering. A partition with a count of 5 yields at
            // most 5 records, matching or not. A partition missing from the map gets 0 and ends at
            // once, which still counts down ensureStopOnError.
            stream.take(totalCountPerPartitions.getOrElse(topicPartition.toDomain, 0L))
          }
          // Merge all partition into a single stream
          .flattenParUnbounded()
          // Deserialize
          .mapBoth(ConsumerException.apply, _.record)
          .mapChunksZIO { chunk =>
            chunk
              .mapZIO(applyFilter(consumeFlow))
          }
    }
  }

  /**
   * Checks that need no broker. The Either stops at the first failure, checking the FromOffsets
   * coverage before the limit.
   */
  private def checkConsumeFlowIsValid(
      topicPartitions: NonEmptyList[TopicPartition],
      consumeFlow: ConsumeFlow
  ): Either[Error, Unit] = {

    def validConsumeFlow: Either[Error, Unit] =
      consumeFlow.from match {
        // Example: requesting (t,0) and (t,1) with offsets given only for (t,0) yields
        // MissingPartitionInFromOffsets({(t,1)}).
        case ConsumeFrom.FromOffsets(offsets) =>
          // check if FromOffsets contains start offset for all topic partitions need to query
          NonEmptySet
            .fromIterableOption(topicPartitions.toSet -- offsets.keys)
            .map(missing => MissingPartitionInFromOffsets(missing))
            .toLeft(())
        case _                                => Right[Error, Unit](())
      }

    def validConsumeLimit: Either[Error, Unit] = {
      consumeFlow.limit match {
        // Zero and negative counts are rejected.
        case ConsumeLimit.NumberOfMessagesEvenlyConsumed(num) if num < 1 =>
          Left(InvalidLimit(s"NumberOfMessagesEvenlyConsumed should be positive got $num"))
        case _                                                           =>
          Right(())
      }
    }

    for {
      _ <- validConsumeFlow
      _ <- validConsumeLimit
    } yield ()
  }

  /**
   * An outer stream of assigned partitions, each paired with its own stream of raw committable
   * records.
   */
  type PartitionedStream =
    ZStream[
      Consumer,
      Throwable,
      (
          KafkaTopicPartition,
          ZStream[Any, Throwable, CommittableRecord[Array[Byte], Array[Byte]]]
      )
    ]

  /**
   * Treats the stored end offset as one past the last record. With an end offset of 100, the
   * record at offset 99 is emitted and the substream stops. A partition missing from the map gets
   * a failing substream.
   */
  private def applyStopAtTheEnd(
      stopAtTheEnd: Boolean,
      topicPartitionEndOffsets: TopicPartitionEndOffsets
  )(partitionedStream: PartitionedStream): PartitionedStream = {
    if (stopAtTheEnd) {
      partitionedStream.map { case (tp, subStream) =>
        val lastOffset = topicPartitionEndOffsets.get(tp.toDomain)
        tp -> lastOffset.fold(
          ZStream.fail(new RuntimeException(s"SHOULD NEVER HAPPEN: partition not found in offsets"))
        ) { lastOffset =>
          subStream.takeUntil(_.record.offset >= lastOffset - 1)
        }
      }
    } else partitionedStream
  }

  private def applyMaxNumberOfResults(
      maxNumberOfResults: Option[Int]
  )(input: ZStream[Consumer, Error, RecordEvent]): ZStream[Consumer, Error, RecordEvent] = {
    maxNumberOfResults match {
      case None      => input
      // takeUntil keeps the record that reaches the count. With max 3, the event carrying the
      // third match is emitted and then the stream ends; rejected records before it still pass.
      case Some(max) => input.takeUntil(_.stats.matching.count >= max)
    }
  }

  private def applyAnyGlobalStatLimit(
      consumerBootstrappingData: ConsumerBootstrappingData
  )(input: ZStream[Consumer, Error, RecordEvent]): ZStream[Consumer, Error, RecordEvent] = {
    consumerBootstrappingData match {
      case ForGlobalLimit(globalLimit, _, _, _)              =>
        globalLimit match {
          case ConsumeLimit.NumberOfMessages(count, _) =>
            // Count limits include the record that reaches the count.
            input.takeUntil(event => event.stats.matching.count >= count)
          case ConsumeLimit.MaxSize(size, _)           =>
            // Size limits use takeWhile, so the record that pushes the size over the limit is
            // dropped and the stream ends there. With a limit of 1000, a record taking the total
            // from 990 to 1020 is not emitted.
            input.takeWhile(event => event.stats.matching.size <= size)
          case ConsumeLimit.NoLimit(_)                 => input
        }
      case ForPerPartitionConsumeLimit(_, _, _, _)           => input
      case ForEvenNumberOfMessagePerPartition(_, _, _, _, _) => input
    }
  }

  /**
   * Same inclusive-count and exclusive-size rules as the global limits, applied per partition.
   * UntilTimestamp checks every record, matching or not, and ends at the first one newer than the
   * instant.
   */
  private def applyPerPartitionLimit[R](
      limit: PerPartitionConsumeLimit
  )(input: ZStream[R, Error, PerPartitionRecordContext]): ZStream[R, Error, PerPartitionRecordContext] = {
    limit match {
      case ConsumeLimit.NumberOfMessagesPerPartition(count, _) =>
        input.takeUntil(event => event.matchedRecordStat.count >= count)
      case ConsumeLimit.MaxSizePerPartition(size, _)           =>
        input.takeWhile(event => event.matchedRecordStat.size <= size)
      case ConsumeLimit.UntilTimestamp(instant, _)             =>
        input.takeWhile(event => event.record.raw.timestamp <= instant.toEpochMilli)
    }
  }
}

object AlrelinConsumerLive {

  /**
   * Pairs a filtered record with its partition's running stats of matching records, so the
   * per-partition limits can read them.
   */
  final private case class PerPartitionRecordContext(
      record: FilteredRecord,
      matchedRecordStat: Stats[StatsType.Matching]
  )

  /**
   * The Java consumer is closed with the configured timeout when the scope closes, and a failing
   * close becomes a defect. A supplied offset retrieval replaces the one in the settings;
   * otherwise the settings' own is kept. Creation errors become ConsumerException.
   */
  def makeConsumer(settings: ConsumerSettings)(
      offsetRetrieval: Option[OffsetRetrieval]
  ): ZIO[Scope, ConsumerException, Consumer] =
    {
      for {
        javaConsumer <- ZIO.acquireRelease(
          ZIO.attemptBlocking(
            new KafkaConsumerWithMetadata(settings.driverSettings.asJava, new ByteArrayDeserializer, new ByteArrayDeserializer)
          )
        )(consumer => ZIO.blocking(ZIO.attempt(consumer.close(settings.closeTimeout))).orDie)
        consumer     <- Consumer.fromJavaConsumer(javaConsumer, offsetRetrieval.fold(settings)(settings.withOffsetRetrieval))
      } yield consumer
    }.mapError(ConsumerException.apply)

  /**
   * additionalProperties are appended after the config-derived properties, so on a duplicate key
   * they take precedence. makeAdminClient is passed by name, so each consume call gets a fresh
   * admin client.
   */
  def make(
      bootstrapServers: List[String],
      additionalProperties: Map[String, AnyRef] = Map.empty,
      consumerConfig: AlrelinConsumerConfig = AlrelinConsumerConfig.default
  ): ULayer[AlrelinConsumer] = {
    def makeAdminClient: ZIO[Scope, Throwable, AdminClient] =
      AdminClient.make(
        AdminClientSettings(bootstrapServers)
          .withProperties(additionalProperties)
      )

    // Building the layer only constructs settings. Nothing connects to the brokers until consume
    // runs.
    ZLayer.succeed {
      val consumerSettings = ConsumerSettings(bootstrapServers)
        .withProperties(consumerConfig.toKafka ++ additionalProperties)
        .withPollTimeout(zio.Duration.fromScala(consumerConfig.pollDuration))

      new AlrelinConsumerLive(makeConsumer(consumerSettings)(_), makeAdminClient)
    }
  }

  def makeWithProvidedConsumerSettingsAndAdminClient(
      consumerSettings: ConsumerSettings,
      adminClientProvider: => ZIO[Scope, Throwable, AdminClient]
  ): ULayer[AlrelinConsumer] = {
    // adminClientProvider is by-name, so it is evaluated again on each consume call rather than
    // once here.
    ZLayer.succeed(new AlrelinConsumerLive(makeConsumer(consumerSettings)(_), adminClientProvider))
  }
}
