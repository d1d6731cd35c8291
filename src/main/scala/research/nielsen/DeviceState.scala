/*
 * Builds a per-device state table from request logs with Spark. For each requested day it joins
 * the request and metadata views and collapses the rows into one row per device: first and last
 * request time, latest user agent and carrier, and the set of exchanges. That one-day state is
 * written out. It is then merged with previously written one-day states and an optional earlier
 * full state, filtered to devices seen inside the hard-clean window, and written under the latest
 * input date. With the wurfl flag the merged state is also enriched with make and model per user
 * agent and written separately.
 */
package research.nielsen

import org.apache.commons.cli.{Options, ParseException, PosixParser, HelpFormatter}
import org.apache.spark.sql.{SparkSession}
import org.apache.spark.sql.functions.{broadcast, count}
import org.apache.spark.storage.StorageLevel

import research.nielsen.AdhavenLogs.{registerRequestHive, registerRequestMetadataHive}
import research.nielsen.DataLookup.{consolidatedPublisherSchema, consolidatedPublisherPrefix}

/**
 * Row shape of the state tables built below: created and modified are Unix seconds of a device's
 * earliest and latest request, and exchange_list holds the distinct exchange ids seen.
 */
case class DeviceState(device_id: String, created: Int, modified: Int,
                       user_agent: String, carrier: String, exchange_list: Seq[Option[Int]])

object DeviceState {

  /**
   * Paths under the chosen protocol root: full states sit in a directory named by end date,
   * one-day states in dt= directories, and wurfl-enriched states by end date.
   */
  val statePrefix = "example-research/nielsen/state_2"
  val stateOneDayPrefix = "example-research/nielsen/state_one_day_2"
  val stateWurflPrefix = "example-research/nielsen/state_wurfl_2"

  /**
   * Row shape of the request_full view: one request with its parsed Unix-second time and mapped
   * exchange id.
   */
  case class RequestFull(device_id: String, timestamp: Int, user_agent: String, carrier: String, exchange_id: Option[Int])

  def main(args: Array[String]) {

    val options = new Options()
    options.addOption("r", "request", true, "range of request logs YYYYMMDD-YYYYMMDD")
    options.addOption("R", "request-state", true, "range of request states YYYYMMDD-YYYYMMDD")
    options.addOption("e", "state", true, "use existing state, if use but not specified, use the day befor start day")
    options.addOption("p", "partitions", true, "number of partitions for spark")
    options.addOption("P", "protocol", true, "file system protocol, default s3")
    options.addOption("Q", "output-protocol", true, "file system protocol, default s3")
    options.addOption("C", "hard-clean", true, "keep if device has at least one request within n days")
    options.addOption("w", "wurfl", false, "wurfl lookup")
    options.addOption("h", "help", false, "show help message")

    val parser = new PosixParser()

    var sparkOpt: Option[SparkSession] = None

    try {
      val commandLine = parser.parse(options, args)

      // Help, or no day range and no earlier state, ends in a ParseException, which the handler
      // below turns into a usage message.
      if (commandLine.hasOption("h") || (!commandLine.hasOption("r") && !commandLine.hasOption("R") && !commandLine.hasOption("e"))) {
        throw new ParseException("Nielsen device share, log processing")
      }

      val protocolRaw = commandLine.getOptionValue("P", "s3")
      val protocol = (if (protocolRaw == "hdfs") "hdfs://" else s"$protocolRaw:/")

      val outputProtocolRaw = commandLine.getOptionValue("Q", "s3")
      val outputProtocol = (if (outputProtocolRaw == "hdfs") "hdfs://" else s"$outputProtocolRaw:/")

      val nPartitions = commandLine.getOptionValue("p", "1600").toInt

      // An empty or blank -e value counts as no earlier state.
      val stateDateOpt = Option(commandLine.getOptionValue("e", "")).filter(_.trim.nonEmpty)
      val requestDateRangeStrs = DateUtil.dateRangeParser(commandLine.getOptionValue("r", ""))
      val requestStateDateRangeStrs = DateUtil.dateRangeParser(commandLine.getOptionValue("R", ""))

      // YYYYMMDD strings sort in date order, so max picks the latest of all input dates; endDateTs
      // is one day after the start of that date.
      val endDateStr = (requestDateRangeStrs ++ requestStateDateRangeStrs ++ stateDateOpt).max
      val endDateTs = (DateUtil.formatter.parseDateTime(endDateStr).getMillis / 1000).toInt + 86400

      val strongIfaFilter = !commandLine.hasOption("I")

      val hardCleanDays = commandLine.getOptionValue("C", "180").toInt
      // With the default 180 days, devices whose last request is more than 15552000 seconds before
      // endDateTs are dropped.
      val hardCleanTs = endDateTs - (hardCleanDays * 86400)

      val wurflFlag = commandLine.hasOption("w")

      val nameList = List(
        if (requestDateRangeStrs.nonEmpty) s"logs: ${requestDateRangeStrs.mkString(",")}" else "",
        if (requestStateDateRangeStrs.nonEmpty) s"state: ${requestStateDateRangeStrs.mkString(",")}" else "",
        if (stateDateOpt.isDefined) s"history state: ${stateDateOpt.get}" else ""
      ).filter(_.nonEmpty)

      val spark = SparkSession.builder()
        .appName(s"Nielsen Device State (${nameList.mkString(" ")})")
        // Spark 3 rejects the request_time pattern below unless it parses the way Spark 2 did.
        .config("spark.sql.legacy.timeParserPolicy", "LEGACY")
        .enableHiveSupport()
        .getOrCreate()

      import spark.implicits._

      sparkOpt = Some(spark)
      // Registers the Latest aggregate so the SQL below can call LATEST_VALUE(value, time).
      spark.udf.register("latest_value", new Latest())

      if (requestDateRangeStrs.size > 0) {
        val consolidatedPublisherDf = spark
          .read
          .option("delimiter", "|")
          .schema(consolidatedPublisherSchema)
          .csv(s"$protocol/$consolidatedPublisherPrefix")

        consolidatedPublisherDf.createOrReplaceTempView("consolidated_publisher")

        // Maps each placement to its first non-null partner_id as exchange_id; placements with
        // none are dropped by HAVING, and the broadcast hint ships the small map to every executor
        // for the join.
        val placementIdExchangeIdDf = broadcast(
          spark.sql("""
          SELECT placement_id, FIRST_VALUE(partner_id, TRUE) exchange_id
          FROM consolidated_publisher
          WHERE placement_id IS NOT NULL
          GROUP BY placement_id
          HAVING exchange_id IS NOT NULL
        """)
        )

        placementIdExchangeIdDf.createOrReplaceTempView("pem")
      }

      // Each new day registers that day's request and meta views, builds and writes its one-day
      // state, and yields the DataFrame for the merge below.
      val newRequestStateArray = requestDateRangeStrs.map{ dateStr =>

        registerRequestHive(spark, protocol, dateStr)
        registerRequestMetadataHive(spark, protocol, dateStr)

        // trim user_agent at 500
        // (device_id, timestamp, user_agent, carrier, exchange_id)
        val requestFullDf = spark
          .sql("""
          SELECT device_id,
                 CAST(UNIX_TIMESTAMP(request.request_time, "yyyy-MM-dd HH:mm:ss.SSS ZZZZZ") AS INT)     timestamp,
                 SUBSTR(user_agent, 1, 500)                                                             user_agent,
                 CASE WHEN carrier LIKE "%Other%" THEN "" ELSE carrier END                              carrier,
                 exchange_id
          FROM request
          INNER JOIN meta
            ON request.request_id = meta.request_id
          LEFT OUTER JOIN pem
            ON request.placement_id = pem.placement_id
          WHERE device_id IS NOT NULL AND device_id NOT IN ("", "00000000-0000-0000-0000-000000000000")
                AND consumer_id_method = 150 AND request_source = 4
        """)

        // An inner join with meta drops requests without metadata, and the left join keeps
        // requests with no known placement, with a null exchange_id.
        requestFullDf.createOrReplaceTempView("request_full")

        // find latest user_agent and carrier based on timestamp, then collect all exchanges
        // to a set
        val requestStateDf = spark
          .sql("""
          SELECT device_id, MIN(timestamp) created, MAX(timestamp) modified, LATEST_VALUE(user_agent, timestamp) user_agent, LATEST_VALUE(carrier, timestamp) carrier, COLLECT_SET(exchange_id) exchange_list
          FROM request_full
          WHERE timestamp IS NOT NULL
          GROUP BY device_id
        """)

        // The one-day state is written in 100 partitions, each sorted by device_id.
        requestStateDf
          .repartition(100)
          .sortWithinPartitions(requestStateDf("device_id"))
          .write
          .parquet(s"$outputProtocol/$stateOneDayPrefix/dt=$dateStr/")

        requestStateDf
      }

      // read back previously written one-day states
      val requestStateArray = requestStateDateRangeStrs.map{ dateStr =>
        spark
          .read
          .parquet(s"$protocol/$stateOneDayPrefix/dt=$dateStr/")
      }

      val existingStateOpt = stateDateOpt.map{ stateDateStr =>
        spark
          .read
          .parquet(s"$protocol/$statePrefix/$stateDateStr/")
      }

      // union below matches columns by position, and every source has the column order device_id,
      // created, modified, user_agent, carrier, exchange_list.
      val fullStateArray = newRequestStateArray ++ requestStateArray ++ existingStateOpt

      // union state if more than 1, need to dedup using exchanges and overall min/max
      // otherwise no need for extra processing
      val finalStateDf = if (fullStateArray.size > 1) {

        val unionStateDf = fullStateArray.reduce(_ union _)

        unionStateDf.createOrReplaceTempView("union_state")

        spark
          .sql(f"""
          SELECT device_id, MIN(created) created, MAX(modified) modified, LATEST_VALUE(user_agent, modified) user_agent, LATEST_VALUE(carrier, modified) carrier, COLLECT_SET(exchange_id) exchange_list
          FROM union_state
          LATERAL VIEW OUTER EXPLODE(exchange_list) lv AS exchange_id
          WHERE modified >= $hardCleanTs%d
          GROUP BY device_id
        """)

      } else {
        // A single source needs no dedup; only the hard-clean filter applies.
        fullStateArray(0).filter($"modified" >= hardCleanTs)
      }

      val repartitionedStateDf = finalStateDf
        .repartition(nPartitions)
        .sortWithinPartitions(finalStateDf("device_id"))

      // Kept on disk because it feeds both the full-state write and the wurfl queries.
      repartitionedStateDf.persist(StorageLevel.DISK_ONLY)

      repartitionedStateDf.createOrReplaceTempView("state")

      // The full state is written only when more than one input date was given.
      if ((requestDateRangeStrs ++ requestStateDateRangeStrs ++ stateDateOpt).size > 1) {

        repartitionedStateDf
          .write
          .parquet(s"$outputProtocol/$statePrefix/$endDateStr/")
      }

      // ####################################################################################
      //
      //                                        WURFL
      //
      // ####################################################################################
      if (wurflFlag) {

        // Counts devices per user agent and sorts by agent before each partition is mapped through
        // Wurfl.batchWurfl into rows with make, model, marketing_name, device_type and count.
        val userAgentCountDs = repartitionedStateDf
          .groupBy($"user_agent")
          .agg(count($"device_id").alias("count"))
          .orderBy($"user_agent")
          .as[UserAgentCount]

        val userAgentModelMapDf = userAgentCountDs
          .mapPartitions(Wurfl.batchWurfl(_))
          .toDF
          .cache

        // Runs the lookup once to fill the cache, so both views below reuse its result.
        userAgentModelMapDf.count

        // only user agents with over 100 devices go into the broadcast lookup table
        val userAgentModelMapTopDf = broadcast(userAgentModelMapDf.filter($"count" > 100).repartition(100))

        userAgentModelMapDf.createOrReplaceTempView("user_agent_map")
        userAgentModelMapTopDf.createOrReplaceTempView("user_agent_map_top")

        // Devices matched in the small broadcast table keep its make; the rest get a second lookup
        // against the full map.
        val stateDf1 = spark
          .sql("""
          SELECT device_id, created, modified, state.user_agent, make, model, marketing_name, device_type, carrier, SIZE(exchange_list) n_exchanges
          FROM state
          LEFT OUTER JOIN user_agent_map_top
            ON state.user_agent = user_agent_map_top.user_agent
        """)

        val wurflStateDf1 = stateDf1
          .where($"make".isNotNull)
          .drop($"user_agent")

        // Dropping the null map columns leaves state_2 with the pre-join columns for the second
        // join.
        val stateDf2 = stateDf1
          .where($"make".isNull)
          .select($"device_id", $"created", $"modified", $"user_agent", $"carrier", $"n_exchanges")

        stateDf2.createOrReplaceTempView("state_2")

        // The inner join drops devices whose user agent has no entry in the full map.
        val wurflStateDf2 = spark
          .sql("""
          SELECT device_id, created, modified, make, model, marketing_name, device_type, carrier, n_exchanges
          FROM state_2
          INNER JOIN user_agent_map
            ON state_2.user_agent = user_agent_map.user_agent
        """)

        // Both sides have the same column order, so the positional union lines up.
        val wurflStateDf = wurflStateDf1.union(wurflStateDf2)

        val repartitionedWurflStateDf = wurflStateDf
          .repartition(nPartitions)
          .sortWithinPartitions($"device_id")

        repartitionedWurflStateDf
          .write
          .parquet(s"$outputProtocol/$stateWurflPrefix/$endDateStr/")
      }

    } catch {
      // Prints usage with the exception text as header; the job then ends normally.
      case e: ParseException =>
        val formatter = new HelpFormatter()
        formatter.printHelp(e.toString, options)
      // Any other failure is printed and thrown on, so the job fails after finally stops Spark.
      case e: Throwable =>
        println(e.toString)
        throw e
    } finally {
      // Stops Spark only if a session was created before the failure or the end.
      if (sparkOpt.nonEmpty) {
        sparkOpt.get.stop()
      }
    }
  }
}
