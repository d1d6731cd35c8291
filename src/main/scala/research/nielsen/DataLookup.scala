/*
 * Holds the constants needed to load the consolidated publisher file with Spark: where the file
 * lives and the fixed 27-column schema for its rows. Both values are immutable and read directly
 * by callers.
 */
package research.nielsen

import org.apache.spark.sql.types._

object DataLookup {
  /**
   * The path has no scheme or bucket prefix, so callers must add one. Its .gz ending lets Spark
   * decompress the file by extension, but gzip cannot be split, so one task reads it.
   */
  val consolidatedPublisherPrefix: String = "adhaven-input-prd/rhino/publisher/consolidated_publisher.gz"

  // Fixed schema of the consolidated publisher file
  val consolidatedPublisherSchema: StructType =
    // Every field uses the default nullable = true. The date columns are kept as strings. When
    // applied to delimited text, columns are matched by position, so reordering fields would
    // misassign values.
    StructType(
      List (
        StructField("placement_id", StringType),
        StructField("placement_name", StringType),
        StructField("placement_partner_site_id", IntegerType),
        StructField("placement_live", IntegerType),
        StructField("placement_description", StringType),
        StructField("placement_created_dt", StringType),
        StructField("placement_modified_dt", StringType),
        StructField("placement_total_units_delivered", IntegerType),
        StructField("placement_total_money_made", DoubleType),
        StructField("placement_internal", IntegerType),
        StructField("partner_site_id", IntegerType),
        StructField("partner_site_name", StringType),
        StructField("partner_site_url", StringType),
        StructField("partner_site_type_id", IntegerType),
        StructField("partner_id", IntegerType),
        StructField("partner_external_partner_id", StringType),
        StructField("partner_name", StringType),
        StructField("partner_type_id", StringType),
        StructField("partner_payment_terms", StringType),
        StructField("partner_company_guid", StringType),
        StructField("partner_created_dt", StringType),
        StructField("partner_modified_dt", StringType),
        StructField("partner_optimize_remnant_ad_sources", IntegerType),
        StructField("partner_status", IntegerType),
        StructField("partner_parent_id", IntegerType),
        StructField("partner_group_id", IntegerType),
        StructField("partner_adhaven_revshare", DoubleType)
      )
    )
}
