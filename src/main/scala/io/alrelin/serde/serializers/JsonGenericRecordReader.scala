/*
 * Turns a Jackson JSON tree into an Avro generic record by walking the JSON and the Avro schema
 * side by side. Each field value goes through the private read, which dispatches on the schema
 * type and recurses into records, arrays, maps and unions. Strings are turned into decimals,
 * dates, times and timestamps through the AvroHelper conversions, and base64 strings become bytes.
 * Union branches are tried in a testing mode, where a type mismatch returns the Incompatible
 * marker instead of throwing, so the next branch can be tried. A path of field names is carried
 * down the recursion and passed to the error helpers.
 */
package io.alrelin.serde.serializers
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import io.alrelin.serde.AvroHelper
import org.apache.avro.AvroRuntimeException
import org.apache.avro.AvroTypeException
import org.apache.avro.Schema
import org.apache.avro.LogicalTypes.Date
import org.apache.avro.LogicalTypes.Decimal
import org.apache.avro.LogicalTypes.TimeMicros
import org.apache.avro.LogicalTypes.TimeMillis
import org.apache.avro.LogicalTypes.TimestampMicros
import org.apache.avro.LogicalTypes.TimestampMillis
import org.apache.avro.Schema.Type._
import org.apache.avro.generic.GenericData
import org.apache.avro.generic.GenericData.EnumSymbol
import org.apache.avro.generic.GenericData.Record
import org.apache.avro.generic.GenericFixed
import org.apache.avro.generic.GenericRecordBuilder

import java.nio.ByteBuffer
import java.time.format.DateTimeFormatter
import java.time.Instant
import java.time.ZoneId
import java.util.Base64
import java.util.Locale
import java.util
import scala.util.control.NonFatal
import scala.jdk.CollectionConverters._

/** Converts a Jackson JSON tree into an Avro generic record, with support for Avro unions.
  */
object JsonGenericRecordReader {

  /**
   * The zone is the JVM default, so the same text such as "2020-01-01 10:00:00" gives different
   * epoch values on hosts with different time zones.
   */
  private val humanDateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withLocale(Locale.ENGLISH).withZone(ZoneId.systemDefault())

  /**
   * Returned by failAvroType in union-testing mode so readUnion can tell a mismatch apart from a
   * legitimate null result.
   */
  case object Incompatible // signal used to say that an object is incompatible with a schema

  private val INCOMPATIBLE = Incompatible

  /**
   * Only a JSON object is accepted at the root. AvroRuntimeException from anywhere in the
   * conversion is rewrapped, and other exceptions propagate unchanged.
   */
  def read(json: JsonNode, schema: Schema): Record =
    if (json.isObject)
      try readRecord(json.asInstanceOf[ObjectNode], schema, List.empty)
      catch {
        case ex: AvroRuntimeException =>
          throw AvroConversionExceptionWrapped("Failed to convert JSON to Avro : " + ex, ex)
      }
    else throw AvroConversionException("JSON arrays at root are not supported")

  /**
   * JSON keys with no matching schema field are silently skipped. Schema fields absent from the
   * JSON are left to GenericRecordBuilder.build, which fills in defaults and throws
   * AvroRuntimeException for a field that has no default.
   */
  private def readRecord(json: ObjectNode, schema: Schema, path: List[String]): Record = {
    val record = new GenericRecordBuilder(schema)
    for {
      entry <- json.fields.asScala
      avroField = schema.getField(entry.getKey)
      if avroField != null
    } record.set(avroField, read(avroField, avroField.schema, Option(entry.getValue), path, isTestingUnion = false).orNull)
    record.build
  }

  private def read(
      field: Schema.Field,
      schema: Schema,
      jsonValue: Option[JsonNode],
      path: List[String],
      isTestingUnion: Boolean
  ): Option[Any] = {
    // The field name is appended here, so every nested error reports the path down to this field.
    val childPath = path :+ field.name()

    // In union-testing mode this yields the Incompatible marker. Otherwise failAvroType throws, so
    // the orNull is never reached with a value in that mode.
    def wrongTypeError(e: Option[Throwable] = None) =
      failAvroType(
        isTestingUnion,
        childPath,
        schema,
        schema.getType,
        e.map {
          case ex: Exception => ex
          case ex            => new Exception(ex)
        }
      ).orNull

    val res: Any = schema.getType match {
      case UNION =>
        readUnion(field, schema, jsonValue, childPath)
      case RECORD =>
        jsonValue match {
          case Some(value) if value.isObject => readRecord(value.asInstanceOf[ObjectNode], schema, childPath)
          case _                             => wrongTypeError()
        }
      case ARRAY =>
        jsonValue match {
          case Some(value) if value.isArray => readArray(field, schema, value.asInstanceOf[ArrayNode], childPath)
          case _                            => wrongTypeError()
        }
      case MAP =>
        jsonValue match {
          case Some(value) if value.isObject => readMap(field, schema, value.asInstanceOf[ObjectNode], childPath)
          case _                             => wrongTypeError()
        }
      case ENUM =>
        jsonValue match {
          case Some(value) if value.isTextual => stringToEnumSymbol(schema, value.textValue, childPath)
          case _                              => wrongTypeError()
        }
      case STRING =>
        jsonValue match {
          case Some(value) if value.isTextual => value.textValue
          case _                              => wrongTypeError()
        }
      case BYTES =>
        schema.getLogicalType match {
          // A textual number is parsed exactly and then rescaled with HALF_EVEN. For example,
          // "1.005" at scale 2 becomes 1.00, and "1.015" becomes 1.02.
          case logicalType @ (_: Decimal) =>
            jsonValue match {
              case Some(value) if value.isTextual =>
                try {
                  val dec = BigDecimal(value.textValue()).setScale(logicalType.getScale, BigDecimal.RoundingMode.HALF_EVEN)
                  AvroHelper.decimalConversion.toBytes(dec.bigDecimal, schema, logicalType)
                } catch {
                  case NonFatal(e) =>
                    wrongTypeError(Some(e))
                }
              case Some(value) if value.isNumber =>
                try {
                  // A JSON number is read as a double first, so digits beyond double precision are
                  // lost before rescaling.
                  val dec = BigDecimal(value.doubleValue()).setScale(logicalType.getScale, BigDecimal.RoundingMode.HALF_EVEN)
                  AvroHelper.decimalConversion.toBytes(dec.bigDecimal, schema, logicalType)
                } catch {
                  case e: Exception =>
                    wrongTypeError(Some(e))
                }
              case _ =>
                wrongTypeError()
            }
          case _ =>
            jsonValue match {
              case Some(value) if value.isTextual =>
                try
                  bytesForStringBase64(value.textValue)
                catch {
                  // Any decoding failure, such as an IllegalArgumentException for invalid base64,
                  // is replaced by a hint about the expected encoding.
                  case e: Throwable =>
                    wrongTypeError(Some(new Exception("Please encode bytes with a base64 encoding in your string")))
                }
              case _ =>
                wrongTypeError()
            }

        }
      case INT =>
        (schema.getLogicalType, jsonValue) match {
          // Integral JSON numbers are accepted whatever the logical type, so a date can also be
          // given directly as a day count. A float like 42.0 converts to 42, while 42.5 falls
          // through to the remaining cases.
          case (_, Some(json)) if json.canConvertToInt && json.canConvertToExactIntegral => json.intValue()
          // Text is only parsed for the date and time-millis logical types, for example
          // "2021-03-04" or "10:15:30". Any other textual INT is a type error.
          case (_: Date, Some(json)) if json.isTextual =>
            try {
              convertToDate(json.textValue())
            } catch {
              case e: Exception => wrongTypeError(Some(e))
            }
          case (_: TimeMillis, Some(json)) if json.isTextual =>
            try {
              convertToTimeMillis(json.textValue())
            } catch {
              case e: Exception => wrongTypeError(Some(e))
            }
          case _ => wrongTypeError()
        }
      case LONG =>
        (schema.getLogicalType, jsonValue) match {
          // An integral number is stored as-is, so timestamps can be sent as raw epoch values.
          case (_, Some(json)) if json.canConvertToLong && json.canConvertToExactIntegral => json.longValue()
          case (_: TimestampMillis, Some(json)) if json.isTextual =>
            try {
              convertToTimestampMillis(json.textValue())
            } catch {
              case e: Exception => wrongTypeError(Some(e))
            }
          case (_: TimestampMicros, Some(json)) if json.isTextual =>
            try {
              convertToTimestampMicros(json.textValue())
            } catch {
              case e: Exception => wrongTypeError(Some(e))
            }
          case (_: TimeMicros, Some(json)) if json.isTextual =>
            try {
              convertToTimeMicros(json.textValue())
            } catch {
              case e: Exception => wrongTypeError(Some(e))
            }
          case _ => wrongTypeError()
        }
      case FLOAT =>
        jsonValue match {
          case Some(value) if value.isNumber => value.floatValue
          case _                             => wrongTypeError()
        }
      case DOUBLE =>
        jsonValue match {
          case Some(value) if value.isNumber => value.doubleValue
          case _                             => wrongTypeError()
        }
      case BOOLEAN =>
        jsonValue match {
          case Some(value) if value.isBoolean => value.booleanValue
          case _                              => wrongTypeError()
        }
      // Both an explicit JSON null and a missing value satisfy the null type.
      case NULL =>
        jsonValue match {
          case Some(value) if value.isNull => null
          case None                        => null
          case _ =>
            wrongTypeError()
        }
      case FIXED =>
        jsonValue match {
          // Each element is truncated to a byte by toByte, so 255 becomes -1 and 256 becomes 0.
          case Some(value) if value.isArray => readFixed(schema, value.asInstanceOf[ArrayNode])
          case _                            => wrongTypeError()
        }
      case null => throw new AvroTypeException("Unsupported type: " + field.schema().getType)
    }
    // A null result becomes None; callers turn it back into null with orNull.
    Option(res)
  }

  /**
   * ISO instants such as "2020-01-01T00:00:00Z" are tried first. On failure, the text is reparsed
   * with the "yyyy-MM-dd HH:mm:ss" pattern in the system zone, and if that also fails its
   * exception reaches the caller.
   */
  private def convertToTimestampMillis(text: String): Long =
    try
      AvroHelper.timestampConversion.toLong(Instant.parse(text), null, null)
    catch {
      case e: Throwable =>
        AvroHelper.timestampConversion.toLong(
          java.time.ZonedDateTime.parse(text, humanDateTimeFormatter).toInstant,
          null,
          null
        )
    }

  private def convertToTimestampMicros(text: String): Long =
    try
      AvroHelper.timestampMicrosConversion.toLong(Instant.parse(text), null, null)
    catch {
      case e: Throwable =>
        AvroHelper.timestampMicrosConversion.toLong(
          java.time.ZonedDateTime.parse(text, humanDateTimeFormatter).toInstant,
          null,
          null
        )
    }

  private def convertToTimeMicros(text: String): Long =
    AvroHelper.timeMicrosConversion.toLong(java.time.LocalTime.parse(text), null, null)

  private def convertToTimeMillis(text: String): Int =
    AvroHelper.timeConversion.toInt(java.time.LocalTime.parse(text), null, null)

  private def convertToDate(text: String): Int =
    AvroHelper.dateConversion.toInt(java.time.LocalDate.parse(text), null, null)

  /**
   * Elements are read in order, outside union-testing mode, so any bad element throws. Null
   * results are stored as null entries.
   */
  private def readArray(field: Schema.Field, schema: Schema, items: ArrayNode, path: List[String]): java.lang.Iterable[Any] = {
    val buff = new util.ArrayList[Any]
    val iterator = items.iterator()
    while (iterator.hasNext) {
      val item = iterator.next()
      buff.add(read(field, schema.getElementType, Option(item), path, isTestingUnion = false).orNull)
    }
    buff
  }

  private def readFixed(schema: Schema, items: ArrayNode): GenericFixed =
    new GenericData.Fixed(schema, items.asScala.toArray.map(item => item.intValue().toByte))

  /**
   * Keys are kept as given, and each value is converted against the map's value schema before the
   * result is exposed as a Java map.
   */
  private def readMap(field: Schema.Field, schema: Schema, obj: ObjectNode, path: List[String]) =
    obj.fields.asScala.map { entry =>
      (entry.getKey, read(field, schema.getValueType, Option(entry.getValue), path, isTestingUnion = false).orNull)
    }.toMap.asJava

  private def readUnion(
      field: Schema.Field,
      schema: Schema,
      value: Option[JsonNode],
      path: List[String]
  ): Any = {
    val types = schema.getTypes.asScala.toList

    // an object with a single key naming one of the union's types selects that type explicitly
    val ifExplicitTypeIsUsed = value
      .collect { case jsObject: ObjectNode => jsObject }
      .flatMap(jsObject =>
        jsObject.fields().asScala.toList match {
          // For example, {"int": 5} or {"com.acme.User": {...}} picks that branch. Record branches
          // must be named by their namespaced full name.
          case mapEntry :: Nil =>
            val fieldType = mapEntry.getKey
            val json = mapEntry.getValue
            types.find(_.getFullName == fieldType).flatMap { schema =>
              // A failure on the explicit branch is swallowed, and the whole object is then tried
              // against each branch below.
              try read(field, schema, Some(json), path, isTestingUnion = false)
              catch {
                case _: Throwable => None
              }
            }
          case _ => None
        }
      )
    // The branches are tried lazily in declaration order, and the first compatible one wins. With
    // ["null","string"], a JSON null matches the first branch, while "abc" is rejected by null and
    // then taken by string.
    val found = ifExplicitTypeIsUsed
      .orElse(
        LazyList
          .from(types)
          .flatMap { schema =>
            try {
              val obj = read(field, schema, value, path, isTestingUnion = true)
              if (obj.contains(INCOMPATIBLE)) None
              else
                // The Option from read is wrapped rather than flattened, so a branch that
                // legitimately yields null (None) still counts as a match.
                Some(obj)
            } catch {
              // Nested reads inside a record branch run outside testing mode and throw. Those
              // AvroRuntimeExceptions are treated as a mismatch for this branch, while other
              // exceptions propagate.
              case _: AvroRuntimeException => None // Incompatible
            }
          }
          .headOption
          .map(_.orNull)
      )
    // This is reached only when neither the explicit form nor any branch produced a result.
    found.getOrElse(
      throw AvroTypeExceptions.unionException(field.name, types.map(_.getType.getName).mkString(", "), path)
    )
  }

  private def stringToEnumSymbol(schema: Schema, value: String, path: List[String]): GenericData.EnumSymbol = {
    val symbols = schema.getEnumSymbols
    // Matching is exact and case-sensitive.
    if (symbols.contains(value)) new EnumSymbol(schema, value)
    else throw AvroTypeExceptions.enumException(path, symbols.asScala.mkString(", "))
  }

  private def bytesForStringBase64(string: String) =
    // Uses the standard (not URL-safe) base64 alphabet.
    ByteBuffer.wrap(Base64.getDecoder.decode(string))

  /**
   * In testing mode this returns the marker; otherwise it always throws.
   */
  private def failAvroType(
      isTestingUnion: Boolean,
      path: List[String],
      schema: Schema,
      schemaType: Schema.Type,
      e: Option[Exception]
  ): Option[Incompatible.type] = if (isTestingUnion) Option(INCOMPATIBLE)
  else {
    val expectedType = schemaType.getName
    val logicalTypeDetails = schema.getLogicalType match {
      case lt: Decimal        => Some(s"decimal (${lt.getPrecision}, ${lt.getScale})")
      case _: Date            => Some("date")
      case _: TimeMicros      => Some("time-micros")
      case _: TimeMillis      => Some("time-millis")
      case _: TimestampMicros => Some("timestamp-micros")
      case _: TimestampMillis => Some("timestamp-millis")
      case _                  => None
    }
    val detailedExpectedType = schemaType match {
      case BYTES => Some("a string in JSON")
      case _     => None
    }

    // For a decimal(10, 2) bytes field, the expected type reads "bytes (decimal (10, 2)) (a string
    // in JSON)".
    throw AvroTypeExceptions.typeException(
      path,
      Some(expectedType + logicalTypeDetails.map(a => s" ($a)").getOrElse("") + detailedExpectedType.map(a => s" ($a)").getOrElse("")),
      e
    )
  }

}
private[serializers] object PathsPrinter {
  /**
   * Joins the field names with dots, so List("a", "b") prints as "a.b" and an empty path as an
   * empty string.
   */
  def print(path: List[String]) = path.mkString(".")
}
