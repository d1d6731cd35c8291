package research.nielsen

import java.io.{ByteArrayOutputStream, File, FileInputStream, PrintStream}
import java.util.zip.GZIPInputStream

import scala.io.Source
import scala.sys.process._

import org.apache.commons.io.FileUtils
import org.apache.spark.sql.{Row, SparkSession}

/**
 * The sample data of stubs/s3, run through the programs' main as spark-submit runs them, on the
 * local S3 stand-in (the test mount settings point viewfs at target/s3). Shared by the tests, so
 * each job runs once.
 */
object Sample {
  val viewfs = Array("-P", "viewfs", "-Q", "viewfs")
  val Seq(a, b, c, d, e, f, g, h) = "abcdef98".map(x => s"${x.toString * 8}-0000-0000-0000-${x.toString * 12}")

  FileUtils.deleteDirectory(new File("target/s3"))
  FileUtils.copyDirectory(new File("stubs/s3"), new File("target/s3"))
  // the WURFL database reaches Spark as spark-submit --files hands it on
  Seq("jar", "cfM", "target/wurfl.zip", "-C", "stubs", "wurfl.xml").!
  System.setProperty("spark.master", "local[2]")
  System.setProperty("spark.files", new File("target/wurfl.zip").getAbsolutePath)

  lazy val logs: Unit = DeviceState.main(viewfs ++ Array("-r", "20170101,20170108,20170124", "-p", "2"))
  lazy val wurfl: Unit = { logs; DeviceState.main(viewfs ++ Array("-e", "20170124", "-w", "-p", "2")) }

  def spark: SparkSession = SparkSession.builder().enableHiveSupport().getOrCreate()

  /** Rows of a written parquet folder by device_id. */
  def devices(path: String): Map[String, Row] =
    spark.read.parquet(s"target/s3/$path").collect().map(row => row.getString(0) -> row).toMap

  /** Lines of the gzip text files written to a folder. */
  def lines(path: String): Set[String] =
    new File(s"target/s3/$path").listFiles().filter(_.getName.endsWith(".gz")).flatMap { file =>
      Source.fromInputStream(new GZIPInputStream(new FileInputStream(file))).getLines().toList
    }.toSet

  /** What a program prints to standard output. */
  def printed(program: => Unit): String = {
    val out = new ByteArrayOutputStream()
    val stdout = System.out
    System.setOut(new PrintStream(out, true))
    try program finally System.setOut(stdout)
    out.toString
  }
}
