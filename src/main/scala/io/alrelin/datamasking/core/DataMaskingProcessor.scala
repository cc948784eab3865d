package io.alrelin.datamasking.core

object DataMaskingProcessor {

  /** Mask the structured data
    *
    * @param rules all the rules that have to be applied
    * @param data the data that has to be processed
    * @tparam T the type of the data
    * @return the processed data with the masked fields
    */
  def mask[T](
      rules: RulesWithPolicyName,
      data: T
  )(implicit maskableData: StructuredData[T]): DataWithMasks[T] =
    // Uses whichever StructuredData instance is in implicit scope; Json resolves to
    // StructuredDataJson.
    maskableData.mask(data, rules)
}
