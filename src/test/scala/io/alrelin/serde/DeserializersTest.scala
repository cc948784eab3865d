/*
 * Checks each deserializer against bytes built in the test and compares the text and format
 * metadata it produces. Plain numbers, strings, JSON, bytes, MessagePack and Avro container files
 * need no schema. Avro and Protobuf are also read with a given schema, with or without Confluent
 * framing. Confluent and Glue registries are covered through a mock client and an in-memory Glue
 * client. Failures are read back as the typed error of the effect.
 */
package io.alrelin.serde

import com.amazonaws.services.schemaregistry.common.AWSSchemaRegistryClient
import com.amazonaws.services.schemaregistry.deserializers.{GlueSchemaRegistryDeserializationFacade, GlueSchemaRegistryKafkaDeserializer}
import com.google.protobuf.DynamicMessage
import com.google.protobuf.util.JsonFormat
import io.alrelin.TestSupport.*
import io.alrelin.consumer.kafka.AlrelinConsumer.DeserializationException
import io.alrelin.consumer.kafka.Domain.ZioDeserializer
import io.alrelin.serde.deserializers.{ConfluentSchemaRegistryId, GlueDeserializer}
import io.alrelin.serde.deserializers.Deserializers.*
import io.alrelin.serde.domain.DeserializedFormat.*
import io.alrelin.serde.domain.DeserializedData
import io.alrelin.serde.domain.DeserializedSchemaId.{Confluent, Glue}
import io.alrelin.serde.serializers.Serializers
import io.circe.parser.parse
import org.apache.avro.file.DataFileWriter
import org.apache.avro.generic.{GenericDatumReader, GenericDatumWriter, GenericRecord}
import org.apache.avro.io.{DecoderFactory, EncoderFactory}
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.common.header.internals.RecordHeaders
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.msgpack.core.MessagePack
import software.amazon.awssdk.auth.credentials.{AwsBasicCredentials, StaticCredentialsProvider}
import software.amazon.awssdk.services.glue.InMemoryGlueClient
import software.amazon.awssdk.services.glue.model.DataFormat
import zio.kafka.serde.Deserializer

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.UUID
import scala.jdk.CollectionConverters.*

class DeserializersTest {
  private type D = Deserializer[Any, Option[DeserializedData]]
  /**
   * Every call uses topic "t" and empty headers, so only the bytes vary.
   */
  private def de(d: D, bytes: Array[Byte]) = run(d.deserialize("t", new RecordHeaders, bytes))
  /**
   * Returns the typed failure. The final `get` throws if deserialization succeeded, so each call
   * also asserts that it failed.
   */
  private def fails(d: D, bytes: Array[Byte]) = runExit(d.deserialize("t", new RecordHeaders, bytes)).causeOption.flatMap(_.failureOption).get
  private def buf(n: Int)(f: ByteBuffer => ByteBuffer) = f(ByteBuffer.allocate(n)).array
  /**
   * Builds the Confluent wire format: a zero magic byte, the schema id as a 4-byte big-endian int,
   * then the payload.
   */
  private def frame(id: Int, rest: Array[Byte]) = Array[Byte](0) ++ buf(4)(_.putInt(id)) ++ rest
  private def json(d: DeserializedData) = parse(d.value).toOption.get

  private val rec = AvroSchema.parseSchema(
    """{"type":"record","name":"R","fields":[{"name":"d","type":{"type":"bytes","logicalType":"decimal","precision":10,"scale":2}},
      |{"name":"day","type":{"type":"int","logicalType":"date"}},{"name":"ts","type":{"type":"long","logicalType":"timestamp-millis"}},
      |{"name":"id","type":{"type":"string","logicalType":"uuid"}}]}""".stripMargin).toOption.get
  private val recJson = """{"d":"09","day":19000,"ts":1700000000000,"id":"6a1f4d8e-0000-4000-8000-000000000001"}"""
  /**
   * Reads the JSON text with Avro's JSON decoder and writes the record again in binary. This gives
   * the binary encoding of the record without writing bytes by hand.
   */
  private def avroBytes(s: org.apache.avro.Schema, js: String) = {
    val out = new ByteArrayOutputStream
    val enc = EncoderFactory.get.binaryEncoder(out, null)
    new GenericDatumWriter[GenericRecord](s).write(new GenericDatumReader[GenericRecord](s).read(null, DecoderFactory.get.jsonDecoder(s, js)), enc)
    enc.flush(); out.toByteArray
  }

  private val proto = ProtobufSchema.parseSchema(
    "syntax = \"proto3\";\nmessage A { string name = 1; }\nmessage B { string name = 1; int32 n = 2; }").toOption.get
  /**
   * Builds a dynamic message of the i-th type in the proto file from JSON, where 0 is A and 1 is
   * B, and returns its wire bytes.
   */
  private def protoBytes(js: String, i: Int) = {
    val b = DynamicMessage.newBuilder(proto.descriptor.getFile.getMessageTypes.get(i))
    JsonFormat.parser.merge(js, b); b.build.toByteArray
  }

  /**
   * The container file holds the same record twice, so the embedded Avro deserializer is expected
   * to render both as a bracketed list.
   */
  @Test def plainDeserializers(): Unit = {
    val container = new ByteArrayOutputStream
    val w = new DataFileWriter[GenericRecord](new GenericDatumWriter(rec.schema)).create(rec.schema, container)
    val record = new GenericDatumReader[GenericRecord](rec.schema).read(null, DecoderFactory.get.jsonDecoder(rec.schema, recJson))
    w.append(record); w.append(record); w.close()
    val packer = MessagePack.newDefaultBufferPacker
    packer.packMapHeader(1).packString("a").packInt(1)
    // Numbers are read big-endian, as ByteBuffer writes them. JSON is written back compact. One
    // form of bytes is base64 and the other keeps printable bytes as characters and escapes the
    // rest, as in "A\x01".
    Seq[(D, Array[Byte], DeserializedData)](
      (longDeserializer, buf(8)(_.putLong(-42L)), DeserializedData(DeserializedLong, "-42")),
      (intDeserializer, buf(4)(_.putInt(7)), DeserializedData(DeserializedInt, "7")),
      (floatDeserializer, buf(4)(_.putFloat(1.5f)), DeserializedData(DeserializedFloat, "1.5")),
      (doubleDeserializer, buf(8)(_.putDouble(2.25)), DeserializedData(DeserializedDouble, "2.25")),
      (stringDeserializer, "héllo".getBytes("UTF-8"), DeserializedData(DeserializedString, "héllo")),
      (jsonDeserializer, """{ "a" : [1, 2] }""".getBytes, DeserializedData(DeserializedJson, """{"a":[1,2]}""")),
      (bytesBase64Deserializer, Array[Byte](1, 2, 3), DeserializedData(DeserializedBytes, "AQID")),
      (bytesDeserializer, Array[Byte](65, 1), DeserializedData(DeserializedBytes, "A\\x01")),
      (messagePackDeserializer, packer.toByteArray, DeserializedData(DeserializedMessagePack, """{"a":1}"""))
    ).foreach((d, bytes, expected) => assertEquals(Some(expected), de(d, bytes)))
    assertEquals(Some(DeserializedData(DeserializedEmbeddedAvro, s"[$record, $record]")), de(avroEmbeddedDeserializer, container.toByteArray))
    // Null bytes give None instead of an error. Four bytes are too short for a long, so that read
    // fails.
    assertEquals(None, de(longDeserializer, null))
    fails(longDeserializer, buf(4)(_.putInt(1)))
    fails(jsonDeserializer, "{oops".getBytes)

    val record2 = new ConsumerRecord[Array[Byte], Array[Byte]]("t", 0, 3L, "{oops".getBytes, "[1]".getBytes)
    // A failure from the key deserializer is wrapped with the whole consumer record, which is the
    // same instance that was passed in.
    runExit(ZioDeserializer.forKey(jsonDeserializer).deserialize(record2)).causeOption.flatMap(_.failureOption) match {
      case Some(DeserializationException(r, _)) => assertSame(record2, r)
      case other                                => fail(s"$other")
    }
    // The value deserializer reads only the value, so the unreadable key does not affect it.
    assertEquals(Some("[1]"), run(ZioDeserializer.forValue(jsonDeserializer).deserialize(record2)).map(_.value))
  }

  @Test def avroAndProtobufWithGivenSchema(): Unit = {
    val bytes = avroBytes(rec.schema, recJson)
    // Without framing the metadata carries no schema id. Logical types come out readable: the
    // decimal as a JSON number, the date and the timestamp as ISO text, and the UUID as a string.
    val plain = de(Avro.make(rec), bytes).get
    assertEquals(DeserializedAvro(None), plain.metadata)
    assertEquals(
      parse("""{"d":123.45,"day":"2022-01-08","ts":"2023-11-14T22:13:20Z","id":"6a1f4d8e-0000-4000-8000-000000000001"}"""),
      Right(json(plain)))
    // With Confluent encoding the framed id 9 goes into the metadata, and the decoded text is the
    // same as without framing.
    val framed = de(Avro.make(rec, confluentEncoding = true), frame(9, bytes)).get
    assertEquals((DeserializedAvro(Some(Confluent(9))), plain.value), (framed.metadata, framed.value))

    val b = protoBytes("""{"name":"x","n":5}""", 1)
    assertEquals(Some(DeserializedData(DeserializedProtobuf(None), """{"name":"x","n":5}""")), de(Protobuf.make(proto), b))
    // The two bytes between the id and the payload are the message-index prefix that Confluent
    // Protobuf framing places there.
    assertEquals(Some(DeserializedData(DeserializedProtobuf(Some(Confluent(4))), """{"name":"x","n":5}""")),
      de(Protobuf.make(proto, confluentEncoding = true), frame(4, Array[Byte](2, 2) ++ b)))
    assertEquals("""{"name":"y"}""", de(Protobuf.make(proto), protoBytes("""{"name":"y"}""", 0)).get.value)
    // Bytes that do not parse under the schema fail with DynamicMessageParsingError instead of
    // producing partial output.
    assertInstanceOf(classOf[Protobuf.DynamicMessageParsingError], fails(Protobuf.make(proto), Array[Byte](24, 1)))
    // A first byte other than zero is rejected as an unknown magic byte before the schema id is
    // read.
    assertEquals(ConfluentSchemaRegistryId.UnknownMagicByte(1), fails(Protobuf.make(proto, confluentEncoding = true), Array[Byte](1)))
  }

  @Test def confluentRegistry(): Unit = {
    // Each schema is registered under its own subject in the mock registry. Each payload is then
    // written with the matching registry serializer and read back, so the id in the metadata must
    // equal the id returned on registration.
    val params = mockRegistry()
    val client = params.client
    val js = JsonSchema.parseSchema("""{"type":"object","properties":{"a":{"type":"integer"}}}""").toOption.get
    val avroId = client.register("a-value", rec.confluentSchema)
    val protoId = client.register("p-value", proto.confluentSchema)
    val jsonId = client.register("j-value", js.confluentSchema)
    def write(s: zio.kafka.serde.Serializer[Any, Option[String]], topic: String, v: String) = run(s.serialize(topic, new RecordHeaders, Some(v)))
    def read(d: D, topic: String, bytes: Array[Byte]) = run(d.deserialize(topic, new RecordHeaders, bytes)).get

    val avro = read(ConfluentSchemaRegistry.makeAvro(client, false).get, "a",
      write(Serializers.AvroSchemaRegistry.fromSchema(params, rec), "a",
        """{"d":"123.45","day":"2022-01-08","ts":"2023-11-14T22:13:20Z","id":"6a1f4d8e-0000-4000-8000-000000000001"}"""))
    assertEquals(DeserializedAvroSR(Confluent(avroId)), avro.metadata)
    // The timestamp survives the round trip through the registry and comes out again as ISO text.
    assertEquals(Some("2023-11-14T22:13:20Z"), json(avro).hcursor.get[String]("ts").toOption)
    val p = read(ConfluentSchemaRegistry.makeProtobuf(client, false).get, "p",
      write(Serializers.ProtobufSchemaRegistry.fromSchema(params, proto), "p", """{"name":"z"}"""))
    assertEquals(DeserializedData(DeserializedProtobufSR(Confluent(protoId)), """{"name":"z"}"""), p)
    val j = read(ConfluentSchemaRegistry.makeJson(client, false).get, "j",
      write(Serializers.JsonSchemaRegistry.fromSchema(params, js), "j", """{"a": 1}"""))
    assertEquals(DeserializedData(DeserializedJsonSR(Confluent(jsonId)), """{"a":1}"""), j)
    assertEquals(ConfluentSchemaRegistryId.UnknownMagicByte(1), fails(ConfluentSchemaRegistry.makeJson(client, false).get, Array[Byte](1, 0, 0, 0, 3)))
  }

  @Test def glueRegistry(): Unit = {
    // The deserialization facade is built on an in-memory Glue client. Records come back as
    // generic Avro records and dynamic Protobuf messages, as configured.
    val glue = new InMemoryGlueClient
    val configs = Map("region" -> "us-east-1", "avroRecordType" -> "GENERIC_RECORD", "protobufMessageType" -> "DYNAMIC_MESSAGE").asJava
    val facade = GlueSchemaRegistryDeserializationFacade.builder.configs(configs)
      .credentialProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("k", "s")))
      .schemaRegistryClient(new AWSSchemaRegistryClient(glue)).build
    val kafkaDeserializer = new GlueSchemaRegistryKafkaDeserializer()
    kafkaDeserializer.setGlueSchemaRegistryDeserializationFacade(facade)
    val d = GlueDeserializer.make(kafkaDeserializer)
    // Registers the definition under a new UUID. It then builds a two-byte header, the UUID as two
    // big-endian longs and the data, and returns the UUID with those bytes.
    def payload(definition: String, format: DataFormat, data: Array[Byte]) = {
      val id = UUID.randomUUID
      glue.putSchemaVersion(id, definition, format)
      (id, Array[Byte](3, 0) ++ buf(16)(_.putLong(id.getMostSignificantBits).putLong(id.getLeastSignificantBits)) ++ data)
    }
    val avroSchema = AvroSchema.parseSchema("""{"type":"record","name":"G","fields":[{"name":"n","type":"int"}]}""").toOption.get.schema
    val (ida, a) = payload(avroSchema.toString, DataFormat.AVRO, avroBytes(avroSchema, """{"n":3}"""))
    // The Avro output keeps a space after the colon, so this output differs in spacing from the
    // compact JSON of the other formats.
    assertEquals(Some(DeserializedData(DeserializedAvroSR(Glue(ida)), """{"n": 3}""")), de(d, a))
    val (idj, j) = payload("""{"type":"object"}""", DataFormat.JSON, """{"k":"v"}""".getBytes)
    assertEquals(Some(DeserializedData(DeserializedJsonSR(Glue(idj)), """{"k":"v"}""")), de(d, j))
    val (idp, p) = payload(proto.confluentSchema.rawSchema, DataFormat.PROTOBUF, Array[Byte](1) ++ protoBytes("""{"name":"q","n":2}""", 1))
    assertEquals(Some(DeserializedData(DeserializedProtobufSR(Glue(idp)), """{"name":"q","n":2}""")), de(d, p))
  }
}
