// Stands in for Confluent's Schema Registry client: the GenericData shared by the Avro serdes.
package io.confluent.kafka.schemaregistry.avro

import org.apache.avro.Conversions
import org.apache.avro.data.TimeConversions
import org.apache.avro.generic.GenericData

object AvroSchemaUtils {
  private val genericData: GenericData = {
    val data = new GenericData()
    data.addLogicalTypeConversion(new Conversions.DecimalConversion())
    data.addLogicalTypeConversion(new Conversions.UUIDConversion())
    data.addLogicalTypeConversion(new TimeConversions.DateConversion())
    data.addLogicalTypeConversion(new TimeConversions.TimeMillisConversion())
    data.addLogicalTypeConversion(new TimeConversions.TimeMicrosConversion())
    data.addLogicalTypeConversion(new TimeConversions.TimestampMillisConversion())
    data.addLogicalTypeConversion(new TimeConversions.TimestampMicrosConversion())
    data.addLogicalTypeConversion(new TimeConversions.LocalTimestampMillisConversion())
    data.addLogicalTypeConversion(new TimeConversions.LocalTimestampMicrosConversion())
    data
  }

  /** One instance with the logical type conversions, read with when logical type converters are on. */
  def getGenericData: GenericData = genericData
}
