// Stands in for Confluent's Schema Registry client: the client interface.
package io.confluent.kafka.schemaregistry.client

import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.schemaregistry.avro.AvroSchema
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference
import io.confluent.kafka.schemaregistry.json.JsonSchema
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema

import java.util.Optional
import scala.util.Try

trait SchemaRegistryClient {
  /** Registers the schema under the subject (a no-op when it is already there) and gives its id. */
  def register(subject: String, schema: ParsedSchema): Int

  /** The id of the schema registered under the subject; fails when it isn't registered there. */
  def getId(subject: String, schema: ParsedSchema): Int

  def getSchemaById(id: Int): ParsedSchema

  def getLatestSchemaMetadata(subject: String): SchemaMetadata

  def getSchemaMetadata(subject: String, version: Int): SchemaMetadata

  /** Empty for an unknown type or a text that doesn't parse. References are not resolved. */
  def parseSchema(schemaType: String, schemaString: String, references: java.util.List[SchemaReference]): Optional[ParsedSchema] = {
    val parsed = schemaType match {
      case "AVRO"     => Try(AvroSchema(new org.apache.avro.Schema.Parser().parse(schemaString))).toOption
      case "PROTOBUF" => Try(ProtobufSchema(schemaString)).toOption
      case "JSON"     => Try(JsonSchema(schemaString)).toOption
      case _          => None
    }
    parsed.fold(Optional.empty[ParsedSchema]())(Optional.of(_))
  }
}
