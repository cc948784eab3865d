/*
 * Works out, before consumption begins, where each requested topic partition should start and end,
 * and packages that with the consume limit. The entry method chooses a start strategy from
 * ConsumeFrom and queries earliest and latest offsets through the Kafka admin client, usually
 * running the two queries in parallel with <&>. It then hands start offsets, end offsets and the
 * limit to a local builder, which picks the matching ConsumerBootstrappingData variant. The
 * existing-group, latest-minus-delta and manual-offset strategies raise start offsets to at least
 * each partition's earliest offset. Admin-call failures surface as failures of the returned Task.
 */
package io.alrelin.consumer.kafka

import zio.prelude.*
import zio.kafka.admin.AdminClient.{OffsetSpec, TopicPartition as _}
import zio.{Task, ZIO}
import Domain._
import io.alrelin.consumer.kafka.Domain.TopicPartition.ZioKafkaAdminTopicPartitionWrapper
import io.alrelin.consumer.kafka.ConsumerBootstrappingData._

import java.time.Instant

object ConsumerBootstrappingDataFetcher {

  /** Get necessary metadata for defined consume strategies. e.g. If we need to evenly consume messages from each
    * partition, we need to know available number of messages in each partition.
    */
  def getBootstrappingData(
      adminClient: zio.kafka.admin.AdminClient,
      topicPartitions: NonEmptyList[TopicPartition],
      consumeFrom: ConsumeFrom,
      consumeLimit: ConsumeLimit
  ): Task[ConsumerBootstrappingData] = {

    // Sends one admin request covering every partition with the same spec and no extra options.
    // The result keys are converted back to domain partitions, keeping only the numeric offset.
    def listOffsetsBySpec(spec: OffsetSpec) =
      adminClient
        .listOffsets(
          topicPartitions.map(tp => tp.toZioKafka -> spec).toList.toMap,
          None
        )
        .map(_.map {
          case (topicPartition, offset) =>
            (topicPartition.toDomain, offset.offset)
        })

    def earliestOffsetsZIO =
      EarliestOffsets.wrapAll(listOffsetsBySpec(OffsetSpec.EarliestSpec))

    def endOffsetsZIO =
      TopicPartitionEndOffsets.wrapAll(listOffsetsBySpec(OffsetSpec.LatestSpec))

    def buildConsumerDataForBootstrap(
        limit: ConsumeLimit,
        consumerStartOffsets: ConsumerStartOffsets,
        topicPartitionEndOffsets: TopicPartitionEndOffsets
    ): ConsumerBootstrappingData =
      // In the even-consumption case, per-partition counts are derived here from already-fixed
      // start and end offsets. The Latest branch instead derives the start offsets along with the
      // counts.
      limit match {
        case limit: GlobalConsumeLimit =>
          ForGlobalLimit(limit, consumerStartOffsets, topicPartitionEndOffsets, topicPartitions)
        case perPartition: PerPartitionConsumeLimit =>
          ForPerPartitionConsumeLimit(perPartition, consumerStartOffsets, topicPartitionEndOffsets, topicPartitions)
        case ConsumeLimit.NumberOfMessagesEvenlyConsumed(totalCount) =>
          ForEvenNumberOfMessagePerPartition(
            OffsetCalculatorForEvenMessageConsumptionAcrossPartition.computeTotalCountPerPartitions(
              totalCount,
              consumerStartOffsets,
              topicPartitionEndOffsets
            ),
            consumerStartOffsets,
            topicPartitionEndOffsets,
            topicPartitions,
            totalCount
          )
      }

    /** Get start offset for consumer group. If consumer topic offset is not present in consumer offset, we'll fallback
      * to end offset for that topic partition.
      */
    def getStartOffsetForConsumeGroup(
        consumerGroupName: String,
        topicPartitionEndOffsets: TopicPartitionEndOffsets
    ) =
      // Each lookup tries the group's committed offset, then the partition's end offset. A
      // partition found in neither is left out of the map by flatMap.
      adminClient.listConsumerGroupOffsets(consumerGroupName).map { offsets =>
        ConsumerStartOffsets(topicPartitions.toList.flatMap { topicPartition =>
          offsets
            .get(topicPartition.toZioKafka)
            .map(_.offset)
            .orElse(topicPartitionEndOffsets.get(topicPartition))
            .map(offset => topicPartition -> offset)
        }.toMap)
      }

    def consumerStartOffsetsZIO(
        consumerGroupName: String,
        minOffsetsToStart: EarliestOffsets,
        endOffsets: TopicPartitionEndOffsets
    ) =
      // Clamping maps over the earliest-offset keys, so a partition missing from the group result
      // still gets a start offset: its earliest one.
      getStartOffsetForConsumeGroup(consumerGroupName, endOffsets).map { startOffsets =>
        ensureStartOffsetAreNotSmallerThanPartitionsFirstOffset(
          minOffsetsToStart,
          startOffsets.get(_)
        )
      }

    def getStartOffsetForDelta(
        delta: Long,
        topicPartitionEndOffsets: TopicPartitionEndOffsets
    ): ConsumerStartOffsets =
      // Subtracts the delta from each end offset and floors at zero. With end 100, a delta of 30
      // gives 70 and a delta of 150 gives 0. The caller then raises this value to the partition's
      // earliest offset.
      ConsumerStartOffsets(topicPartitionEndOffsets.map { case (topicPartition, offset) =>
        topicPartition -> (offset - delta).max(0L)
      })

    // Partitions without an offset for the timestamp (negative offset) are left out
    def getStartOffsetForTimestamp(timestamp: Instant): Task[ConsumerStartOffsets] =
      adminClient
        .listOffsets(
          topicPartitions
            .map(tp => tp.toZioKafka -> OffsetSpec.TimestampSpec(timestamp.toEpochMilli))
            .toList
            .toMap
        )
        .map(offsets =>
          ConsumerStartOffsets(offsets.collect {
            case (k, v) if v.offset >= 0L =>
              k.toDomain -> v.offset
          })
        )
    // Every branch needs end offsets, so endOffsetsZIO is zipped into each one.
    consumeFrom match {
      case ConsumeFrom.Latest =>
        consumeLimit match {
          // For an even spread while reading from the latest end, start offsets are computed
          // backwards from the end offsets. Earliest offsets bound how far back each partition can
          // go.
          case ConsumeLimit.NumberOfMessagesEvenlyConsumed(totalCount) =>
            (endOffsetsZIO <&> earliestOffsetsZIO).map {
              case (endOffsets, earliestOffset) =>
                val (totalCountPerPartitions, consumerStartOffsets) =
                  OffsetCalculatorForEvenMessageConsumptionAcrossPartition.computeTotalCountPerPartitionsAndStartOffset(
                    totalCount,
                    earliestOffset,
                    endOffsets
                  )
                ForEvenNumberOfMessagePerPartition(
                  totalCountPerPartitions,
                  consumerStartOffsets,
                  endOffsets,
                  topicPartitions,
                  totalCount
                )
            }
          // Any other limit starts at the end offsets, so only messages produced after bootstrap
          // are read.
          case consumeLimit =>
            // simple, consume with latest offset
            endOffsetsZIO
              .map(endOffsets =>
                buildConsumerDataForBootstrap(consumeLimit, ConsumerStartOffsets(endOffsets), endOffsets)
              )
        }
      case ConsumeFrom.Earliest =>
        (endOffsetsZIO <&> earliestOffsetsZIO).map {
          case (endOffsets, earliestOffsets) =>
            buildConsumerDataForBootstrap(consumeLimit, ConsumerStartOffsets(earliestOffsets), endOffsets)
        }
      // flatMap rather than map is needed because the group lookup depends on the end offsets it
      // falls back to.
      case ConsumeFrom.ExistingConsumerGroup(consumerGroupName) =>
        (endOffsetsZIO <&> earliestOffsetsZIO).flatMap {
          case (endOffsets, earliestOffset) =>
            consumerStartOffsetsZIO(consumerGroupName, earliestOffset, endOffsets)
              .map(startOffsets =>
                buildConsumerDataForBootstrap(consumeLimit, ConsumerStartOffsets(startOffsets), endOffsets)
              )
        }
      case ConsumeFrom.LatestMinusX(delta) =>
        (endOffsetsZIO <&> earliestOffsetsZIO).map {
          case (endOffsets, earliestOffset) =>
            val startOffsets = getStartOffsetForDelta(delta, endOffsets)
            buildConsumerDataForBootstrap(
              consumeLimit,
              ensureStartOffsetAreNotSmallerThanPartitionsFirstOffset(
                earliestOffset,
                startOffsets.get(_)
              ),
              endOffsets
            )
        }
      case ConsumeFrom.Timestamp(timestamp) =>
        (endOffsetsZIO <&> getStartOffsetForTimestamp(timestamp)).map {
          case (endOffsets, consumerStartOffsets) =>
            buildConsumerDataForBootstrap(consumeLimit, consumerStartOffsets, endOffsets)
        }
      case ConsumeFrom.FromOffsets(offsets) =>
        (endOffsetsZIO <&> earliestOffsetsZIO).map {
          case (endOffsets, earliestOffsets) =>
            buildConsumerDataForBootstrap(
              consumeLimit,
              ensureStartOffsetAreNotSmallerThanPartitionsFirstOffset(
                earliestOffsets,
                offsets.get(_)
              ),
              endOffsets
            )
        }
      case ConsumeFrom.FromOffset(offset) =>
        (endOffsetsZIO <&> earliestOffsetsZIO).map {
          case (endOffsets, earliestOffsets) =>
            // The same offset applies to every partition. With offset 10, a partition whose
            // earliest offset is 50 starts at 50, and one whose earliest is 5 starts at 10.
            buildConsumerDataForBootstrap(
              consumeLimit,
              ensureStartOffsetAreNotSmallerThanPartitionsFirstOffset(
                earliestOffsets,
                manualStartOffsets = _ => Some(offset)
              ),
              endOffsets
            )
        }
    }

  }

  /** If client manually pass start offset that may be too small for a partition. E.g. Partition starts with offset 50,
    * but client manually passes 10. Then we will consume partition from offset 50, since offset 10 doesn't exist
    */
  private def ensureStartOffsetAreNotSmallerThanPartitionsFirstOffset(
      minOffsetsToStart: EarliestOffsets,
      manualStartOffsets: TopicPartition => Option[Offset]
  ): ConsumerStartOffsets =
    // Partitions come only from the earliest-offset map, so any partition missing there is
    // dropped. When the manual lookup returns None, the earliest offset is used unchanged.
    ConsumerStartOffsets(minOffsetsToStart.map {
      case (topicPartition, minOffset) =>
        topicPartition -> manualStartOffsets(topicPartition).fold(minOffset)(_.max(minOffset))
    })

}
