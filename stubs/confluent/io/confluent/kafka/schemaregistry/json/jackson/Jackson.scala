// Stands in for Confluent's Schema Registry client: the ObjectMapper factory of the JSON schema serdes.
package io.confluent.kafka.schemaregistry.json.jackson

import com.fasterxml.jackson.databind.ObjectMapper

object Jackson {
  def newObjectMapper(): ObjectMapper = new ObjectMapper()
}
