/*
 * Builds a report of households that appear to have swapped one phone for another around a report
 * end date. main parses the options and turns the report date into epoch-second windows. It
 * registers device state, device-to-household and segment data as SQL views and joins them into
 * per-device candidates. Candidates are grouped by household, and a household is kept only when it
 * has exactly one old and one new device. The kept pairs are counted per old/new device attributes
 * and rollup, and written as one sorted, pipe-separated, gzip-compressed CSV.
 */
package research.nielsen

import org.apache.commons.cli.{HelpFormatter, Options, PosixParser, ParseException}
import org.apache.spark.sql.SparkSession
import com.github.nscala_time.time.Imports._

object Switcher {
  val nielsenSegmentsPrefix = "sample-bucket/nielsen/segments"
  val reportPrefix = "sample-bucket/nielsen/switcher_text"

  case class Candidate(
    device_id: String,
    household_id: Int,
    created: Int,
    modified: Int,
    make: String,
    model: String,
    marketing_name: String,
    connexions_rollup: String
  )

  case class SwitcherHousehold(
    household_id: Int,
    old_make: String,
    old_model: String,
    old_marketing_name: String,
    new_make: String,
    new_model: String,
    new_marketing_name: String,
    connexions_rollup: String
  )

  def main(args: Array[String]) {
    val options = new Options()
    options.addOption("r", "report", true, "end date of report YYYYMMDD")
    options.addOption("P", "protocol", true, "file system protocol, default s3n")
    options.addOption("N", "new-dha", false, "use new device to household")
    options.addOption("h", "help", false, "show help message")

    val parser = new PosixParser()

    try {
      val commandLine = parser.parse(options, args)
      // A missing report date is handled like a help request, so it reaches the usage printout in
      // the ParseException handler.
      if (commandLine.hasOption("h") || !commandLine.hasOption("r")) {
        throw new ParseException("show help")
      }

      val newDha = commandLine.hasOption("N")

      val reportDateStr = commandLine.getOptionValue("r")
      val reportDate = DateUtil.formatter.parseDateTime(reportDateStr)
      // Adding one day puts the end bound at the start of the following day, which keeps the whole
      // report day inside the window: a date parsed to midnight T gives T + 86400.
      val reportDateTs = (reportDate.getMillis() / 1000).toInt + 86400 // inclusive
      // The candidate query keeps only devices modified within these 28 days before the end bound.
      val startDateTs = reportDateTs - 86400 * 28

      val newCreatedStartDateTs = reportDateTs - 86400 * 7
      val newCreatedEndDateTs = reportDateTs

      // Old devices must be last modified between 14 days before and 7 days after the end bound,
      // both exclusive in the household filter.
      val oldModifiedStartDateTs = reportDateTs - 86400 * 14
      val oldModifiedEndDateTs = reportDateTs + 86400 * 7

      // use state data from 14 days after the end reportDate
      val stateDate = reportDate + 14.days
      val stateDateStr = DateUtil.formatter.print(stateDate)

      val spark = SparkSession.builder()
        .appName(s"Nielsen New Device ($reportDateStr)")
        .config("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
        .config("spark.sql.parquet.compression.codec", "gzip")
        .config("spark.sql.shuffle.partitions", 2000L)
        .getOrCreate()

      import spark.implicits._

      val protocolRaw = commandLine.getOptionValue("P", "s3n")
      val protocol = if (protocolRaw == "hdfs") {
        "hdfs://"
      } else {
        s"${protocolRaw}:/"
      }

      val stateDf = spark.read.parquet(
        s"${protocol}/${DeviceState.stateWurflPrefix}/${stateDateStr}/"
      )
      stateDf.createOrReplaceTempView("state")

      // The -N flag chooses which device-to-household CSV layout and parser fill the "dha" view;
      // each line yields zero or more rows.
      if (newDha) {
        spark.read.textFile(
          s"${protocol}/${DHA.dhaCsv2Prefix}/${stateDateStr}/"
        ).flatMap({ line =>
          DHA.fromCsv2(true)(line)
        }).toDF.createOrReplaceTempView("dha")
      } else {
        spark.read.textFile(
          s"${protocol}/${DHA.dhaCsvPrefix}/${stateDateStr}/"
        ).flatMap({ line =>
          DHA.fromCsv(3, 0.5, true)(line)
        }).toDF.createOrReplaceTempView("dha")
      }

      spark.read.parquet(
        s"${protocol}/${nielsenSegmentsPrefix}/"
      ).createOrReplaceTempView("segment")

      // get new phone candidates in the last 4 weeks
      val candidateDf = spark.sql("""
        SELECT state.device_id device_id, dha.household_id household_id, created, modified, make, model, marketing_name, connexions_rollup
        FROM state
        INNER JOIN dha ON state.device_id = dha.device_id
        INNER JOIN segment ON dha.household_id = segment.household_id
        WHERE n_exchanges >= 2 AND modified >= %d AND modified - created >= 86400 AND device_type = "Phone"
      """.format(startDateTs))

      // Each household yields at most one SwitcherHousehold, because flatMapGroups flattens the
      // Option returned below.
      val switcherDs = candidateDf.as[Candidate].groupByKey(_.household_id).flatMapGroups({
        (householdId, candidates) => {
          // old device last seen between 14 days before and 7 days after the end report date
          // new device created in the last 7 days of the report
          val (oldGroupRaw, newGroupRaw) = candidates.toSeq.partition(_.created < newCreatedStartDateTs) // 7 days before end date

          // Both bounds are strict, so a device modified exactly at either edge is not counted as
          // old.
          val oldGroup = oldGroupRaw.filter(oldModifiedStartDateTs < _.modified).filter(_.modified < oldModifiedEndDateTs)
          val newGroup = newGroupRaw.filter(_.created < newCreatedEndDateTs)

          var switcherHousehold: Option[SwitcherHousehold] = None

          // Households with no old device, or with more than one old or new device, are dropped.
          // For example, one old and two new phones produce no row.
          if (oldGroup.size == 1 && newGroup.size == 1) {
            val oldDevice = oldGroup.head
            val newDevice = newGroup.head

            // The rollup is taken from the old device only.
            switcherHousehold = Option(SwitcherHousehold(
              householdId,
              oldDevice.make, oldDevice.model, oldDevice.marketing_name,
              newDevice.make, newDevice.model, newDevice.marketing_name,
              oldDevice.connexions_rollup
            ))
          }

          switcherHousehold
        }
      })

      // Each row counts the households that share the same old/new make, model, marketing name and
      // rollup.
      val reportDf = switcherDs.toDF
        .groupBy($"old_make", $"old_model", $"old_marketing_name",
                 $"new_make", $"new_model", $"new_marketing_name",
                 $"connexions_rollup")
        .count()

      val outputPath = "%s/%s/%s/".format(protocol, reportPrefix, reportDateStr)

      // Using a single partition writes one output file, and the sort gives it a fixed row order.
      reportDf.repartition(1)
        .sortWithinPartitions($"old_make", $"old_model", $"old_marketing_name",
                              $"new_make", $"new_model", $"new_marketing_name",
                              $"connexions_rollup")
        .write
        .option("compression", "gzip")
        .option("sep", "|")
        .csv(outputPath)

      spark.stop()
    } catch {
      // Covers both option-parsing errors and the help/missing-date case raised above.
      case e: ParseException => {
        val formatter = new HelpFormatter()
        formatter.printHelp(e.toString, options)
      }
      // Any other failure is printed and rethrown.
      case e: Throwable => {
        println(e.toString)
        throw e
      }
    }
  }
}
