// Stands in for Confluent's Schema Registry client: the JSON schema deserializer, reading with Jackson.
package io.confluent.kafka.serializers.json

import com.fasterxml.jackson.databind.JsonNode
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient
import io.confluent.kafka.schemaregistry.json.JsonSchema
import io.confluent.kafka.schemaregistry.json.jackson.Jackson
import io.confluent.kafka.serializers.AbstractKafkaSchemaSerDe
import org.apache.kafka.common.errors.SerializationException
import org.apache.kafka.common.serialization.Deserializer

/** Reads the JsonNode, validated against the writer schema when json.fail.invalid.schema is on. */
class KafkaJsonSchemaDeserializer[T](client: SchemaRegistryClient, configs: java.util.Map[String, ?])
    extends AbstractKafkaSchemaSerDe
    with Deserializer[T] {
  configureSerDe(configs)

  private val mapper   = Jackson.newObjectMapper()
  private val validate = booleanConfig(configs, "json.fail.invalid.schema", false)

  override def deserialize(topic: String, data: Array[Byte]): T =
    deserializeWithSchema(client, data) {
      case (schema: JsonSchema, buffer) =>
        val payload: JsonNode = mapper.readTree(buffer.array, buffer.position, buffer.remaining)
        if (validate) JsonValidation.validate(schema, payload)
        // The cast is unchecked, so the value is a JsonNode whatever T is, while Confluent's
        // deserializer can bind to a class named by json.value.type.
        payload.asInstanceOf[T]
      case (other, _)                   =>
        throw new SerializationException(s"Not a JSON schema: ${other.schemaType}")
    }
}
