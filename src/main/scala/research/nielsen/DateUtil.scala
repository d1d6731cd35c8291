/*
 * Expands a comma-separated list of yyyyMMdd dates and start-end ranges into a sorted array of
 * distinct date strings, parsing and printing in UTC.
 */
package research.nielsen

import com.github.nscala_time.time.Imports._

object DateUtil {
  
  val formatter = DateTimeFormat.forPattern("yyyyMMdd").withZoneUTC()
  val rangePattern = "(\\d{8})-(\\d{8})".r
  
  def dateRangeParser(dateRangeStr: String): Array[String] = {
    val dateSet = dateRangeStr.split(",").flatMap {
      
      case rangePattern(startDateStr, endDateStr) => {
        val startDate = formatter.parseDateTime(startDateStr)
        val endDate = formatter.parseDateTime(endDateStr)
        for (d <- startDate to endDate by 1.day) yield formatter.print(d)
      }

      case "" => Nil
      // Any other entry, including malformed text, passes through unchanged as one date.
      case dateStr: String => dateStr :: Nil
    }.toSet
    dateSet.toArray.sorted
  }
}
