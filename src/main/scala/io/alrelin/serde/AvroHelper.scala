/*
 * Holds shared Avro logical-type conversions for decimals, dates, times and timestamps, plus one
 * that maps uuid-tagged string schemas to plain Scala strings.
 */
package io.alrelin.serde

import org.apache.avro.Conversions.DecimalConversion
import org.apache.avro.{Conversion, LogicalType, LogicalTypes, Schema}
import org.apache.avro.data.TimeConversions._

object AvroHelper {
  /**
   * Each lazy val is built on first access and then reused by every caller.
   */
  lazy val decimalConversion  = new DecimalConversion
  lazy val dateConversion = new DateConversion
  lazy val timeConversion = new TimeMillisConversion
  lazy val timestampConversion = new TimestampMillisConversion
  lazy val timestampMicrosConversion = new TimestampMicrosConversion
  lazy val timeMicrosConversion = new TimeMicrosConversion

  /**
   * Both directions pass the text through as is, so uuid values are never parsed or checked.
   */
  lazy val uuidToStringConversion: Conversion[String] = new Conversion[String] {
    override def getConvertedType: Class[String] = classOf[String]

    override def getRecommendedSchema: Schema =
      // The recommended schema is a STRING with the uuid logical type attached.
      LogicalTypes.uuid.addToSchema(Schema.create(Schema.Type.STRING))

    override def getLogicalTypeName: String = "uuid"

    override def fromCharSequence(
        value: CharSequence,
        schema: Schema,
        logicalType: LogicalType
    ): String =
      value.toString

    override def toCharSequence(
        value: String,
        schema: Schema,
        logicalType: LogicalType
    ): CharSequence =
      value
  }

}
