/*
 * Builds Nielsen new-device reports with Spark by joining device state, device-to-household and
 * household segment data. main parses the command-line options, derives epoch-second windows from
 * the report date, reads every input from folders dated 14 days after that date, and joins them
 * into a persisted device_segment view. It then writes one or two grouped, pipe-separated, gzip
 * CSV reports. A parse failure, -h or a missing -r prints help instead of running.
 */
package research.nielsen

import org.apache.commons.cli.{HelpFormatter, Options, ParseException, PosixParser}
import org.apache.spark.sql.SparkSession
import org.apache.spark.storage.StorageLevel
import com.github.nscala_time.time.Imports._

object NewDevice {
  val nielsenSegmentsPrefix = "acme-research/nielsen/segments"

  def main(args: Array[String]): Unit = {
    val options = new Options()
    options.addOption("r", "report", true, "end date of report YYYYMMDD")
    options.addOption("P", "protocol", true, "file system protocol, default s3n")
    options.addOption("Q", "output-protocol", true, "file system protocol, default s3n")
    options.addOption("N", "new-dha", false, "use new device to household")
    options.addOption("s", "short-segment", false, "use short 10 nielsen segments to household")
    options.addOption("f", "full-segment", false, "use full 53 nielsen segments to household")
    options.addOption("h", "help", false, "show help message")

    val parser = new PosixParser()

    try {
      val commandLine = parser.parse(options, args)
      if (commandLine.hasOption("h")
        || ! commandLine.hasOption("r")
      ) throw new ParseException("show help")

      val newDha = commandLine.hasOption("N")

      val reportDateStr = commandLine.getOptionValue("r")
      val reportDate = DateUtil.formatter.parseDateTime(reportDateStr)
      // end of the report day, in epoch seconds
      val reportDateTs = (reportDate.getMillis / 1000).toInt + 86400
      // Start of the 28-day activity window ending at reportDateTs; for example, a reportDateTs of
      // 2419200 gives startDateTs 0.
      val startDateTs = reportDateTs - 86400 * 28
      // Devices created at or after this point, within the last 7 days, count as new in the
      // reports.
      val newStartDateTs = reportDateTs - 86400 * 7
      // Input snapshots are taken from 14 days after the report date, and this string names their
      // folders.
      val stateDate = reportDate + 14.days
      val stateDateStr = DateUtil.formatter.print(stateDate)

      val spark = SparkSession.builder()
        .appName(s"Nielsen New Device (${reportDateStr})")
        .enableHiveSupport()
        .getOrCreate()

      import spark.implicits._

      val protocolRaw = commandLine.getOptionValue("P", "s3n")
      val protocol = if (protocolRaw == "hdfs") "hdfs://" else protocolRaw + ":/"

      val outputProtocolRaw = commandLine.getOptionValue("Q", "s3n")
      val outputProtocol = if (outputProtocolRaw == "hdfs") "hdfs://" else outputProtocolRaw + ":/"

      val stateDf = spark.read.parquet(s"${protocol}/${DeviceState.stateWurflPrefix}/${stateDateStr}/")
      stateDf.createOrReplaceTempView("state")

      // With -N the household mapping is parsed from the csv2 source; otherwise the older CSV
      // parser is used with its fixed arguments.
      val dhaDf =
        if (newDha) {
          val dhaDs = spark.read.textFile(s"${protocol}/${DHA.dhaCsv2Prefix}/${stateDateStr}/")
          dhaDs.flatMap(DHA.fromCsv2(true)).toDF
        } else {
          val dhaDs = spark.read.textFile(s"${protocol}/${DHA.dhaCsvPrefix}/${stateDateStr}/")
          dhaDs.flatMap(DHA.fromCsv(3, 0.5, true)).toDF
        }

      dhaDf.createOrReplaceTempView("dha")

      val segmentDf = spark.read.parquet(s"${protocol}/${nielsenSegmentsPrefix}/")
      segmentDf.createOrReplaceTempView("segment")

      // Keeps devices that have at least two exchanges, were created before the end of the report
      // day, were modified within the 28-day window, and span at least one day. The segment join
      // only restricts rows to households present there, and the ZIP code is cut to five
      // characters. The result is persisted because both reports read it.
      val deviceSegmentDf = spark.sql(f"""
        SELECT state.device_id device_id, created, modified, make, model, marketing_name, device_type, carrier, dha.household_id household_id, SUBSTR(zip6, 1, 5) zip_code, connexions, connexions_rollup
        FROM state
        INNER JOIN dha ON state.device_id = dha.device_id
        INNER JOIN segment ON dha.household_id = segment.household_id
        WHERE n_exchanges >= 2 AND created < $reportDateTs%d AND modified >= $startDateTs%d AND modified - created >= 86400
      """).persist(StorageLevel.MEMORY_AND_DISK)

      deviceSegmentDf.createOrReplaceTempView("device_segment")

      // This report runs when -s is given or -f is absent, so with no flags only it runs, and with
      // both flags both reports run.
      if (commandLine.hasOption("s") || ! commandLine.hasOption("f")) {
        val reportDf = spark.sql( f"""
        SELECT make, model, marketing_name, device_type, connexions_rollup, zip_code, carrier,
               SUM(CAST(created >= $newStartDateTs%d AS INT)) new_device,
               COUNT(1) all_device
        FROM device_segment
        GROUP BY make, model, marketing_name, device_type, connexions_rollup, zip_code, carrier
      """)

        val reportPrefix = "acme-research/nielsen/report_5_text"
        val outputPath = s"${outputProtocol}/${reportPrefix}/${reportDateStr}/"
  
        // Output has up to 10 files, each sorted by make and model only within itself.
        reportDf.repartition(10)
          .sortWithinPartitions($"make", $"model")
          .write
          .option("compression", "gzip")
          .option("sep", "|")
          .csv(outputPath)
      }

      // The full report groups by connexions rather than its rollup.
      if (commandLine.hasOption("f")) {
        val reportDf = spark.sql( f"""
        SELECT make, model, marketing_name, device_type, connexions, zip_code, carrier,
               SUM(CAST(created >= $newStartDateTs%d AS INT)) new_device,
               COUNT(1) all_device
        FROM device_segment
        GROUP BY make, model, marketing_name, device_type, connexions, zip_code, carrier
      """)

        val reportPrefix = "acme-research/nielsen/report_6_text"
        val outputPath = s"${outputProtocol}/${reportPrefix}/${reportDateStr}/"

        reportDf.repartition(10)
          .sortWithinPartitions($"make", $"model")
          .write
          .option("compression", "gzip")
          .option("sep", "|")
          .csv(outputPath)
      }

      // Reached only when both reports have been written without error.
      spark.stop()
    }
    catch {
      case e: ParseException =>
        val formatter = new HelpFormatter()
        // Prints the option list, with the exception text as the header.
        formatter.printHelp(e.toString, options)

      // Any other failure is printed and rethrown, so the job fails.
      case e: Throwable =>
        println(e.toString)
        throw e
    }
  }
}
