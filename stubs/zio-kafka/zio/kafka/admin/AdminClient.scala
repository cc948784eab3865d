// Stand-in for zio-kafka's AdminClient (zio-kafka is not served for ZIO 2): hands on to Kafka's Admin.
package zio.kafka.admin

import org.apache.kafka.clients.admin.{Admin, AdminClientConfig, DescribeTopicsOptions, ListOffsetsOptions, OffsetSpec as JOffsetSpec}
import org.apache.kafka.common.{KafkaFuture, TopicPartition as JTopicPartition}
import zio.{Scope, Task, ZIO}

import java.util.concurrent.ExecutionException
import scala.jdk.CollectionConverters.*

final case class AdminClientSettings(bootstrapServers: List[String], properties: Map[String, AnyRef] = Map.empty) {
  def withProperties(kvs: Map[String, AnyRef]): AdminClientSettings = copy(properties = properties ++ kvs)

  def driverSettings: Map[String, AnyRef] =
    Map(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG -> bootstrapServers.mkString(",")) ++ properties
}

final class AdminClient private (admin: Admin) {
  import AdminClient.*

  def describeTopics(topicNames: Iterable[String], options: Option[DescribeTopicsOptions] = None): Task[Map[String, TopicDescription]] =
    await(admin.describeTopics(topicNames.toList.asJava, options.getOrElse(new DescribeTopicsOptions)).allTopicNames()).map {
      _.asScala.map { case (name, description) =>
        // Only the name and partition numbers are kept; zio-kafka's TopicDescription also has the
        // internal flag and authorized operations, and its partition info has the leader, replicas
        // and in-sync replicas.
        name -> TopicDescription(description.name, description.partitions.asScala.toList.map(p => TopicPartitionInfo(p.partition)))
      }.toMap
    }

  def listOffsets(
      topicPartitionOffsets: Map[TopicPartition, OffsetSpec],
      options: Option[ListOffsetsOptions] = None
  ): Task[Map[TopicPartition, ListOffsetsResultInfo]] =
    await(
      admin
        .listOffsets(topicPartitionOffsets.map { case (tp, spec) => tp.toJava -> spec.toJava }.asJava, options.getOrElse(new ListOffsetsOptions))
        .all()
    ).map(_.asScala.map { case (tp, info) => TopicPartition(tp) -> ListOffsetsResultInfo(info.offset) }.toMap)

  /**
   * Partitions without a committed offset are absent.
   */
  def listConsumerGroupOffsets(groupId: String): Task[Map[TopicPartition, OffsetAndMetadata]] =
    await(admin.listConsumerGroupOffsets(groupId).partitionsToOffsetAndMetadata()).map {
      _.asScala.collect { case (tp, offset) if offset != null => TopicPartition(tp) -> OffsetAndMetadata(offset.offset) }.toMap
    }

  // Kafka's own exception, not the ExecutionException around it
  private def await[A](future: KafkaFuture[A]): Task[A] =
    ZIO.attemptBlocking(future.get()).mapError {
      case e: ExecutionException if e.getCause != null => e.getCause
      case e                                           => e
    }
}

object AdminClient {
  final case class TopicPartition(name: String, partition: Int) {
    def toJava: JTopicPartition = new JTopicPartition(name, partition)
  }

  object TopicPartition {
    def apply(tp: JTopicPartition): TopicPartition = TopicPartition(tp.topic, tp.partition)
  }

  final case class TopicPartitionInfo(partition: Int)
  final case class TopicDescription(name: String, partitions: List[TopicPartitionInfo])
  final case class ListOffsetsResultInfo(offset: Long)
  final case class OffsetAndMetadata(offset: Long)

  sealed trait OffsetSpec {
    def toJava: JOffsetSpec = this match {
      case OffsetSpec.EarliestSpec         => JOffsetSpec.earliest()
      case OffsetSpec.LatestSpec           => JOffsetSpec.latest()
      case OffsetSpec.TimestampSpec(stamp) => JOffsetSpec.forTimestamp(stamp)
    }
  }

  object OffsetSpec {
    case object EarliestSpec                       extends OffsetSpec
    case object LatestSpec                         extends OffsetSpec
    final case class TimestampSpec(timestamp: Long) extends OffsetSpec
  }

  def make(settings: AdminClientSettings): ZIO[Scope, Throwable, AdminClient] =
    ZIO
      .acquireRelease(ZIO.attempt(Admin.create(settings.driverSettings.asJava)))(admin => ZIO.attemptBlocking(admin.close()).orDie)
      .map(new AdminClient(_))
}
