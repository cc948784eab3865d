// Stands in for Confluent's Schema Registry client: checks a JSON payload against its schema with everit-json-schema.
package io.confluent.kafka.serializers.json

import com.fasterxml.jackson.databind.JsonNode
import io.confluent.kafka.schemaregistry.json.JsonSchema
import org.json.JSONTokener

private[json] object JsonValidation {
  /** Throws everit's ValidationException when the payload doesn't match. */
  def validate(schema: JsonSchema, payload: JsonNode): Unit =
    schema.rawSchema().validate(new JSONTokener(payload.toString).nextValue())
}
