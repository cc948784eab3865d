// Stands in for Confluent's Schema Registry client: an Avro schema, backed by Apache Avro.
package io.confluent.kafka.schemaregistry.avro

import io.confluent.kafka.schemaregistry.ParsedSchema
import org.apache.avro.Schema

class AvroSchema(schema: Schema) extends ParsedSchema {
  /**
   * Callers read it both as `rawSchema()` and as `rawSchema`. A Scala 3 method allows only one of
   * the two, so it returns a Schema subtype whose companion adds an `apply()` giving the Schema.
   */
  def rawSchema: AvroSchema.RawSchema = AvroSchema.toRaw(schema)

  def schemaType: String = "AVRO"

  val canonicalString: String = schema.toString
}

object AvroSchema {
  opaque type RawSchema <: Schema = Schema

  object RawSchema {
    extension (raw: RawSchema) def apply(): Schema = raw
  }

  private def toRaw(schema: Schema): RawSchema = schema
}
