/*
 * Lets a user-facing filter choice be turned into a FilterDSL tree and tested against consumed
 * messages. Each case builds its tree once in `filter` and says how it is negated in `notFilter`.
 * `Not` swaps the two, so negating a field-based filter uses that case's own rule. `matches`
 * compiles the tree to a `Filter`, deserializes the record's key and value and runs the test.
 * Compile failures surface as FilterException inside the effect.
 */
package io.alrelin.consumer.kafka

import io.alrelin.consumer.kafka.AlrelinConsumer.{Error, FilterException}
import io.alrelin.consumer.kafka.Domain.{Deserializer, Message}
import io.alrelin.consumer.kafka.FilterDSL.Filter
import zio.{IO, ZIO}

sealed trait ConsumeFilter {
  protected def filter: FilterDSL
  /**
   * Default negation wraps the whole tree. NoFilter, AboveSize, And and Or keep it, so `Not(Or(a,
   * b))` becomes `Not(Or(...))`.
   */
  protected def notFilter: FilterDSL = FilterDSL.Not(filter)

  /**
   * Lazy, so it is built only on first use and an invalid tree raises no error at construction.
   * Being a val, every call to `matches` reuses the same effect value.
   */
  final lazy val compiledFilter: IO[FilterException, Filter] = ZIO.fromEither(Filter.fromDSL(filter))
  final def matches(
      record: Message,
      keyDeserializer: Domain.Deserializer,
      valueDeserializer: Deserializer
  ): IO[Error, FilterResult] = {
      // Both deserializers are given the whole record, and their results go to `test` together
      // with the raw message.
      compiledFilter.flatMap(_.test(record, keyDeserializer.deserialize(record), valueDeserializer.deserialize(record)))
  }
}

object ConsumeFilter {
  /**
   * Wraps `MatchAll`. Its negation is the default `Not(MatchAll)`.
   */
  case object NoFilter extends ConsumeFilter {
    override protected val filter: FilterDSL = FilterDSL.MatchAll
  }

  /**
   * The field cases Contains, DoesNotContain, Equals and Regex differ only in the DSL node each
   * given pattern is wrapped in. `None` and `Some("")` both leave that field out.
   */
  final case class Contains(
      keyPattern: Option[String] = None,
      valuePattern: Option[String] = None,
      headerKeyPattern: Option[String] = None,
      headerValuePattern: Option[String] = None
  ) extends ConsumeFilter {
    /**
     * `filterNot(_.isEmpty)` drops empty patterns before wrapping, e.g. `Contains(keyPattern =
     * Some(""))` yields no key filter.
     */
    private val keyFilter         = keyPattern.filterNot(_.isEmpty).map(FilterDSL.Key(_)).map(FilterDSL.Contains(_))
    private val valueFilter       = valuePattern.filterNot(_.isEmpty).map(FilterDSL.Value(_)).map(FilterDSL.Contains(_))
    private val headerKeyFilter   = headerKeyPattern.filterNot(_.isEmpty).map(FilterDSL.HeaderKey(_)).map(FilterDSL.Contains(_))
    private val headerValueFilter = headerValuePattern.filterNot(_.isEmpty).map(FilterDSL.HeaderValue(_)).map(FilterDSL.Contains(_))

    /**
     * Holds only the patterns that are present. With none of them given, this is `And(Nil)`.
     */
    override protected val filter: FilterDSL.And =
      FilterDSL.And(List(keyFilter, valueFilter, headerKeyFilter, headerValueFilter).flatten)

    /**
     * Negates each present part on its own rather than the conjunction. `Contains(Some("a"),
     * Some("b"))` negates to `And(Not(Contains(Key a)), Not(Contains(Value b)))`, not
     * `Not(And(...))`.
     */
    override protected def notFilter: FilterDSL = {
      FilterDSL.And(filter.filters.map(FilterDSL.Not(_)))
    }
  }

  final case class DoesNotContain(
      keyPattern: Option[String] = None,
      valuePattern: Option[String] = None,
      headerKeyPattern: Option[String] = None,
      headerValuePattern: Option[String] = None
  ) extends ConsumeFilter {

    /**
     * Each part is already wrapped in `Not`, so this case is the per-field form that
     * `Not(Contains(...))` also produces.
     */
    private val keyFilter: Option[FilterDSL]         = keyPattern.filterNot(_.isEmpty).map(FilterDSL.Key(_)).map(FilterDSL.Contains(_)).map(FilterDSL.Not(_))
    private val valueFilter: Option[FilterDSL]       = valuePattern.filterNot(_.isEmpty).map(FilterDSL.Value(_)).map(FilterDSL.Contains(_)).map(FilterDSL.Not(_))
    private val headerKeyFilter: Option[FilterDSL]   = headerKeyPattern.filterNot(_.isEmpty).map(FilterDSL.HeaderKey(_)).map(FilterDSL.Contains(_)).map(FilterDSL.Not(_))
    private val headerValueFilter: Option[FilterDSL] = headerValuePattern.filterNot(_.isEmpty).map(FilterDSL.HeaderValue(_)).map(FilterDSL.Contains(_)).map(FilterDSL.Not(_))

    override protected val filter: FilterDSL.And =
      FilterDSL.And(List(keyFilter, valueFilter, headerKeyFilter, headerValueFilter).flatten)

    /**
     * Wraps the existing `Not` parts again, giving for example `Not(Not(Contains(Key a)))` rather
     * than unwrapping them.
     */
    override protected def notFilter: FilterDSL = {
      FilterDSL.And(filter.filters.map(FilterDSL.Not(_)))
    }
  }

  final case class Equals(
      keyPattern: Option[String] = None,
      valuePattern: Option[String] = None,
      headerKeyPattern: Option[String] = None,
      headerValuePattern: Option[String] = None
  ) extends ConsumeFilter {
    /**
     * Same shape as Contains, but with `FilterDSL.Equals` as the node.
     */
    private val keyFilter: Option[FilterDSL]         = keyPattern.filterNot(_.isEmpty).map(FilterDSL.Key(_)).map(FilterDSL.Equals(_))
    private val valueFilter: Option[FilterDSL]       = valuePattern.filterNot(_.isEmpty).map(FilterDSL.Value(_)).map(FilterDSL.Equals(_))
    private val headerKeyFilter: Option[FilterDSL]   = headerKeyPattern.filterNot(_.isEmpty).map(FilterDSL.HeaderKey(_)).map(FilterDSL.Equals(_))
    private val headerValueFilter: Option[FilterDSL] = headerValuePattern.filterNot(_.isEmpty).map(FilterDSL.HeaderValue(_)).map(FilterDSL.Equals(_))

    override protected val filter: FilterDSL.And =
      FilterDSL.And(List(keyFilter, valueFilter, headerKeyFilter, headerValueFilter).flatten)

    override protected def notFilter: FilterDSL = {
      FilterDSL.And(filter.filters.map(FilterDSL.Not(_)))
    }
  }

  final case class Regex(
      keyPattern: Option[String] = None,
      valuePattern: Option[String] = None,
      headerKeyPattern: Option[String] = None,
      headerValuePattern: Option[String] = None
  ) extends ConsumeFilter {
    /**
     * Each pattern string is handed to `FilterDSL.Regex` as is. Compiling it happens in
     * `Filter.fromDSL` when `compiledFilter` runs.
     */
    private val keyFilter: Option[FilterDSL]         = keyPattern.filterNot(_.isEmpty).map(FilterDSL.Key(_)).map(FilterDSL.Regex(_))
    private val valueFilter: Option[FilterDSL]       = valuePattern.filterNot(_.isEmpty).map(FilterDSL.Value(_)).map(FilterDSL.Regex(_))
    private val headerKeyFilter: Option[FilterDSL]   = headerKeyPattern.filterNot(_.isEmpty).map(FilterDSL.HeaderKey(_)).map(FilterDSL.Regex(_))
    private val headerValueFilter: Option[FilterDSL] = headerValuePattern.filterNot(_.isEmpty).map(FilterDSL.HeaderValue(_)).map(FilterDSL.Regex(_))

    override protected val filter: FilterDSL.And =
      FilterDSL.And(List(keyFilter, valueFilter, headerKeyFilter, headerValueFilter).flatten)

    override protected def notFilter: FilterDSL = {
      FilterDSL.And(filter.filters.map(FilterDSL.Not(_)))
    }
  }

  final case class JsonPath(
      keyPath: Option[String] = None,
      keyExpected: Option[String] = None,
      valuePath: Option[String] = None,
      valueExpected: Option[String] = None
  ) extends ConsumeFilter {
    // a side only takes part when both its path and its expected value are given
    private val keyFilter   = keyPath.filterNot(_.isEmpty).zip(keyExpected.filterNot(_.isEmpty)).map { case (path, key) =>
      // The expected string goes inside `FilterDSL.Key` and is checked against whatever the path
      // selects.
      FilterDSL.JsonPath(path, FilterDSL.Key(key))
    }
    private val valueFilter = valuePath.filterNot(_.isEmpty).zip(valueExpected.filterNot(_.isEmpty)).map { case (path, value) =>
      FilterDSL.JsonPath(path, FilterDSL.Value(value))
    }

    override protected val filter: FilterDSL.And = FilterDSL.And(List(keyFilter, valueFilter).flatten)

    override protected def notFilter: FilterDSL = {
      FilterDSL.And(filter.filters.map(FilterDSL.Not(_)))
    }
  }

  final case class SchemaId(
      keySchemaId: Option[Int] = None,
      valueSchemaId: Option[Int] = None
  ) extends ConsumeFilter {
    /**
     * No emptiness check here, so any Int, 0 or negative included, adds a condition.
     */
    private val keyFilter   = keySchemaId.map(id => FilterDSL.SchemaId(FilterDSL.KeySchemaId(id)))
    private val valueFilter = valueSchemaId.map(id => FilterDSL.SchemaId(FilterDSL.ValueSchemaId(id)))

    override protected val filter: FilterDSL.And = FilterDSL.And(List(keyFilter, valueFilter).flatten)

    override protected def notFilter: FilterDSL = {
      FilterDSL.And(filter.filters.map(FilterDSL.Not(_)))
    }
  }

  /**
   * Takes a single DSL node with the default negation `Not(AboveSize(maxSize))`.
   */
  final case class AboveSize(maxSize: Int) extends ConsumeFilter {
    override protected val filter: FilterDSL = FilterDSL.AboveSize(maxSize)
  }

  /**
   * Combinators nest the children's raw `filter` trees, so the whole tree is compiled once, by the
   * outermost filter.
   */
  sealed trait Combinator extends ConsumeFilter

  final case class And(filters: Seq[ConsumeFilter]) extends ConsumeFilter.Combinator {
    /**
     * Children keep their own trees. Each child's `notFilter` is used only when that child sits
     * directly under `Not`.
     */
    override protected val filter: FilterDSL = FilterDSL.And(filters.map(_.filter).toList)
  }

  final case class Or(filters: Seq[ConsumeFilter]) extends ConsumeFilter.Combinator {
    override protected val filter: FilterDSL = FilterDSL.Or(filters.map(_.filter).toList)
  }

  /**
   * Swapping `filter` and `notFilter` makes double negation cancel: `Not(Not(x))` yields
   * `x.filter`.
   */
  final case class Not(sub: ConsumeFilter) extends ConsumeFilter.Combinator {
    override protected val filter: FilterDSL    = sub.notFilter
    override protected def notFilter: FilterDSL = sub.filter
  }
}
