// Stand-in for zio-kafka's ConsumerSettings (zio-kafka is not served for ZIO 2).
package zio.kafka.consumer

import org.apache.kafka.clients.consumer.ConsumerConfig
import zio.{Duration, durationInt}
import zio.kafka.consumer.Consumer.OffsetRetrieval

/**
 * offsetRetrieval defaults to None here, while zio-kafka defaults to OffsetRetrieval.Auto.
 */
final case class ConsumerSettings(
    bootstrapServers: List[String],
    properties: Map[String, AnyRef] = Map.empty,
    pollTimeout: Duration = 50.millis,
    closeTimeout: Duration = 30.seconds,
    offsetRetrieval: Option[OffsetRetrieval] = None
) {
  def withProperties(kvs: Map[String, AnyRef]): ConsumerSettings = copy(properties = properties ++ kvs)

  def withPollTimeout(timeout: Duration): ConsumerSettings = copy(pollTimeout = timeout)

  def withOffsetRetrieval(retrieval: OffsetRetrieval): ConsumerSettings = copy(offsetRetrieval = Some(retrieval))

  def driverSettings: Map[String, AnyRef] =
    Map(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG -> bootstrapServers.mkString(",")) ++ properties
}
