/*
 * Reads a parquet device-state snapshot for the date given by -e, selects nine device columns
 * through Spark SQL and writes them out as gzip CSV. Command-line options set the input and output
 * file-system protocols and the partition count. Asking for help, or leaving out -e, prints usage
 * instead of running; any other failure is printed and rethrown.
 */
package research.nielsen

import org.apache.commons.cli.{HelpFormatter, Options, ParseException, PosixParser}
import org.apache.spark.sql.SparkSession

object StateExport {
  /**
   * Root of the CSV output under the output protocol; the state date is appended below it as a dt=
   * directory.
   */
  val stateTextPrefix = "acme-research/nielsen/state_text"

  def main(args: Array[String]): Unit = {
    val options = new Options()
    options.addOption("e", "state", true, "use existing state, if use but not specified, use the day befor start day")
    options.addOption("p", "partitions", true, "number of partitions for spark")
    options.addOption("P", "protocol", true, "file system protocol, default s3")
    options.addOption("Q", "output-protocol", true, "file system protocol, default s3")
    options.addOption("h", "help", false, "show help message")

    val parser = new PosixParser()

    try {
      val commandLine = parser.parse(options, args)
      // Throwing ParseException sends both the help case and a missing -e to the usage printer
      // below, so nothing is read or written.
      if (commandLine.hasOption("h")
        || ! commandLine.hasOption("e")
      ) throw new ParseException("Nielsen device share, log processing")

      val protocolRaw = commandLine.getOptionValue("P", "s3")
      val protocol = if (protocolRaw == "hdfs") "hdfs://" else protocolRaw + ":/"

      val outputProtocolRaw = commandLine.getOptionValue("Q", "s3")
      val outputProtocol = if (outputProtocolRaw == "hdfs") "hdfs://" else outputProtocolRaw + ":/"

      // Defaults to 1000. A non-numeric value throws here and is printed and rethrown by the
      // Throwable case.
      val nPartitions = commandLine.getOptionValue("p", "1000").toInt

      val stateDateStr = commandLine.getOptionValue("e")

      val spark = SparkSession.builder()
        .appName(s"Nielsen Device State Export ${stateDateStr}")
        .config("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
        .getOrCreate()

      val stateDf = spark.read.parquet(s"${protocol}/${DeviceState.stateWurflPrefix}/${stateDateStr}/")
      stateDf.createOrReplaceTempView("state")

      val exportDf = spark.sql("""
        SELECT device_id, created, modified, make, model, marketing_name, device_type, carrier, n_exchanges
        FROM state
      """)

      // This gives one gzip CSV file per partition, sorted by device_id within each file, under a
      // dt= directory for the state date.
      exportDf.repartition(nPartitions)
        .sortWithinPartitions("device_id")
        .write
        .option("compression", "gzip")
        .csv(s"${outputProtocol}/${stateTextPrefix}/dt=${stateDateStr}/")
    }
    catch {
      case e: ParseException =>
        val formatter = new HelpFormatter()
        // The exception text is printed as the usage header, followed by the option list; the
        // exception is not rethrown.
        formatter.printHelp(e.toString, options)

      // Catches every other failure, including a bad -p value and Spark errors, so it still
      // propagates after being printed.
      case e: Throwable =>
        println(e.toString)
        throw e
    }
  }
}
