package io.alrelin.serde.deserializers

import org.apache.avro.generic.GenericData

import java.time.temporal.Temporal
import java.util.{IdentityHashMap, UUID}

/**
 * Renders Avro data as JSON. GenericData already quotes strings and writes decimals as numbers;
 * the values of the date, time and timestamp conversions, and UUIDs, are written as JSON strings.
 */
final class AlrelinGenericData extends GenericData {
  override protected def toString(datum: Any, buffer: java.lang.StringBuilder, seenObjects: IdentityHashMap[Any, Any]): Unit =
    datum match {
      case _: Temporal | _: UUID => super.toString(datum.toString, buffer, seenObjects)
      case _                     => super.toString(datum, buffer, seenObjects)
    }
}
