/*
 * Builds a byte-array KafkaConsumer from a config map in two steps. First, the companion's parts
 * method turns the configs into every collaborator the consumer needs and returns them as one
 * Parts value. Then the private primary constructor passes that value's fields, in order, to the
 * superclass constructor. The network client, metadata, subscription state and metrics are created
 * once and shared by the coordinator, both fetchers and the consumer itself.
 */
package org.apache.kafka.clients.consumer

import io.alrelin.consumer.kafka.internals.FetcherWithMetadata
import org.apache.kafka.clients.{ApiVersions, ClientUtils, GroupRebalanceConfig}
import org.apache.kafka.clients.consumer.internals.*
import org.apache.kafka.clients.consumer.internals.ConsumerUtils.*
import org.apache.kafka.common.KafkaException
import org.apache.kafka.common.internals.ClusterResourceListeners
import org.apache.kafka.common.metrics.Metrics
import org.apache.kafka.common.serialization.Deserializer
import org.apache.kafka.common.utils.{AppInfoParser, LogContext, Time, Utils}

import java.util.Collections

/**
 * A KafkaConsumer whose fetcher is a FetcherWithMetadata, so that every record it returns carries
 * the BatchMetadataHeader of its batch as its last header.
 *
 * Declared in Kafka's consumer package to reach KafkaConsumer's package-private constructor that
 * takes the parts; the parts are built from the configs as the public constructor builds them.
 * That constructor sets the consumer's own isolation level (used by currentLag only) to
 * read_uncommitted; fetching and offset look-ups use the configured isolation.level.
 */
class KafkaConsumerWithMetadata private (parts: KafkaConsumerWithMetadata.Parts)
    extends KafkaConsumer[Array[Byte], Array[Byte]](
      parts.logContext,
      parts.clientId,
      parts.coordinator,
      parts.keyDeserializer,
      parts.valueDeserializer,
      parts.fetcher,
      parts.offsetFetcher,
      parts.topicMetadataFetcher,
      parts.interceptors,
      parts.time,
      parts.client,
      parts.metrics,
      parts.subscriptions,
      parts.metadata,
      parts.retryBackoffMs,
      parts.requestTimeoutMs,
      parts.defaultApiTimeoutMs,
      parts.assignors,
      parts.groupId
    ) {

  /**
   * Every argument to KafkaConsumer comes from one Parts value, so the shared collaborators are
   * built by a single call to parts before the superclass constructor runs.
   */
  def this(
      configs: java.util.Map[String, AnyRef],
      keyDeserializer: Deserializer[Array[Byte]],
      valueDeserializer: Deserializer[Array[Byte]]
  ) = this(KafkaConsumerWithMetadata.parts(configs, keyDeserializer, valueDeserializer))
}

object KafkaConsumerWithMetadata {

  private type Bytes = Array[Byte]

  /**
   * Fields are in the order KafkaConsumer's constructor takes them; coordinator and groupId are
   * null when no group id is configured.
   */
  final private case class Parts(
      logContext: LogContext,
      clientId: String,
      coordinator: ConsumerCoordinator,
      keyDeserializer: Deserializer[Bytes],
      valueDeserializer: Deserializer[Bytes],
      fetcher: Fetcher[Bytes, Bytes],
      offsetFetcher: OffsetFetcher,
      topicMetadataFetcher: TopicMetadataFetcher,
      interceptors: ConsumerInterceptors[Bytes, Bytes],
      time: Time,
      client: ConsumerNetworkClient,
      metrics: Metrics,
      subscriptions: SubscriptionState,
      metadata: ConsumerMetadata,
      retryBackoffMs: Long,
      requestTimeoutMs: Long,
      defaultApiTimeoutMs: Int,
      assignors: java.util.List[ConsumerPartitionAssignor],
      groupId: String
  )

  /**
   * Mirrors the public KafkaConsumer constructor, with a FetcherWithMetadata for the Fetcher. The
   * network client is built from the config, security protocol and SASL settings included. No
   * coordinator is built without a group id. On failure what was opened is closed again.
   */
  private def parts(
      configs: java.util.Map[String, AnyRef],
      keyDeserializer: Deserializer[Bytes],
      valueDeserializer: Deserializer[Bytes]
  ): Parts = {
    val config           =
      new ConsumerConfig(ConsumerConfig.appendDeserializerToConfig(configs, keyDeserializer, valueDeserializer))
    val rebalanceConfig  = new GroupRebalanceConfig(config, GroupRebalanceConfig.ProtocolType.CONSUMER)
    val groupId          = rebalanceConfig.groupId
    val clientId         = config.getString(ConsumerConfig.CLIENT_ID_CONFIG)
    val logContext       = createLogContext(config, rebalanceConfig)
    // This is the auto-commit flag handed to the coordinator below; with no group id it is false.
    val autoCommit       = config.maybeOverrideEnableAutoCommit()
    val time             = Time.SYSTEM
    val retryBackoffMs   = config.getLong(ConsumerConfig.RETRY_BACKOFF_MS_CONFIG)
    val requestTimeoutMs = config.getInt(ConsumerConfig.REQUEST_TIMEOUT_MS_CONFIG).toLong
    // The assignors see the original configs, with client.id replaced by the value read from the
    // parsed config.
    val assignors        = ConsumerPartitionAssignor.getAssignorInstances(
      config.getList(ConsumerConfig.PARTITION_ASSIGNMENT_STRATEGY_CONFIG),
      config.originals(Collections.singletonMap(ConsumerConfig.CLIENT_ID_CONFIG, clientId))
    )
    val interceptorList  = createConsumerInterceptors[Bytes, Bytes](config)
    val interceptors     = new ConsumerInterceptors(interceptorList)
    var metrics: Metrics = null
    try {
      metrics = createMetrics(config, time)
      val keyDeser       = createKeyDeserializer(config, keyDeserializer)
      val valueDeser     = createValueDeserializer(config, valueDeserializer)
      val subscriptions  = createSubscriptionState(config, logContext)
      val listeners      = new ClusterResourceListeners
      // Metrics reporters, interceptors and both deserializers are offered as cluster resource
      // listeners, so those that implement the interface are told the cluster id on metadata
      // updates.
      listeners.maybeAddAll(metrics.reporters())
      listeners.maybeAddAll(interceptorList)
      listeners.maybeAdd(keyDeser)
      listeners.maybeAdd(valueDeser)
      val metadata       = new ConsumerMetadata(config, subscriptions, logContext, listeners)
      metadata.bootstrap(ClientUtils.parseAndValidateAddresses(config))
      // One fetch metrics manager serves two places: its throttle-time sensor goes into the
      // network client, and the manager itself goes into the fetcher.
      val metricsManager = createFetchMetricsManager(metrics)
      val apiVersions    = new ApiVersions
      val client         = createConsumerNetworkClient(
        config,
        metrics,
        logContext,
        apiVersions,
        time,
        metadata,
        metricsManager.throttleTimeSensor(),
        retryBackoffMs
      )
      // Option(groupId) is empty when group.id is unset; the coordinator is then null, matching
      // the null groupId passed on in Parts.
      val coordinator    = Option(groupId).map { _ =>
        new ConsumerCoordinator(
          rebalanceConfig,
          logContext,
          client,
          assignors,
          metadata,
          subscriptions,
          metrics,
          CONSUMER_METRIC_GROUP_PREFIX,
          time,
          autoCommit,
          config.getInt(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG),
          interceptors,
          config.getBoolean(ConsumerConfig.THROW_ON_FETCH_STABLE_OFFSET_UNSUPPORTED),
          config.getString(ConsumerConfig.CLIENT_RACK_CONFIG)
        )
      }.orNull
      // The fetcher gets the same client, metadata, subscriptions and metrics manager as the other
      // parts, and a fetch config carrying the deserializers built above.
      val fetcher        = new FetcherWithMetadata(
        logContext,
        client,
        metadata,
        subscriptions,
        createFetchConfig(config, keyDeser, valueDeser),
        metricsManager,
        time
      )
      val offsetFetcher  = new OffsetFetcher(
        logContext,
        client,
        metadata,
        subscriptions,
        time,
        retryBackoffMs,
        requestTimeoutMs,
        createIsolationLevel(config),
        apiVersions
      )
      // These side effects run only after every part is built: unused configs are logged, then the
      // app info is registered under the client id.
      config.logUnused()
      AppInfoParser.registerAppInfo(CONSUMER_JMX_PREFIX, clientId, metrics, time.milliseconds())
      Parts(
        logContext,
        clientId,
        coordinator,
        keyDeser,
        valueDeser,
        fetcher,
        offsetFetcher,
        new TopicMetadataFetcher(logContext, client, retryBackoffMs),
        interceptors,
        time,
        client,
        metrics,
        subscriptions,
        metadata,
        retryBackoffMs,
        requestTimeoutMs,
        config.getInt(ConsumerConfig.DEFAULT_API_TIMEOUT_MS_CONFIG),
        assignors,
        groupId
      )
    } catch {
      // Any throwable raised inside the try closes the interceptors and metrics and is rethrown
      // wrapped. Failures in the steps before the try (config parsing, assignor and interceptor
      // creation) propagate unwrapped.
      case t: Throwable =>
        Utils.closeQuietly(interceptors, "consumer interceptors")
        Utils.closeQuietly(metrics, "consumer metrics")
        throw new KafkaException("Failed to construct kafka consumer", t)
    }
  }
}
