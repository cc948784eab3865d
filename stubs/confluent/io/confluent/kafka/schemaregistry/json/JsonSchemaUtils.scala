// Stands in for Confluent's Schema Registry client: wraps a JSON payload with the schema it is written with.
package io.confluent.kafka.schemaregistry.json

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode

object JsonSchemaUtils {
  private[confluent] val SchemaField  = "schema"
  private[confluent] val PayloadField = "payload"

  /** An object of two fields, "schema" (the schema's JSON) and "payload", as the JSON schema serializer takes it. */
  def envelope(schema: JsonSchema, payload: JsonNode): ObjectNode = {
    val node = JsonNodeFactory.instance.objectNode()
    node.set[JsonNode](SchemaField, schema.toJsonNode)
    node.set[JsonNode](PayloadField, payload)
    node
  }
}
