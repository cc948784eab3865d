// Stands in for Confluent's Schema Registry client: the Protobuf deserializer, reading with protobuf-java.
package io.confluent.kafka.serializers.protobuf

import com.google.protobuf.DynamicMessage
import com.google.protobuf.Message
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient
import io.confluent.kafka.schemaregistry.protobuf.MessageIndexes
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema
import io.confluent.kafka.serializers.AbstractKafkaSchemaSerDe
import org.apache.kafka.common.errors.SerializationException
import org.apache.kafka.common.serialization.Deserializer

import scala.jdk.CollectionConverters.*

/** Reads a DynamicMessage of the type the message indexes name in the writer schema's file. */
class KafkaProtobufDeserializer[T <: Message](client: SchemaRegistryClient, configs: java.util.Map[String, ?])
    extends AbstractKafkaSchemaSerDe
    with Deserializer[T] {
  configureSerDe(configs)

  override def deserialize(topic: String, data: Array[Byte]): T =
    deserializeWithSchema(client, data) {
      case (schema: ProtobufSchema, buffer) =>
        val indexes    = MessageIndexes.readFrom(buffer).indexes
        val file       = schema.toDescriptor.getFile
        val descriptor = indexes.tail.foldLeft(file.getMessageTypes.get(indexes.head))(_.getNestedTypes.get(_))
        val payload    = buffer.array.slice(buffer.position, buffer.limit)
        // The result is always a DynamicMessage cast unchecked to T, while Confluent's
        // deserializer can build the generated class named by specific.protobuf.value.type.
        DynamicMessage.parseFrom(descriptor, payload).asInstanceOf[T]
      case (other, _)                       =>
        throw new SerializationException(s"Not a Protobuf schema: ${other.schemaType}")
    }
}
