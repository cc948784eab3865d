/*
 * Holds the tuning settings for a Kafka consumer and turns them into the property map a Kafka
 * client accepts, keyed by Kafka's own setting names. The companion object supplies a default for
 * each setting and a ready-made default instance built from them.
 */
package io.alrelin.consumer.kafka

import scala.concurrent.duration.*

/**
  * Configuration for the Alrelin Consumer.
  *
  * @param requestTimeout           request.timeout.ms
  * @param clientDnsLookup          client.dns.lookup
  * @param isolationLevel           isolation.level
  * @param maxPollRecords           max.poll.records
  * @param fetchMaxWait             fetch.max.wait.ms
  * @param fetchMaxBytes            fetch.max.bytes
  * @param maxPartitionFetchBytes   max.partition.fetch.bytes
  * @param pollDuration             duration of a single poll (not passed to Kafka)
  */
final case class AlrelinConsumerConfig(
    requestTimeout: FiniteDuration,
    clientDnsLookup: String,
    isolationLevel: String,
    maxPollRecords: Int,
    fetchMaxBytes: Int,
    maxPartitionFetchBytes: Int,
    pollDuration: Duration,
    fetchMaxWait: FiniteDuration
) {
  /**
   * Ints are ascribed to java.lang.Integer because a Map[String, AnyRef] needs reference values.
   * Durations become whole milliseconds, and toInt keeps only the low 32 bits, so anything over
   * about 24.8 days wraps. pollDuration is left out of the map.
   */
  def toKafka: Map[String, AnyRef] = Map(
    "request.timeout.ms"        -> (requestTimeout.toMillis.toInt: java.lang.Integer),
    "client.dns.lookup"         -> clientDnsLookup,
    "max.poll.records"          -> (maxPollRecords: java.lang.Integer),
    "fetch.max.wait.ms"         -> (fetchMaxWait.toMillis.toInt: java.lang.Integer),
    "fetch.max.bytes"           -> (fetchMaxBytes: java.lang.Integer),
    "max.partition.fetch.bytes" -> (maxPartitionFetchBytes: java.lang.Integer),
    "isolation.level"           -> isolationLevel
  )
}

object AlrelinConsumerConfig {

  val REQUEST_TIMEOUT_MS_DEFAULT: FiniteDuration             = 30.seconds
  val CLIENT_DNS_LOOKUP_DEFAULT                              = "use_all_dns_ips"
  val ISOLATION_LEVEL_DEFAULT                                = "read_committed"
  val MAX_POLL_RECORDS_DEFAULT                               = 1000
  /**
   * 10 * 1024 * 1024 = 10,485,760 bytes across a whole fetch response.
   */
  val FETCH_MAX_BYTES_DEFAULT                                = 10 * 1024 * 1024
  /**
   * 1024 * 1024 = 1,048,576 bytes per partition, one tenth of the fetch-wide limit.
   */
  val MAX_PARTITION_FETCH_BYTES_DEFAULT                      = 1024 * 1024
  /**
   * Typed as Duration rather than FiniteDuration, so an infinite poll duration is allowed.
   */
  val POLL_MS_DEFAULT: Duration                              = 500.millis
  val FETCH_MAX_WAIT_MS_DEFAULT: FiniteDuration              = 500.millis

  /**
   * Callers can override a single setting with copy, for example default.copy(maxPollRecords =
   * 200).
   */
  val default: AlrelinConsumerConfig = AlrelinConsumerConfig(
    requestTimeout = REQUEST_TIMEOUT_MS_DEFAULT,
    clientDnsLookup = CLIENT_DNS_LOOKUP_DEFAULT,
    isolationLevel = ISOLATION_LEVEL_DEFAULT,
    maxPollRecords = MAX_POLL_RECORDS_DEFAULT,
    fetchMaxBytes = FETCH_MAX_BYTES_DEFAULT,
    maxPartitionFetchBytes = MAX_PARTITION_FETCH_BYTES_DEFAULT,
    pollDuration = POLL_MS_DEFAULT,
    fetchMaxWait = FETCH_MAX_WAIT_MS_DEFAULT
  )

}
