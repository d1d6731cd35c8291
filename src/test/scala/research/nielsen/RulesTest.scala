/*
 * Tests the pure rules: date range parsing, the LATEST_VALUE aggregate, the IFA format check and
 * the two DHA household-row parsers. Only the aggregate test needs Spark, from Sample's shared
 * session. The helpers build pipe-separated rows with the field counts each parser expects.
 */
package research.nielsen

import org.junit.Assert._
import org.junit.Test

class RulesTest {

  @Test def dateRangesAndListsGiveSortedDistinctDays(): Unit = {
    // Single days and inclusive ranges mix; 20170101 appears once though listed and inside a
    // range.
    assertEquals(Seq("20161231", "20170101", "20170102", "20170105"),
      DateUtil.dateRangeParser("20170105,20161231-20170102,20170101").toSeq)
    assertEquals(Seq(), DateUtil.dateRangeParser("").toSeq)
  }

  @Test def latestValueSkipsEmptyValues(): Unit = {
    val spark = Sample.spark
    import spark.implicits._
    spark.udf.register("latest_value", new Latest())
    Seq(("x", "old", 1), ("x", "new", 3), ("x", "", 5), ("x", "mid", 2), ("y", "", 4))
      .toDF("key", "value", "time").createOrReplaceTempView("latest_test")
    val latest = spark.sql("SELECT key, LATEST_VALUE(value, time) FROM latest_test GROUP BY key")
      .collect().map(row => row.getString(0) -> row.getString(1)).toMap
    // For x, the latest time 5 has an empty value, so "new" at time 3 wins; y has only an empty
    // value.
    assertEquals(Map("x" -> "new", "y" -> ""), latest)
  }

  @Test def ifaMustBeHexIn84448Form(): Unit = {
    assertTrue(DHA.validateIfa("ABCDEF01-2345-6789-abcd-ef0123456789"))
    // The last group has 11 digits, not 12.
    assertFalse(DHA.validateIfa("abcdef01-2345-6789-abcd-ef012345678"))
    assertFalse(DHA.validateIfa("ghijklmn-2345-6789-abcd-ef0123456789"))
  }

  private val ifa = "abcdef01-2345-6789-abcd-ef0123456789"

  /**
   * Fourteen fields: updates at index 3, changes at 4, households at 12.
   */
  private def csv(deviceId: String, updates: Int, changes: Int, households: String) =
    (Seq(deviceId, "1", "0", updates.toString, changes.toString) ++ Seq.fill(7)("0") ++ Seq(households, "0")).mkString("|")

  @Test def householdIsDroppedOnlyWhenBothChangeLimitsAreExceeded(): Unit = {
    // The third argument turns on IFA validation, as the last two asserts compare.
    val fromCsv = DHA.fromCsv(3, 0.5, true) _
    // 4 changes exceed 3, but 4/10 = 0.4 stays within 0.5, so it is kept with the first household.
    assertEquals(Some(DHA(ifa, 7)), fromCsv(csv(ifa, 10, 4, "7,8")))
    // 3 changes do not exceed 3, so the 3/2 ratio does not matter.
    assertEquals(Some(DHA(ifa, 7)), fromCsv(csv(ifa, 2, 3, "7")))
    // 6 > 3 and 6/10 = 0.6 > 0.5, so the row is dropped.
    assertEquals(None, fromCsv(csv(ifa, 10, 6, "7")))
    assertEquals(None, fromCsv(csv(ifa, 10, 0, "")))
    assertEquals(None, fromCsv(csv("not-an-ifa", 10, 0, "7")))
    assertEquals(Some(DHA("not-an-ifa", 7)), DHA.fromCsv(3, 0.5)(csv("not-an-ifa", 10, 0, "7")))
  }

  @Test def secondFormatKeepsTierSumsOfOneOrTwo(): Unit = {
    // Households at index 15, tiers at 16 and 17.
    def csv2(households: String, tier1: Int, tier2: Int) = (Seq(ifa) ++ Seq.fill(14)("") ++ Seq(households, tier1.toString, tier2.toString)).mkString("|")
    val fromCsv2 = DHA.fromCsv2(true) _
    assertEquals(Some(DHA(ifa, 9)), fromCsv2(csv2("9,10", 1, 0)))
    assertEquals(Some(DHA(ifa, 9)), fromCsv2(csv2("9", 1, 1)))
    // Tier sum 0 is dropped, and the 3 below too.
    assertEquals(None, fromCsv2(csv2("9", 0, 0)))
    assertEquals(None, fromCsv2(csv2("9", 2, 1)))
    assertEquals(None, fromCsv2(csv2("", 1, 0)))
  }
}
