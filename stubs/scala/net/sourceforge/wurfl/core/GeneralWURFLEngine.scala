// Stand-in for GeneralWURFLEngine and EngineTarget of the newer WURFL API, which no registry serves.
// The lookup is handed on to the served 1.3.1.1 API, whose matchers do the real user agent matching.
package net.sourceforge.wurfl.core

import net.sourceforge.wurfl.core.resource.WURFLResource

sealed trait EngineTarget

object EngineTarget {
  case object accuracy extends EngineTarget
}

class GeneralWURFLEngine(resource: WURFLResource) {
  private val manager = new CustomWURFLHolder(resource).getWURFLManager

  // The 1.3.1.1 matchers have a single mode, which aims at accuracy, so the target changes nothing.
  def setEngineTarget(target: EngineTarget): Unit = ()

  def getDeviceForRequest(userAgent: String): Device = manager.getDeviceForRequest(userAgent)
}
