// Stands in for Confluent's Schema Registry client: a JSON schema, backed by everit-json-schema and Jackson.
package io.confluent.kafka.schemaregistry.json

import com.fasterxml.jackson.databind.JsonNode
import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.schemaregistry.json.jackson.Jackson
import org.everit.json.schema.Schema
import org.everit.json.schema.loader.SchemaLoader
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The JSON tree is the one everit renders for the loaded schema, so a schema built from text and one
 * built from the loaded everit schema compare equal.
 */
class JsonSchema private (schema: Schema, json: JsonNode) extends ParsedSchema {
  def this(schema: Schema) = this(schema, JsonSchema.mapper.readTree(schema.toString))

  def this(text: String) = this(SchemaLoader.load(new JSONObject(new JSONTokener(text))))

  def rawSchema(): Schema = schema

  private[confluent] def toJsonNode: JsonNode = json

  def schemaType: String = "JSON"

  def canonicalString: String = json.toString
}

object JsonSchema {
  private val mapper = Jackson.newObjectMapper()
}
