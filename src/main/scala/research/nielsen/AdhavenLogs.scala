/*
 * Registers one day of request logs and request-metadata logs as Hive external tables, so later
 * Spark SQL can query them under the names "request" and "meta". Each register method first drops
 * its table and then recreates it over gzipped, pipe-delimited files under a fixed prefix. Calling
 * a method again with another date therefore points the same table name at that date's files. The
 * two case classes give typed shapes for a few of the columns those tables expose.
 */
package research.nielsen

import org.apache.spark.sql.SparkSession

/**
 * Typed row for five columns that the request table also declares, with request_id being the
 * column it shares with RequestMetadata.
 */
case class Request(
    request_id: String,
    device_id: String,
    timestamp: Int,
    carrier: String,
    placement_id: String
)

/**
 * Matches the request_id and user_agent columns of the meta table, so its rows can be joined to
 * Request on request_id.
 */
case class RequestMetadata(
    request_id: String,
    user_agent: String
)

object AdhavenLogs {
    /**
     * Both prefixes are relative, and each table location is built as protocol, a slash, then the
     * prefix.
     */
    val requestPrefix = "example-input-prd/logs/requests"
    val requestMetadataPrefix = "example-input-prd/logs/requests_metadata"
    /**
     * The drop comes first because CREATE EXTERNAL TABLE without IF NOT EXISTS fails when the name
     * is already taken. Dropping an external table removes only its definition, not the log files.
     */
    def registerRequestHive(spark: SparkSession, protocol: String, dateStr: String): Unit = {
        spark.sql("DROP TABLE IF EXISTS request")
        // Columns map to each line's pipe-separated fields by position, so their order must match
        // the files, and request_category is split on commas into integers. The location globs
        // every svr and hh directory for dateStr but reads only the min=00 directories.
        spark.sql(s"""
        CREATE EXTERNAL TABLE request (
            request_time  STRING,
            placement_id  STRING,
            media_type  STRING,
            ip  STRING,
            latitude  DOUBLE,
            longitude  DOUBLE,
            city  STRING,
            zip  STRING,
            dma  INT,
            state  STRING,
            gender  STRING,
            birth_year  INT,
            device_id  STRING,
            delivered_receipt_id  STRING,
            zip_from_publisher  STRING,
            zip_from_lat_lon  STRING,
            zip_from_ip  STRING,
            income  STRING,
            country  STRING,
            response_type  INT,
            ip_address_from_wifi  STRING,
            user_agent_filter  STRING,
            mobile_device_os  STRING,
            mobile_device_model  STRING,
            mobile_device_os_version  STRING,
            mobile_device_pointing_method  STRING,
            street_name  STRING,
            street_number  STRING,
            radius  DOUBLE,
            keyword  STRING,
            userid  STRING,
            page_url  STRING,
            mobile_device_brand  STRING,
            carrier  STRING,
            isp  STRING,
            date_stamp_of_entry  STRING,
            hour  INT,
            hours_since_epoch  INT,
            datekey  INT,
            request_id  STRING,
            total_ad_serve_time  INT,
            consumer_lookup_time  INT,
            consumer_latlng_to_loc_lookup_time  INT,
            consumer_ip_to_loc_lookup_time  INT,
            timezone_offset  INT,
            consumer_id_method  INT,
            ate  STRING,
            device_type  STRING,
            bid_price_floor  DOUBLE,
            ad_width  INT,
            ad_height  INT,
            bid_id  STRING,
            location_type  INT,
            app_id  STRING,
            site_id  STRING,
            mraid_version  INT,
            marketing_name  STRING,
            device_brand_from_request  STRING,
            device_model_from_request  STRING,
            request_category  ARRAY<INT>,
            request_source  INT,
            at_home_or_away  INT,
            iso_language  STRING,
            video_max_duration  INT,
            video_min_duration  INT,
            clear_device_id  STRING,
            assigned_household_id   STRING,
            assigned_household_source   INT,
            assigned_household_dha   STRING,
            boost_flag                  STRING,
            app_name                    STRING,
            site_name                   STRING,
            publisher_id                STRING,
            publisher_name              STRING,
            app_bundle                  STRING,
            store_url                   STRING,
            secure                      INT
        )
        ROW FORMAT DELIMITED
            FIELDS TERMINATED BY '|'
            COLLECTION ITEMS TERMINATED BY ','
        LOCATION '$protocol/$requestPrefix/dt=$dateStr/svr=*/hh=*/min=00/*.gz'
    """
        )
    }
    /**
     * Uses the same drop-then-create pattern and partition layout as registerRequestHive, so one
     * protocol and dateStr select matching servers and hours in both tables.
     */
    def registerRequestMetadataHive(
        spark: SparkSession,
        protocol: String,
        dateStr: String
    ): Unit = {
        spark.sql("DROP TABLE IF EXISTS meta")
        // Here iab_category splits on commas into strings rather than integers.
        spark.sql(s"""
        CREATE EXTERNAL TABLE meta (
            request_time  STRING,
            request_id    STRING,
            user_agent    STRING,
            bid_id        STRING,
            iab_category  ARRAY<STRING>
        )
        ROW FORMAT DELIMITED
            FIELDS TERMINATED BY '|'
            COLLECTION ITEMS TERMINATED BY ','
        LOCATION '$protocol/$requestMetadataPrefix/dt=$dateStr/svr=*/hh=*/min=00/*.gz'
    """
        )
    }
}
