package research.nielsen

import org.apache.spark.sql._
import org.apache.spark.sql.expressions._
import org.apache.spark.sql.types._

/* User defined aggregate function */

class Latest extends UserDefinedAggregateFunction {

  // Input Data Type Schema
  def inputSchema: StructType = StructType(StructField("value", StringType, false) :: StructField("time", IntegerType, false) :: Nil)

  // Intermediate Schema
  def bufferSchema = inputSchema

  // Returned Data Type .
  def dataType = StringType

  // Self-explaining
  def deterministic = false

  // Initializes the aggregation buffer
  def initialize(buffer: MutableAggregationBuffer) = {
    buffer(0) = "" // initialize to an empty string
    buffer(1) = Int.MinValue // initialize to the oldest time
  }

  // Iterate over each entry of a group
  def update(buffer: MutableAggregationBuffer, input: Row) = {
    lazy val newValue = input.getString(0)
    val oldTime = buffer.getInt(1)
    val newTime = input.getInt(1)
    // Strict > keeps the earlier-seen value on equal times, so ties depend on row order. Empty
    // values are never taken, so the result is empty unless some non-empty value has a time above
    // Int.MinValue.
    if (newTime > oldTime && !newValue.isEmpty) {
      buffer(0) = newValue
      buffer(1) = newTime
    }
  }

  // Merge two partial aggregates
  def merge(buffer1: MutableAggregationBuffer, buffer2: Row) = update(buffer1, buffer2)

  // Called after all the entries are exhausted.
  def evaluate(buffer: Row): Any = buffer.getString(0)
}
