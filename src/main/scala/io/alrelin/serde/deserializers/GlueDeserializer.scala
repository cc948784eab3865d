/*
 * Builds a zio-kafka deserializer that turns Glue schema registry payloads into a text value
 * tagged with the Glue schema version id. It first reads the version id from the payload's header
 * bytes. Then, on the blocking pool, it fetches the schema, deserializes the record and renders it
 * by data format: protobuf as compact JSON keeping proto field names, Avro via toString, and JSON
 * as its payload. asOption wraps each result in an Option.
 */
package io.alrelin.serde.deserializers

import com.amazonaws.services.schemaregistry.deserializers.{GlueSchemaRegistryDeserializerDataParser, GlueSchemaRegistryKafkaDeserializer}
import com.amazonaws.services.schemaregistry.serializers.json.JsonDataWithSchema
import io.alrelin.serde.domain.{DeserializedData, DeserializedFormat, DeserializedSchemaId}
import com.google.protobuf.util.JsonFormat
import com.google.protobuf.DynamicMessage
import org.apache.kafka.common.header.Headers
import zio._
import zio.kafka.serde.Deserializer

import java.nio.ByteBuffer

object GlueDeserializer {
  def make(deserializer: GlueSchemaRegistryKafkaDeserializer): Deserializer[Any, Option[DeserializedData]] = {
    val dataParser = GlueSchemaRegistryDeserializerDataParser.getInstance()
    Deserializer[Any, DeserializedData] {
      (topic: String, headers: Headers, data: Array[Byte]) =>
        for {
          // This runs before the blocking step, so a payload without a readable Glue header fails
          // the effect without the deserializer being called.
          id <- ZIO.attempt(dataParser.getSchemaVersionId(ByteBuffer.wrap(data)))
          d <- ZIO.attemptBlocking {
            val schema = deserializer.getGlueSchemaRegistryDeserializationFacade.getSchema(data)
            val dataFormat = schema.getDataFormat
            val result = deserializer.deserialize(topic, headers, data)

            // Any format other than these three raises a MatchError inside attemptBlocking, which
            // fails the effect.
            dataFormat match {
              case "PROTOBUF" =>
                val printer = JsonFormat.printer().preservingProtoFieldNames().omittingInsignificantWhitespace()
                DeserializedData(
                  metadata = DeserializedFormat.DeserializedProtobufSR(DeserializedSchemaId.Glue(id)),
                  value = printer.print(result.asInstanceOf[DynamicMessage])
                )
              case "AVRO" =>
                DeserializedData(
                  metadata = DeserializedFormat.DeserializedAvroSR(DeserializedSchemaId.Glue(id)),
                  value = result.toString
                )
              case "JSON" =>
                DeserializedData(
                  metadata = DeserializedFormat.DeserializedJsonSR(DeserializedSchemaId.Glue(id)),
                  value = result.asInstanceOf[JsonDataWithSchema].getPayload
                )
            }
          }
        } yield d
    }.asOption
  }

}
