/*
 * Converts a JSON string into Avro data for a given schema, giving either a GenericRecord (Right)
 * or Avro binary bytes (Left). Records are read first with JsonGenericRecordReader and then, if
 * that fails, with Avro's own JSON decoder. Unions, bytes and other non-array types become bytes,
 * prefixed with a zero byte and a 4-byte schema id when an id is present. The schemaId effect runs
 * only on paths that produce bytes.
 */
package io.alrelin.serde.serializers

import com.fasterxml.jackson.databind.ObjectMapper
import org.apache.avro.Schema.Type
import org.apache.avro.Schema.Type._
import org.apache.avro.Schema
import org.apache.avro.generic.{GenericDatumReader, GenericDatumWriter, GenericRecord}
import org.apache.avro.io.{DecoderFactory, EncoderFactory}
import zio.{Task, ZIO}

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Base64

object JsonToAvro {
  private val om = new ObjectMapper()
  private def convertRecord(
      jsonData: String,
      schema: Schema,
      schemaId: Task[Option[Int]]
  ): Task[Either[Array[Byte], GenericRecord]] =
    // Parsing first makes malformed JSON fail before any schema work, even for unions, which
    // ignore the parsed tree.
    ZIO.attempt(om.readTree(jsonData)).flatMap { t =>
      if (schema.isUnion) schemaId.map(id => Left(genericJsonToBytes[GenericRecord](jsonData, schema, id)))
      else {
        // If the fallback decoder also fails, its error is dropped and the first error is
        // reported.
        ZIO.attempt(JsonGenericRecordReader.read(t, schema)).foldZIO(
          originalError =>
            // try again with generic
            ZIO.attempt(genericJsonToAvro[GenericRecord](jsonData, schema))
              // still failed, ignoring second error and returning first
              .mapBoth(_ => originalError, Right(_)),
          // succeeded
          s => ZIO.right(s)
        )
      }
    }

  def convert(
      jsonData: String,
      schema: Schema,
      schemaId: Task[Option[Int]]
  ): Task[Either[Array[Byte], GenericRecord]] =
    schema.getType match {
      case RECORD | UNION  => convertRecord(jsonData, schema, schemaId)
      // The JSON must be a string holding base64, and decode errors surface as a failed Task.
      case Type.BYTES      => schemaId.flatMap(id => ZIO.attempt(Left(b64ToBytes(jsonData, id))))
      case Type.ARRAY      =>
        ZIO.fail(
          AvroConversionException("JSON arrays at root are not supported")
        )
      case _               => schemaId.flatMap(id => ZIO.attempt(Left(genericJsonToBytes(jsonData, schema, id))))
    }

  private def genericJsonToAvro[A >: Null](json: String, schema: Schema): A = {
    val decoder = DecoderFactory.get.jsonDecoder(schema, json)
    val reader  = new GenericDatumReader[A](schema)
    // A null reuse object makes the reader build a fresh datum on every call.
    val reuse   = null
    reader.read(reuse, decoder)
  }

  private def genericJsonToBytes[A >: Null](json: String, schema: Schema, schemaId: Option[Int]): Array[Byte] = {
    val avro = genericJsonToAvro[A](json, schema)
    val w    = new GenericDatumWriter[A](schema)
    val baos = new ByteArrayOutputStream
    // magic byte followed by the 4-byte schema id
    schemaId.foreach { id =>
      baos.write(0)
      // ByteBuffer writes big-endian, so id 5 gives the header 0,0,0,0,5.
      baos.write(ByteBuffer.allocate(4).putInt(id).array())
    }
    val e    = EncoderFactory.get.binaryEncoder(baos, null)
    w.write(avro, e)
    // The binary encoder buffers its output, so without this flush the stream could be incomplete.
    e.flush()
    baos.toByteArray
  }

  private def b64ToBytes(json: String, schemaId: Option[Int]): Array[Byte] = {
    val b64     = om.readTree(json).asText()
    val decoded = Base64.getDecoder.decode(b64)
    val baos    = new ByteArrayOutputStream
    // magic byte followed by the 4-byte schema id
    schemaId.foreach { id =>
      baos.write(0)
      baos.write(ByteBuffer.allocate(4).putInt(id).array())
    }
    // The decoded bytes are appended raw, with no Avro length prefix.
    baos.write(decoded)
    baos.toByteArray
  }
}
