package research.nielsen

import java.io.File

import org.apache.spark.sql.AnalysisException
import org.junit.Assert._
import org.junit.Test

import research.nielsen.Sample._

class ReportTest {

  @Test def stateExportWritesTheStateAsCsv(): Unit = {
    wurfl
    StateExport.main(viewfs ++ Array("-e", "20170124", "-p", "1"))
    val rows = lines("acme-research/nielsen/state_text/dt=20170124")
    assertEquals(8, rows.size)
    assertTrue(rows(s"""$a,1483264800,1483876800,Apple,iPhone,"",Phone,AT&T,2"""))
    assertThrows(classOf[AnalysisException], () => StateExport.main(viewfs ++ Array("-e", "20990101")))
  }

  @Test def newDeviceCountsNewAndAllDevices(): Unit = {
    wurfl
    NewDevice.main(viewfs ++ Array("-r", "20170110"))
    // g has one exchange, h was seen for less than a day, f has no household
    assertEquals(Set(
      "Apple|iPhone|\"\"|Phone|Rollup A|10001|AT&T|0|1",
      "Apple|iPad|\"\"|Tablet|Rollup B|10003|AT&T|0|1",
      "Samsung|SM-G930V|Galaxy S7|Phone|Rollup A|10001|T-Mobile|1|1",
      "Samsung|SM-G930V|Galaxy S7|Phone|Rollup B|10002|\"\"|2|2"
    ), lines("acme-research/nielsen/report_5_text/20170110"))
    assertFalse(new File("target/s3/acme-research/nielsen/report_6_text/20170110").exists)

    // the second household format drops d (tiers 0+0) and e (tiers 2+1)
    NewDevice.main(viewfs ++ Array("-r", "20170110", "-f", "-N"))
    assertEquals(Set(
      "Apple|iPhone|\"\"|Phone|Connexions 01|10001|AT&T|0|1",
      "Samsung|SM-G930V|Galaxy S7|Phone|Connexions 01|10001|T-Mobile|1|1",
      "Samsung|SM-G930V|Galaxy S7|Phone|Connexions 02|10002|\"\"|1|1"
    ), lines("acme-research/nielsen/report_6_text/20170110"))
    // a missing state snapshot fails the run
    assertThrows(classOf[AnalysisException], () => NewDevice.main(viewfs ++ Array("-r", "20990101")))
  }

  @Test def switcherCountsHouseholdsWithOneOldAndOneNewPhone(): Unit = {
    wurfl
    Switcher.main(Array("-P", "viewfs", "-r", "20170110"))
    // household 102 has two new phones and no old one, so it is not a switcher
    assertEquals(Set("Apple|iPhone|\"\"|Samsung|SM-G930V|Galaxy S7|Rollup A|1"), lines("sample-bucket/nielsen/switcher_text/20170110"))
    assertThrows(classOf[AnalysisException], () => Switcher.main(Array("-P", "viewfs", "-r", "20990101")))
  }
}
