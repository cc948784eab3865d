// Stands in for Confluent's Schema Registry client: a schema as the registry's REST API returns it.
package io.confluent.kafka.schemaregistry.client.rest.entities

final class Schema(subject: String, schemaType: String, schema: String, references: java.util.List[SchemaReference]) {
  def getSubject: String = subject

  def getSchemaType: String = schemaType

  def getSchema: String = schema

  def getReferences: java.util.List[SchemaReference] = references
}
