// Stand-in for zio-kafka's Serde (zio-kafka is not served for ZIO 2): only the byte array one, used to read records as they are.
package zio.kafka.serde

object Serde {
  val byteArray: Deserializer[Any, Array[Byte]] = Deserializer.byteArray
}
