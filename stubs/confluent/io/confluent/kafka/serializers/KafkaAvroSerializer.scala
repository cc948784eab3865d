// Stands in for Confluent's Schema Registry client: the Avro serializer, writing with Apache Avro.
package io.confluent.kafka.serializers

import io.confluent.kafka.schemaregistry.avro.AvroSchema
import io.confluent.kafka.schemaregistry.avro.AvroSchemaUtils
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient
import org.apache.avro.generic.GenericContainer
import org.apache.avro.generic.GenericDatumWriter
import org.apache.avro.io.EncoderFactory
import org.apache.kafka.common.errors.SerializationException
import org.apache.kafka.common.serialization.Serializer

/** Writes Avro records (GenericContainer) with the schema they carry. */
class KafkaAvroSerializer(client: SchemaRegistryClient) extends AbstractKafkaSchemaSerDe with Serializer[Any] {
  override def configure(configs: java.util.Map[String, ?], isKey: Boolean): Unit = {
    this.isKey = isKey
    configureSerDe(configs)
  }

  override def serialize(topic: String, record: Any): Array[Byte] = record match {
    case null                        => null
    case container: GenericContainer =>
      val schema = container.getSchema
      serializeWithSchema(client, topic, record, AvroSchema(schema)) { out =>
        val encoder = EncoderFactory.get().binaryEncoder(out, null)
        new GenericDatumWriter[Any](schema, AvroSchemaUtils.getGenericData).write(record, encoder)
        encoder.flush()
      }
    // Anything but a GenericContainer raises an error in this stub, while Confluent's
    // KafkaAvroSerializer also writes primitives such as String or Long with a primitive Avro
    // schema.
    case other                       =>
      throw new SerializationException(s"Not an Avro record: ${other.getClass.getName}")
  }
}
