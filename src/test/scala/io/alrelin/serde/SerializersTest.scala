/*
 * Round-trips values through each serializer and its matching deserializer, starting with plain
 * numeric, string, base64 and MessagePack ones. It then checks JSON-to-Avro conversion for unions,
 * logical types, enums and defaults, along with the exact error messages for bad input. Last, it
 * checks registry-backed Avro, Protobuf and JSON serializers: the deserialized metadata carries
 * the id of the registered schema, and serializing for an unregistered subject fails.
 */
package io.alrelin.serde

import io.alrelin.TestSupport.*
import io.alrelin.serde.deserializers.Deserializers
import io.alrelin.serde.deserializers.Deserializers.*
import io.alrelin.serde.domain.DeserializedData
import io.alrelin.serde.domain.DeserializedFormat.*
import io.alrelin.serde.domain.DeserializedSchemaId.Confluent
import io.alrelin.serde.serializers.{AvroConversionException, Serializers}
import io.alrelin.serde.serializers.Serializers.*
import io.circe.parser.parse
import org.apache.kafka.common.header.internals.RecordHeaders
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import zio.kafka.serde.{Deserializer, Serializer}

class SerializersTest {
  private type S = Serializer[Any, Option[String]]
  private type D = Deserializer[Any, Option[DeserializedData]]
  private val h = new RecordHeaders
  /**
   * ser keeps the outcome of serializing, so a failure can be inspected instead of thrown.
   */
  private def ser(s: S, v: String, topic: String = "t") = runExit(s.serialize(topic, h, Some(v)))
  /**
   * rt serializes, feeds the bytes to the deserializer and unwraps the Option with get, so a None
   * result throws here.
   */
  private def rt(s: S, d: D, v: String, topic: String = "t") = run(s.serialize(topic, h, Some(v)).flatMap(d.deserialize(topic, h, _))).get
  /**
   * error pulls the typed failure out of the cause and throws if serializing succeeded.
   */
  private def error(s: S, v: String, topic: String = "t") = ser(s, v, topic).causeOption.flatMap(_.failureOption).get

  /**
   * The schema covers a null/int/string union, a nested record with a timestamp-millis field and a
   * bytes decimal of precision 10 and scale 2. It also covers a date, an enum, and a string field
   * whose default is "d".
   */
  private val schema = AvroSchema.parseSchema(
    """{"type":"record","name":"S","namespace":"n","fields":[{"name":"u","type":["null","int","string"]},
      |{"name":"e","type":{"type":"record","name":"In","fields":[{"name":"k","type":"long"},
      |{"name":"ts","type":{"type":"long","logicalType":"timestamp-millis"}}]}},
      |{"name":"amt","type":{"type":"bytes","logicalType":"decimal","precision":10,"scale":2}},
      |{"name":"day","type":{"type":"int","logicalType":"date"}},
      |{"name":"color","type":{"type":"enum","name":"C","symbols":["RED","BLUE"]}},{"name":"dflt","type":"string","default":"d"}]}""".stripMargin).toOption.get
  private def input(u: String, k: String = "5", color: String = "RED") =
    // The input never sets dflt, so the default must be filled in; amt "1.245" has three decimals,
    // one more than the scale.
    s"""{"u":$u,"e":{"k":$k,"ts":"2023-11-14T22:13:20Z"},"amt":"1.245","day":"2022-01-08","color":"$color"}"""

  @Test def plainSerializers(): Unit = {
    Seq[(S, D, String)](
      (longSerializer, longDeserializer, "-42"), (intSerializer, intDeserializer, "7"),
      (floatSerializer, floatDeserializer, "1.5"), (doubleSerializer, doubleDeserializer, "2.25"),
      (stringSerializer, stringDeserializer, "héllo"), (bytesBase64Serializer, bytesBase64Deserializer, "AQID"),
      (messagePackSerializer, messagePackDeserializer, """{"a":[1,"b"]}""")
    ).foreach((s, d, v) => assertEquals(v, rt(s, d, v).value))
    // A None value serializes to null rather than failing.
    assertNull(run(longSerializer.serialize("t", h, None)))
    // 99999999999 is beyond the Int range, so the int serializer must fail.
    assertTrue(ser(intSerializer, "99999999999").isFailure)
  }

  @Test def avroFromJson(): Unit = {
    val avro = Serializers.Avro.make(schema.schema)
    val read = Deserializers.Avro.make(schema)
    // The union value is given in tagged form, {"int":3}.
    val out = parse(rt(avro, read, input("""{"int":3}""")).value).toOption.get
    // On the way out u loses its tag and becomes 3, amt is cut to scale 2 so 1.245 gives 1.24, and
    // dflt takes its default "d".
    assertEquals(parse(
      """{"u":3,"e":{"k":5,"ts":"2023-11-14T22:13:20Z"},"amt":1.24,"day":"2022-01-08","color":"RED","dflt":"d"}"""), Right(out))
    // An untagged string is also accepted for the union and lands in its string branch.
    assertEquals(Right("x"), parse(rt(avro, read, input("\"x\"")).value).flatMap(_.hcursor.get[String]("u")))
    // Errors name nested fields by dotted path, here e.k.
    assertTrue(error(avro, input("null", k = "\"bad\"")).getMessage.contains("Invalid value for field 'e.k': expected long"))
    assertTrue(error(avro, input("null", color = "GREEN")).getMessage.contains("'color': expected one of RED, BLUE"))
    // true fits none of null, int or string.
    assertTrue(error(avro, input("true")).getMessage.contains("Value of field 'u' (u) matches none of the union types: null, int, string"))
    assertTrue(error(avro, input("1.5")).getMessage.contains("matches none of the union types"))
    // 5.5 has a fraction, so it is rejected for the long field.
    assertTrue(error(avro, input("null", k = "5.5")).getMessage.contains("Invalid value for field 'e.k': expected long"))
    assertEquals(AvroConversionException("JSON arrays at root are not supported"), error(avro, "[1]"))
  }

  @Test def registrySerializers(): Unit = {
    val params = mockRegistry()
    val client = params.client
    val proto = ProtobufSchema.parseSchema("syntax = \"proto3\";\nmessage P { string name = 1; }").toOption.get
    val js = JsonSchema.parseSchema("""{"type":"object","properties":{"a":{"type":"integer"}}}""").toOption.get
    val union = AvroSchema.parseSchema("""["null","string"]""").toOption.get
    // Subjects are topic name plus "-value", as the message checked at the end expects, so topics
    // a, p, j and u find these schemas.
    val aId = client.register("a-value", schema.confluentSchema)
    val pId = client.register("p-value", proto.confluentSchema)
    val jId = client.register("j-value", js.confluentSchema)
    val uId = client.register("u-value", union.confluentSchema)
    val avroRead = ConfluentSchemaRegistry.makeAvro(client, false).get

    // The serializer is built straight from the schema; bytes written for topic "a" carry aId, and
    // the deserializer reports it.
    val a = rt(AvroSchemaRegistry.fromSubjectAndVersion(params.config, params.isKey, params.strategy, schema), avroRead, input("null"), "a")
    assertEquals(DeserializedAvroSR(Confluent(aId)), a.metadata)
    assertEquals(DeserializedData(DeserializedAvroSR(Confluent(uId)), "\"hi\""),
      rt(run(AvroSchemaRegistry.fromSubjectAndVersion(params, "u-value", Some(1))), avroRead, """{"string":"hi"}""", "u"))
    assertEquals(DeserializedData(DeserializedProtobufSR(Confluent(pId)), """{"name":"z"}"""),
      rt(run(ProtobufSchemaRegistry.fromSubjectAndVersion(params, "p-value", None)), ConfluentSchemaRegistry.makeProtobuf(client, false).get, """{"name":"z"}""", "p"))
    assertEquals(DeserializedData(DeserializedJsonSR(Confluent(jId)), """{"a":2}"""),
      rt(run(JsonSchemaRegistry.fromSubjectAndVersion(params, "j-value", Some(1))), ConfluentSchemaRegistry.makeJson(client, false).get, """{"a":2}""", "j"))

    // Topic "missing" maps to subject "missing-value", which was never registered, so each kind of
    // serializer must fail with the same message.
    Seq[(S, String)](
      (AvroSchemaRegistry.fromSchema(params, schema), input("null")),
      (ProtobufSchemaRegistry.fromSchema(params, proto), "{}"),
      (JsonSchemaRegistry.fromSchema(params, js), "{}")
    ).foreach { (s, v) =>
      val e = error(s, v, "missing")
      assertInstanceOf(classOf[SchemaRegistrySerializationException], e)
      assertEquals("Failed to serialize data. Make sure 'missing-value' subject exists!", e.getMessage)
    }
  }
}
