/*
 * Bundles registry settings; additional properties override authentication keys on duplicate
 * names.
 */
package io.alrelin.kafka.schemaregistry

final case class SchemaRegistryConfig(
    url: String,
    auth: SchemaRegistryAuth,
    additionalProperties: Map[String, String]
) {

  val allProperties: Map[String, String] = auth.kafkaProperties ++ additionalProperties
}
