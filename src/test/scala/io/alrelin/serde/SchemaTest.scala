/*
 * Checks that schema texts parse into typed Avro, Protobuf and JSON schemas, and that malformed
 * text fails with the parser's own error type. It also checks that schemas round-trip through
 * their circe codecs. The second test registers schemas in a mock registry and resolves them by
 * subject and optional version. It then dispatches raw registry schemas on their type name, and
 * checks that a serializer given a subject holding the wrong schema kind fails.
 */
package io.alrelin.serde

import io.alrelin.TestSupport.*
import io.alrelin.serde.Schema.SchemaParsingError.*
import io.alrelin.serde.serializers.Serializers.{AvroSchemaRegistry, JsonSchemaRegistry}
import io.circe.syntax.*
import io.circe.Json
import io.confluent.kafka.schemaregistry.client.rest.entities.Schema as RestSchema
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.util.Collections

class SchemaTest {
  /**
   * avro1 and avro2 share the record name A but differ in fields, so their texts differ and one
   * subject can hold them as two versions.
   */
  private val avro1 = AvroSchema.parseSchema("""{"type":"record","name":"A","fields":[{"name":"x","type":"int"}]}""").toOption.get
  private val avro2 = AvroSchema.parseSchema("""{"type":"record","name":"A","fields":[{"name":"y","type":"string"}]}""").toOption.get
  private val protoText = "syntax = \"proto3\";\nmessage P { string name = 1; }"
  private val proto = ProtobufSchema.parseSchema(protoText).toOption.get

  @Test def parseAndCodec(): Unit = {
    assertInstanceOf(classOf[AvroSchemaParsingError], AvroSchema.parseSchema("""{"type":"record"""").left.toOption.get)
    assertInstanceOf(classOf[ProtobufSchemaParsingError], ProtobufSchema.parseSchema("message {").left.toOption.get)
    assertInstanceOf(classOf[JsonSchemaParsingError], JsonSchema.parseSchema("""{"type":"nope"}""").left.toOption.get)
    assertEquals(Right(avro1), avro1.asJson.as[AvroSchema])
    assertEquals(Right(proto), proto.asJson.as[ProtobufSchema])
    // Json.fromString wraps the text as a JSON string, so decoding has to parse it as a schema;
    // invalid text must give a Left rather than throw.
    assertTrue(Json.fromString("{").as[AvroSchema].isLeft)
    assertTrue(Json.fromString("message {").as[ProtobufSchema].isLeft)
  }

  @Test def resolveSchema(): Unit = {
    val params = mockRegistry()
    val client = params.client
    val id1 = client.register("s", avro1.confluentSchema)
    val id2 = client.register("s", avro2.confluentSchema)
    val pId = client.register("p", proto.confluentSchema)
    // With no version the latest is taken, and avro2 was registered second under "s", so it is
    // version 2.
    assertEquals(SchemaWithMetadata(avro2, SchemaMetadata(id2, "s", 2)), run(Schema.resolveSchema(client, "s", None)))
    assertEquals(SchemaWithMetadata(avro1, SchemaMetadata(id1, "s", 1)), run(Schema.resolveSchema(client, "s", Some(1))))
    assertEquals(SchemaWithMetadata(proto, SchemaMetadata(pId, "p", 1)), run(Schema.resolveSchema(client, "p", None)))
    // Subject "s" has only two versions, so version 3 is out of range and the effect fails.
    assertTrue(runExit(Schema.resolveSchema(client, "s", Some(3))).isFailure)

    def parse(kind: String, text: String) = runExit(Schema.parseSchema(client, RestSchema("x", kind, text, Collections.emptyList)))
    assertTrue(parse("JSON", """{"type":"string"}""").exists(_.isInstanceOf[JsonSchema]))
    assertTrue(parse("AVRO", "not avro").causeOption.flatMap(_.failureOption).exists(_.isInstanceOf[AvroSchemaParsingError]))
    // "XML" is no known type name, so the failure is SchemaResolutionFailed rather than a parsing
    // error.
    assertTrue(parse("XML", "<a/>").causeOption.flatMap(_.failureOption).exists(_.isInstanceOf[SchemaResolutionFailed]))

    // Each lookup finds the wrong schema kind: subject "p" holds Protobuf for the Avro serializer,
    // and "s" holds Avro for the JSON one.
    Seq(AvroSchemaRegistry.fromSubjectAndVersion(params, "p", None), JsonSchemaRegistry.fromSubjectAndVersion(params, "s", None))
      .foreach(t => assertTrue(runExit(t).causeOption.flatMap(_.failureOption).exists(_.isInstanceOf[SchemaResolutionFailed])))
  }
}
