// Stands in for Confluent's Schema Registry client: one registered version of a subject.
package io.confluent.kafka.schemaregistry.client

import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference

final class SchemaMetadata(
    id: Int,
    version: Int,
    schemaType: String,
    schema: String,
    references: java.util.List[SchemaReference]
) {
  def getId: Int = id

  def getVersion: Int = version

  def getSchemaType: String = schemaType

  def getSchema: String = schema

  def getReferences: java.util.List[SchemaReference] = references
}
