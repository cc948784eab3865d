/*
 * Helpers shared by the tests: they run ZIO effects synchronously, build consumer records in
 * memory, start one embedded broker on first use, create uniquely named topics, produce records,
 * and build serializer params over a fresh schema registry.
 */
package io.alrelin

import io.alrelin.kafka.schemaregistry.{SchemaRegistryAuth, SchemaRegistryConfig}
import io.alrelin.serde.serializers.Serializers.SerializerRegistryParams
import io.confluent.kafka.schemaregistry.client.CachedSchemaRegistryClient
import io.confluent.kafka.serializers.subject.TopicNameStrategy
import io.github.embeddedkafka.{EmbeddedKafka, EmbeddedKafkaConfig}
import org.apache.kafka.clients.admin.{Admin, NewTopic}
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.header.Header
import org.apache.kafka.common.header.internals.{RecordHeader, RecordHeaders}
import org.apache.kafka.common.record.TimestampType
import org.apache.kafka.common.serialization.ByteArraySerializer
import zio.{Exit, Runtime, Unsafe, ZIO}

import java.util.{Optional, Properties, UUID}
import scala.jdk.CollectionConverters.*

object TestSupport {
  /**
   * Blocks the calling thread on the default runtime and throws any failure or defect as a
   * FiberFailure; runExit returns the Exit instead, so tests can inspect the cause.
   */
  def run[E, A](effect: ZIO[Any, E, A]): A = Unsafe.unsafe(implicit u => Runtime.default.unsafe.run(effect).getOrThrowFiberFailure())

  def runExit[E, A](effect: ZIO[Any, E, A]): Exit[E, A] = Unsafe.unsafe(implicit u => Runtime.default.unsafe.run(effect))

  /** A record built in memory, with the serialized sizes Kafka reports (-1 for null). */
  def record(key: Array[Byte], value: Array[Byte], headers: (String, String)*): ConsumerRecord[Array[Byte], Array[Byte]] =
    // Topic "t", partition 0, offset 0 and timestamp 0 are fixed; a null header value stays null,
    // so headers without a value can be tested.
    new ConsumerRecord(
      "t", 0, 0L, 0L, TimestampType.CREATE_TIME, Option(key).fold(-1)(_.length), Option(value).fold(-1)(_.length), key, value,
      new RecordHeaders(headers.map((k, v) => new RecordHeader(k, Option(v).map(_.getBytes).orNull): Header).toArray),
      Optional.empty[Integer]()
    )

  def text(key: String, value: String, headers: (String, String)*): ConsumerRecord[Array[Byte], Array[Byte]] =
    record(Option(key).map(_.getBytes).orNull, Option(value).map(_.getBytes).orNull, headers*)

  /** One real broker for the whole run, on free ports of this machine. */
  lazy val bootstrapServers: String = {
    // Port 0 lets the OS pick both ports, and the Kafka port is read back from the running
    // instance's config; being a lazy val, the broker is started at most once.
    val kafka = EmbeddedKafka.start()(EmbeddedKafkaConfig(kafkaPort = 0, zooKeeperPort = 0))
    s"localhost:${kafka.config.kafkaPort}"
  }

  def withAdmin[A](f: Admin => A): A = {
    val admin = Admin.create(Map[String, AnyRef]("bootstrap.servers" -> bootstrapServers).asJava)
    try f(admin)
    finally admin.close()
  }

  def newTopic(partitions: Int): String = {
    // A random name keeps tests apart on the shared broker; get() blocks until the topic exists,
    // with replication factor 1 as one broker allows.
    val topic = s"topic-${UUID.randomUUID()}"
    withAdmin(_.createTopics(List(new NewTopic(topic, partitions, 1.toShort)).asJava).all().get())
    topic
  }

  /** Serializer params on a fresh in-memory registry of the stand-in client; params.client reaches it. */
  def mockRegistry(): SerializerRegistryParams = {
    // Each call uses a new random URL, so registries of different tests never share subjects; the
    // same URL goes into the SchemaRegistryConfig, with no auth.
    val url = s"mock://${UUID.randomUUID}"
    SerializerRegistryParams(new CachedSchemaRegistryClient(url, 1, java.util.Map.of()), SchemaRegistryConfig(url, SchemaRegistryAuth.NoAuth, Map.empty), false, new TopicNameStrategy)
  }

  /** Sends (partition, key, value) records; those sent together may share a batch. */
  def produce(topic: String, records: Seq[(Int, String, String)], extra: Map[String, AnyRef] = Map.empty): Unit = {
    val props = new Properties()
    // linger.ms of 100 lets records sent in one call share a batch; entries in extra override
    // these because they are added last.
    props.putAll((Map[String, AnyRef]("bootstrap.servers" -> bootstrapServers, "linger.ms" -> "100") ++ extra).asJava)
    val producer = new KafkaProducer[Array[Byte], Array[Byte]](props, new ByteArraySerializer, new ByteArraySerializer)
    try {
      records.foreach { case (partition, key, value) =>
        producer.send(new ProducerRecord(topic, partition, Option(key).map(_.getBytes).orNull, Option(value).map(_.getBytes).orNull))
      }
      producer.flush()
    } finally producer.close()
  }
}
