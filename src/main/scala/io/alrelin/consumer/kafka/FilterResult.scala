/*
 * Holds the outcome of filtering one record: whether it matched, how far its key and value were
 * loaded, and an optional error. Results from several checks merge through and/or into one, and
 * the companion's factories fill only the key slot or only the value slot.
 */
package io.alrelin.consumer.kafka
import io.alrelin.consumer.kafka.AlrelinConsumer.DeserializationException
import io.alrelin.consumer.kafka.FilterResult.FilteringError
import io.alrelin.serde.domain.DeserializedData
import io.alrelin.consumer.kafka.FilteredRecord.Content

final case class FilterResult(
    matching: Boolean,
    key: FilteredRecord.Content,
    value: FilteredRecord.Content,
    filteringError: Option[FilteringError] = None
) {
  /**
   * Matching is a logical AND; each Content slot and the error merge through orElse with this side
   * first. For example, Matching and forKey(err) gives matching false and carries the
   * ConsumerException.
   */
  def and(other: FilterResult): FilterResult =
    FilterResult(matching = matching && other.matching,
                 key = key.orElse(other.key),
                 value = value.orElse(other.value),
                 filteringError orElse other.filteringError
    )

  /**
   * Merges like and, but with a logical OR. NotMatching or forValue(err) stays non-matching and
   * still carries the error.
   */
  def or(other: FilterResult): FilterResult =
    FilterResult(matching = matching || other.matching,
                 key = key.orElse(other.key),
                 value = value.orElse(other.value),
                 filteringError orElse other.filteringError
    )
}
object FilterResult {
  /**
   * Both constants go through the one-argument overload, so they hold no loaded content and no
   * error.
   */
  val NotMatching: FilterResult = FilterResult(matching = false)
  val Matching: FilterResult    = FilterResult(matching = true)

  def apply(matching: Boolean): FilterResult =
    FilterResult(matching, Content.notLoaded, Content.notLoaded, None)

  /**
   * When isKey is true, data fills the key slot and the value slot stays not loaded; otherwise it
   * is the reverse.
   */
  def apply(matching: Boolean, data: Option[DeserializedData], isKey: Boolean): FilterResult =
    if (isKey) forKey(matching, data) else forValue(matching, data)

  def apply(error: DeserializationException, isKey: Boolean): FilterResult =
    if (isKey) forKey(error) else forValue(error)

  def forKey(matching: Boolean, data: Option[DeserializedData]): FilterResult =
    FilterResult(matching, Content.loaded(data), Content.notLoaded, None)

  def forValue(matching: Boolean, data: Option[DeserializedData]): FilterResult =
    FilterResult(matching, Content.notLoaded, Content.loaded(data), None)

  /**
   * A failed key never matches, and the exception is kept both in the key content and as the
   * filtering error.
   */
  def forKey(error: DeserializationException): FilterResult =
    FilterResult(false, Content.loadFailed(error), Content.notLoaded, Some(FilteringError.ConsumerException(error)))

  def forValue(error: DeserializationException): FilterResult =
    FilterResult(false, Content.notLoaded, Content.loadFailed(error), Some(FilteringError.ConsumerException(error)))

  /**
   * Separates deserialization failures from any Throwable thrown while a predicate runs.
   */
  sealed trait FilteringError
  object FilteringError {
    final case class ConsumerException(exception: DeserializationException) extends FilteringError
    final case class PredicateExecutionException(exception: Throwable)      extends FilteringError
  }
}
