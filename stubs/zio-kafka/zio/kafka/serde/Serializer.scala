// Stand-in for zio-kafka's Serializer (zio-kafka is not served for ZIO 2): hands on to Kafka's serializers.
package zio.kafka.serde

import org.apache.kafka.common.header.Headers
import org.apache.kafka.common.serialization.{Serdes, Serializer as KafkaSerializer}
import zio.{RIO, ZIO}

trait Serializer[-R, -T] {
  def serialize(topic: String, headers: Headers, value: T): RIO[R, Array[Byte]]

  def contramap[U](f: U => T): Serializer[R, U] =
    Serializer((topic, headers, value) => serialize(topic, headers, f(value)))

  def contramapM[R1 <: R, U](f: U => RIO[R1, T]): Serializer[R1, U] =
    Serializer((topic, headers, value) => f(value).flatMap(serialize(topic, headers, _)))

  /**
   * None gives null bytes without calling this serializer.
   */
  def asOption: Serializer[R, Option[T]] =
    Serializer((topic, headers, value) => value.fold(ZIO.succeed(null: Array[Byte]))(serialize(topic, headers, _)))
}

object Serializer {
  def apply[R, T](f: (String, Headers, T) => RIO[R, Array[Byte]]): Serializer[R, T] = new Serializer[R, T] {
    override def serialize(topic: String, headers: Headers, value: T): RIO[R, Array[Byte]] = f(topic, headers, value)
  }

  def fromKafkaSerializer[T](serializer: KafkaSerializer[T]): Serializer[Any, T] =
    Serializer((topic, headers, value) => ZIO.attempt(serializer.serialize(topic, headers, value)))

  /**
   * Only string and byte array serializers exist here, while zio-kafka also provides ones for
   * long, int, short, float, double, UUID and bytes.
   */
  val string: Serializer[Any, String]         = fromKafkaSerializer(Serdes.String().serializer())
  val byteArray: Serializer[Any, Array[Byte]] = fromKafkaSerializer(Serdes.ByteArray().serializer())
}
