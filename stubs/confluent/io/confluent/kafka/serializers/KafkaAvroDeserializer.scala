// Stands in for Confluent's Schema Registry client: the Avro deserializer, reading with Apache Avro.
package io.confluent.kafka.serializers

import io.confluent.kafka.schemaregistry.avro.AvroSchema
import io.confluent.kafka.schemaregistry.avro.AvroSchemaUtils
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient
import org.apache.avro.generic.GenericData
import org.apache.avro.generic.GenericDatumReader
import org.apache.avro.io.DecoderFactory
import org.apache.kafka.common.errors.SerializationException
import org.apache.kafka.common.serialization.Deserializer

/**
 * Reads with the writer schema the id names: a GenericRecord for a record schema. With
 * avro.use.logical.type.converters on, logical types are converted by AvroSchemaUtils.getGenericData.
 */
class KafkaAvroDeserializer(client: SchemaRegistryClient, configs: java.util.Map[String, ?])
    extends AbstractKafkaSchemaSerDe
    with Deserializer[AnyRef] {
  configureSerDe(configs)

  private val genericData: GenericData =
    if (booleanConfig(configs, "avro.use.logical.type.converters", false)) AvroSchemaUtils.getGenericData
    else GenericData.get()

  override def deserialize(topic: String, data: Array[Byte]): AnyRef =
    deserializeWithSchema(client, data) {
      case (schema: AvroSchema, buffer) =>
        val writer  = schema.rawSchema()
        val decoder = DecoderFactory.get().binaryDecoder(buffer.array, buffer.position, buffer.remaining, null)
        new GenericDatumReader[AnyRef](writer, writer, genericData).read(null, decoder)
      case (other, _)                   =>
        throw new SerializationException(s"Not an Avro schema: ${other.schemaType}")
    }
}
