// Stands in for Confluent's Schema Registry client: how a serde names the subject of a topic's schema.
package io.confluent.kafka.serializers.subject.strategy

import io.confluent.kafka.schemaregistry.ParsedSchema

trait SubjectNameStrategy {
  def subjectName(topic: String, isKey: Boolean, schema: ParsedSchema): String
}
