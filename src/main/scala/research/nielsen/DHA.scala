package research.nielsen

import org.apache.spark.sql.types._

case class DHA(device_id: String, household_id: Int)

object DHA extends Serializable {
    val dhaCsvPrefix = "example-input-prd/research/data/devhh/state_as_csv"
    val dhaCsv2Prefix = "example-mrscripts-qa/tables-research/devhh2/state_as_csv"

    val schemaSimple = StructType(
      List(
        StructField("device_id", StringType, false),
        StructField("household_id", IntegerType, false)
      )
    )
    /**
     * Accepts only the 8-4-4-4-12 hex form, in either case.
     */
    def validateIfa(deviceId: String): Boolean = deviceId.matches(
      "^[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}$"
    )

    /**
     * Curried so the thresholds can be fixed once and the result mapped over raw lines. Lines that
     * are too short throw rather than return None.
     */
    def fromCsv(
        maxAssignmentChanges: Int,
        maxAssignmentsChangeRatio: Double,
        ifa: Boolean = false
    )(line: String): Option[DHA] = {
        // The -1 limit keeps trailing empty fields, so an empty household_id_list still gives
        // index 12 as "" instead of a shorter array.
        val fields = line.split("\\|", -1)
        // root
        //  |-- device_id: string (nullable = true)
        //  |-- household_id: string (nullable = true)
        //  |-- time: long (nullable = true)
        //  |-- updates: long (nullable = true)
        //  |-- assignment_changes: long (nullable = true)
        //  |-- devices: long (nullable = true)
        //  |-- low_event_count_devices: long (nullable = true)
        //  |-- low_event_count_updates: long (nullable = true)
        //  |-- low_event_count_assignment_changes: long (nullable = true)
        //  |-- low_event_count_adds_with_no_drops: long (nullable = true)
        //  |-- low_event_count_adds_with_no_drops_devices: long (nullable = true)
        //  |-- low_event_count_devices_removed: long (nullable = true)
        //  |-- household_id_list: string (nullable = true)
        //  |-- long_time_device_count: long (nullable = true)
        val householdIdList = fields(12)
        val device_id = fields(0)
        if ((ifa && !validateIfa(device_id)) || householdIdList.isEmpty()) {
            None
        } else {
            // Only the first id in the comma list is used. A non-numeric or out-of-Int value
            // throws instead of returning None.
            val household_id = householdIdList.split(",")(0).toInt
            // These counts must fit in Int, or toInt throws.
            val updates = fields(3).toInt
            val assignmentChanges = fields(4).toInt
            // A device is dropped only when both limits are exceeded. With max 5, ratio 0.5 and 20
            // updates, 8 changes is kept (8 is 10 or less) and 12 is dropped.
            if (
              (assignmentChanges > maxAssignmentChanges) && (assignmentChanges > (maxAssignmentsChangeRatio * updates))
            ) {
                None
            } else {
                Some(DHA(device_id, household_id))
            }
        }
    }
    def fromCsv2(
        ifa: Boolean = false
    )(line: String): Option[DHA] = {
        val fields = line.split("\\|", -1)
        // root
        // |-- device_id: string (nullable = true)
        // |-- xz_last_ip: string (nullable = true)
        // |-- xz_last_netspeed: string (nullable = true)
        // |-- xz_last_state: string (nullable = true)
        // |-- xz_last_city: string (nullable = true)
        // |-- xz_last_zip: string (nullable = true)
        // |-- xz_last_county: string (nullable = true)
        // |-- xz_last_county_fips: string (nullable = true)
        // |-- xz_last_country: string (nullable = true)
        // |-- xz_last_lat: string (nullable = true)
        // |-- xz_last_lon: string (nullable = true)
        // |-- xz_last_xid_flag: string (nullable = true)
        // |-- xz_last_xid_flag_count: integer (nullable = true)
        // |-- xz_last_xid_start: integer (nullable = true)
        // |-- xz_last_xid_end: integer (nullable = true)
        // |-- household_id_list: string (nullable = true)
        // |-- tier1: integer (nullable = true)
        // |-- tier2: integer (nullable = true)

        val householdIdList = fields(15)
        val device_id = fields(0)
        if ((ifa && !validateIfa(device_id)) || householdIdList.isEmpty()) {
            None
        } else {
            // Empty tier fields throw here. Only sums of 1 or 2 are kept: 1+0 is kept, 0+0 and 2+1
            // are dropped.
            val tier1and2 = fields(16).toInt + fields(17).toInt
            if ((tier1and2 < 1) || (tier1and2 > 2)) {
                None
            } else {
                // Only the first household id in the list is kept.
                val household_id = householdIdList.split(",")(0).toInt
                Some(DHA(device_id, household_id))
            }
        }
    }
}
