// Stand-in for zio-kafka's Deserializer (zio-kafka is not served for ZIO 2): hands on to Kafka's deserializers.
package zio.kafka.serde

import org.apache.kafka.common.header.Headers
import org.apache.kafka.common.serialization.{Deserializer as KafkaDeserializer, Serdes}
import org.apache.kafka.common.utils.Bytes
import zio.{RIO, ZIO}

trait Deserializer[-R, +T] {
  def deserialize(topic: String, headers: Headers, data: Array[Byte]): RIO[R, T]

  def map[U](f: T => U): Deserializer[R, U] =
    Deserializer((topic, headers, data) => deserialize(topic, headers, data).map(f))

  def mapM[R1 <: R, U](f: T => RIO[R1, U]): Deserializer[R1, U] =
    Deserializer((topic, headers, data) => deserialize(topic, headers, data).flatMap(f))

  /**
   * Null data gives None without calling this deserializer.
   */
  def asOption: Deserializer[R, Option[T]] =
    Deserializer((topic, headers, data) => if (data == null) ZIO.none else deserialize(topic, headers, data).map(Some(_)))
}

object Deserializer {
  def apply[R, T](f: (String, Headers, Array[Byte]) => RIO[R, T]): Deserializer[R, T] = new Deserializer[R, T] {
    override def deserialize(topic: String, headers: Headers, data: Array[Byte]): RIO[R, T] = f(topic, headers, data)
  }

  /**
   * Unlike zio-kafka's fromKafkaDeserializer, which takes the properties and an isKey flag, calls
   * configure on the Kafka deserializer and gives the result in a Task, this stub never configures
   * it and returns the wrapper directly.
   */
  def fromKafkaDeserializer[T](deserializer: KafkaDeserializer[T]): Deserializer[Any, T] =
    Deserializer((topic, headers, data) => ZIO.attempt(deserializer.deserialize(topic, headers, data)))

  val long: Deserializer[Any, Long]             = fromKafkaDeserializer(Serdes.Long().deserializer()).map(_.longValue)
  val int: Deserializer[Any, Int]               = fromKafkaDeserializer(Serdes.Integer().deserializer()).map(_.intValue)
  val float: Deserializer[Any, Float]           = fromKafkaDeserializer(Serdes.Float().deserializer()).map(_.floatValue)
  val double: Deserializer[Any, Double]         = fromKafkaDeserializer(Serdes.Double().deserializer()).map(_.doubleValue)
  val string: Deserializer[Any, String]         = fromKafkaDeserializer(Serdes.String().deserializer())
  val byteArray: Deserializer[Any, Array[Byte]] = fromKafkaDeserializer(Serdes.ByteArray().deserializer())
  val bytes: Deserializer[Any, Bytes]           = fromKafkaDeserializer(Serdes.Bytes().deserializer())
}
