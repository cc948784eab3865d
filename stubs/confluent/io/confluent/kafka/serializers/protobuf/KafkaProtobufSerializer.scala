// Stands in for Confluent's Schema Registry client: the Protobuf serializer, writing with protobuf-java.
package io.confluent.kafka.serializers.protobuf

import com.google.protobuf.Descriptors.Descriptor
import com.google.protobuf.Message
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient
import io.confluent.kafka.schemaregistry.protobuf.MessageIndexes
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema
import io.confluent.kafka.serializers.AbstractKafkaSchemaSerDe
import org.apache.kafka.common.serialization.Serializer

import java.util.concurrent.ConcurrentHashMap

/** Writes the message indexes of the record's type in its file, then the record's bytes. */
class KafkaProtobufSerializer[T <: Message](client: SchemaRegistryClient)
    extends AbstractKafkaSchemaSerDe
    with Serializer[T] {
  // Rendering a descriptor's .proto text is costly, so each type's schema is built once.
  private val schemas = new ConcurrentHashMap[Descriptor, ProtobufSchema]()

  override def configure(configs: java.util.Map[String, ?], isKey: Boolean): Unit = {
    this.isKey = isKey
    configureSerDe(configs)
  }

  override def serialize(topic: String, record: T): Array[Byte] =
    if (record == null) null
    else {
      val descriptor = record.getDescriptorForType
      serializeWithSchema(client, topic, record, schemas.computeIfAbsent(descriptor, ProtobufSchema(_))) { out =>
        out.write(MessageIndexes(indexesOf(descriptor)).toByteArray)
        record.writeTo(out)
      }
    }

  private def indexesOf(descriptor: Descriptor): List[Int] = Option(descriptor.getContainingType) match {
    case Some(parent) => indexesOf(parent) :+ descriptor.getIndex
    case None         => List(descriptor.getIndex)
  }
}
