// Stands in for Confluent's Schema Registry client: the common type of the Avro, Protobuf and JSON schemas.
package io.confluent.kafka.schemaregistry

trait ParsedSchema {
  /** "AVRO", "PROTOBUF" or "JSON", as the registry names the type. */
  def schemaType: String

  /** The schema text the registry stores; two schemas of one type are equal when their texts are. */
  def canonicalString: String

  override def equals(other: Any): Boolean = other match {
    case that: ParsedSchema => schemaType == that.schemaType && canonicalString == that.canonicalString
    case _                  => false
  }

  override def hashCode(): Int = canonicalString.hashCode

  override def toString: String = canonicalString
}
