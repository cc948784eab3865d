// Stands in for Confluent's Schema Registry client: the subject named after the topic, "<topic>-key" or "<topic>-value".
package io.confluent.kafka.serializers.subject

import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy

class TopicNameStrategy extends SubjectNameStrategy {
  def subjectName(topic: String, isKey: Boolean, schema: ParsedSchema): String =
    if (isKey) s"$topic-key" else s"$topic-value"
}
