/*
 * Runs the device-state Spark job through its main on the sample request logs and checks the
 * parquet snapshots it writes, read back by device_id through Sample.devices. The lazy logs and
 * wurfl values are shared, so each job runs once and every test touches them before reading
 * output. The tests cover one-day and merged states, a merge with hard clean, the WURFL columns
 * and each program's usage text.
 */
package research.nielsen

import org.apache.spark.sql.AnalysisException
import org.junit.Assert._
import org.junit.Test

import research.nielsen.Sample._

class DeviceStateTest {

  @Test def requestLogsGiveOneDayAndMergedStates(): Unit = {
    // Touching the lazy value runs DeviceState for the three -r days unless an earlier test
    // already has.
    logs
    // the all-zero device id, consumer_id_method 151 and request_source 3 are dropped
    assertEquals(Set(a, e, f, g), devices("example-research/nielsen/state_one_day_2/dt=20170101").keySet)
    // The merged snapshot holds all eight devices, four more than the 20170101 one-day state.
    val state = devices("example-research/nielsen/state_2/20170124")
    assertEquals(Set(a, b, c, d, e, f, g, h), state.keySet)
    val deviceA = state(a)
    assertEquals(1483264800, deviceA.getAs[Int]("created"))   // 2017-01-01 10:00 UTC
    assertEquals(1483876800, deviceA.getAs[Int]("modified"))  // 2017-01-08 12:00 UTC
    assertTrue(deviceA.getAs[String]("user_agent").contains("iPhone OS 10_2"))
    assertEquals("AT&T", deviceA.getAs[String]("carrier"))
    // Sorted first, since the test does not rely on the list's order.
    assertEquals(Seq(1, 2), deviceA.getAs[Seq[Int]]("exchange_list").sorted)
    // A device with no carrier gets an empty string.
    assertEquals("", state(d).getAs[String]("carrier"))
    // placement p3 has no partner, so it adds no exchange
    assertEquals(Seq(1, 2), state(f).getAs[Seq[Int]]("exchange_list").sorted)
    assertEquals(Seq(1), state(g).getAs[Seq[Int]]("exchange_list"))
  }

  @Test def mergeOfOneDayStatesDropsDevicesByHardClean(): Unit = {
    logs
    // -R merges the listed one-day states and -C 7 sets the clean window in days.
    DeviceState.main(viewfs ++ Array("-R", "20170101,20170108", "-C", "7", "-p", "2"))
    // e and g were last seen on 2017-01-01, before 2017-01-09 less 7 days
    val state = devices("example-research/nielsen/state_2/20170108")
    assertEquals(Set(a, b, c, d, f, h), state.keySet)
    // f's one request in the window has an unmapped placement, so it is kept with no exchange
    assertEquals(Seq(), state(f).getAs[Seq[Int]]("exchange_list"))
    // A snapshot date with no data makes the read fail with AnalysisException, which main lets
    // through.
    assertThrows(classOf[AnalysisException], () => DeviceState.main(viewfs ++ Array("-e", "20990101")))
  }

  @Test def wurflLookupGivesMakeModelAndDeviceType(): Unit = {
    wurfl
    val state = devices("example-research/nielsen/state_wurfl_2/20170124")
    // Reads the four WURFL columns in a fixed order so each device compares as one Seq.
    def device(id: String) = Seq("make", "model", "marketing_name", "device_type").map(state(id).getAs[String])
    assertEquals(Seq("Apple", "iPhone", "", "Phone"), device(a))
    assertEquals(Seq("Samsung", "SM-G930V", "Galaxy S7", "Phone"), device(c))
    assertEquals(Seq("Apple", "iPad", "", "Tablet"), device(e))
    assertEquals(Seq("", "", "", "Other"), device(f))
    // n_exchanges matches g's one-element exchange_list.
    assertEquals(1, state(g).getAs[Int]("n_exchanges"))
  }

  @Test def eachProgramPrintsItsUsage(): Unit = {
    // printed captures standard output, so the usage line can be searched.
    assertTrue(printed(DeviceState.main(Array("-h"))).contains("-R,--request-state <arg>"))
    assertTrue(printed(StateExport.main(Array())).contains("-e,--state <arg>"))
    assertTrue(printed(NewDevice.main(Array())).contains("-f,--full-segment"))
    assertTrue(printed(Switcher.main(Array())).contains("-N,--new-dha"))
  }
}
