package io.alrelin.consumer.kafka

import io.alrelin.consumer.kafka.AlrelinConsumer.Error
import io.alrelin.consumer.kafka.Domain.{Deserializer, Message}
import io.alrelin.consumer.kafka.FilterDSL.Filter
import zio.ZIO

object Filtering {
  /**
   * The returned function decides one message at a time, yielding either a selected or a rejected
   * record.
   */
  def filterRecords(
                     filter: Filter,
                     keyDeserializer: Deserializer,
                     valueDeserializer: Deserializer
                   ): Message => ZIO[Any, Error, FilteredRecord] =
    record =>
      filter
        .test(record, keyDeserializer.deserialize(record), valueDeserializer.deserialize(record))
        .flatMap { filterResult =>
          if (filterResult.matching) {
            // Selection is effectful because make allocates the refs that memoize the key and
            // value, while rejection is a plain succeed.
            FilteredRecord.SelectedRecord.make(
              record,
              keyDeserializer,
              valueDeserializer,
              filterResult.key,
              filterResult.value
            )
          } else {
            // The rejected record keeps the key and value extraction errors and the filtering
            // error, so the reason for rejection is not lost.
            ZIO.succeed(
              FilteredRecord.RejectedRecord(
                record,
                filterResult.key.extractError,
                filterResult.value.extractError,
                filterResult.filteringError
              )
            )
          }
        }
}
