// Stands in for Confluent's Schema Registry client: the JSON schema serializer, writing with Jackson.
package io.confluent.kafka.serializers.json

import com.fasterxml.jackson.databind.JsonNode
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient
import io.confluent.kafka.schemaregistry.json.JsonSchema
import io.confluent.kafka.schemaregistry.json.JsonSchemaUtils
import io.confluent.kafka.schemaregistry.json.jackson.Jackson
import io.confluent.kafka.serializers.AbstractKafkaSchemaSerDe
import org.apache.kafka.common.errors.SerializationException
import org.apache.kafka.common.serialization.Serializer

import java.util.concurrent.ConcurrentHashMap

/**
 * Takes the envelope of JsonSchemaUtils and writes its payload's JSON bytes, validated against its
 * schema first when json.fail.invalid.schema is on.
 */
class KafkaJsonSchemaSerializer[T](client: SchemaRegistryClient) extends AbstractKafkaSchemaSerDe with Serializer[T] {
  private val mapper   = Jackson.newObjectMapper()
  private var validate = false
  // Each envelope carries its schema's JSON; it is loaded once per distinct schema.
  private val schemas  = new ConcurrentHashMap[JsonNode, JsonSchema]()

  override def configure(configs: java.util.Map[String, ?], isKey: Boolean): Unit = {
    this.isKey = isKey
    configureSerDe(configs)
    validate = booleanConfig(configs, "json.fail.invalid.schema", validate)
  }

  override def serialize(topic: String, record: T): Array[Byte] = record match {
    case null => null
    case envelope: JsonNode if envelope.has(JsonSchemaUtils.SchemaField) && envelope.has(JsonSchemaUtils.PayloadField) =>
      val schema  = schemas.computeIfAbsent(envelope.get(JsonSchemaUtils.SchemaField), node => JsonSchema(node.toString))
      val payload = envelope.get(JsonSchemaUtils.PayloadField)
      serializeWithSchema(client, topic, record, schema) { out =>
        if (validate) JsonValidation.validate(schema, payload)
        mapper.writeValue(out, payload)
      }
    case _ =>
      throw new SerializationException("Expected an envelope of JsonSchemaUtils (schema and payload)")
  }
}
