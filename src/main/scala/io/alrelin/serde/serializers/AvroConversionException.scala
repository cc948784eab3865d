/*
 * Defines two runtime exceptions for conversion failures, one of them carrying a cause, and
 * builders of AvroTypeException messages that put the field path, as PathsPrinter prints it, in
 * quotes.
 */
package io.alrelin.serde.serializers

import org.apache.avro.AvroTypeException

final case class AvroConversionException(message: String) extends RuntimeException(message)

final case class AvroConversionExceptionWrapped(message: String, cause: Throwable) extends RuntimeException(message, cause)

/**
 * Each error names the field path where the JSON did not fit the schema.
 */
object AvroTypeExceptions {
  /**
   * The expected type is appended only when one is given, and an absent cause becomes a null
   * cause.
   */
  def typeException(path: List[String], expected: Option[String], cause: Option[Exception]): AvroTypeException =
    new AvroTypeException(
      s"Invalid value for field '${PathsPrinter.print(path)}'" + expected.fold("")(t => s": expected $t"),
      cause.orNull
    )

  def unionException(field: String, types: String, path: List[String]): AvroTypeException =
    new AvroTypeException(s"Value of field '${PathsPrinter.print(path)}' ($field) matches none of the union types: $types")

  def enumException(path: List[String], symbols: String): AvroTypeException =
    new AvroTypeException(s"Invalid symbol for enum field '${PathsPrinter.print(path)}': expected one of $symbols")
}
