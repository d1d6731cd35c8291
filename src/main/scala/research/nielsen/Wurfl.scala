/*
 * Classifies user-agent strings with a WURFL engine loaded from a file shipped to Spark executors.
 * Each UserAgentCount becomes a DeviceWurfl with brand, model, marketing name and a coarse device
 * type. batchWurfl builds one engine per call and maps it over the input iterator, which suits
 * per-partition processing.
 */
package research.nielsen

import java.io.File

import org.apache.spark.SparkFiles

import net.sourceforge.wurfl.core._
import net.sourceforge.wurfl.core.resource._

/* WURFL lookup */

case class DeviceWurfl(user_agent: String, count: Long, make: String, model: String, marketing_name: String, device_type: String)
case class UserAgentCount(user_agent: String, count: Long)

object Wurfl {
  
  def batchWurfl(userAgentIter: Iterator[UserAgentCount]) = {
    // The WURFL database is distributed to the executors as a Spark file
    val wurflFile = new File(SparkFiles.get("wurfl.zip"))
    val wurflDatabase = new XMLResource(wurflFile)
    val wurflEngine = new GeneralWURFLEngine(wurflDatabase)
    wurflEngine.setEngineTarget(EngineTarget.accuracy)
    
    def lookup(userAgentRow: UserAgentCount, wurflEngine: GeneralWURFLEngine) = {
      val UserAgentCount(userAgent, count) = userAgentRow
      val device = wurflEngine.getDeviceForRequest(userAgent)
      val make = device.getCapability("brand_name")
      val model = device.getCapability("model_name")
      val marketingName = device.getCapability("marketing_name")
      // Only wireless devices get a specific type, and tablet wins over phone; everything else,
      // including non-wireless devices, is Other.
      val deviceType = {
        if (device.getCapability("is_wireless_device") == "true") {
          if (device.getCapability("is_tablet") == "true") "Tablet"
          else if (device.getCapability("can_assign_phone_number") == "true") "Phone"
          else "Other"
        }
        else "Other"
      }
      DeviceWurfl(userAgent, count, make, model, marketingName, deviceType)
    }
    
    // Lazy: each lookup runs only when the resulting iterator is consumed.
    for (userAgentRow <- userAgentIter) yield lookup(userAgentRow, wurflEngine)    
  }
}
