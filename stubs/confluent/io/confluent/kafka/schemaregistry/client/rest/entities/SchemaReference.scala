// Stands in for Confluent's Schema Registry client: a schema's reference to another registered schema.
package io.confluent.kafka.schemaregistry.client.rest.entities

final case class SchemaReference(name: String, subject: String, version: Int)
