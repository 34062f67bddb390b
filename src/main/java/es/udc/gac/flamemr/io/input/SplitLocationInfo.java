/*
 * Holds a split's location name and an in-memory flag as a Hadoop Writable. The location is
 * written as Text, then the flag as a boolean, and readFields reads them back in that same order.
 * isOnDisk returns true for every instance, whatever the fields hold.
 */
package es.udc.gac.flamemr.io.input;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

@InterfaceAudience.Public
@InterfaceStability.Evolving
public class SplitLocationInfo implements Writable {
  private boolean inMemory;
  private String location;

  public SplitLocationInfo(String location, boolean inMemory) {
    this.location = location;
    this.inMemory = inMemory;
  }
  
  /**
   * Leaves location null and inMemory false until readFields fills them in.
   */
  public SplitLocationInfo() {
    
  }
  
  public boolean isOnDisk() {
	  return true;
  }

  public boolean isInMemory() {
    return inMemory;
  }
  
  public String getLocation() {
    return location;
  }
  
  @Override
  public void write(DataOutput out) throws IOException {
    Text t = new Text(location);
    t.write(out);
    out.writeBoolean(inMemory);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    Text t = new Text();
    t.readFields(in);
    location = t.toString();
    inMemory = in.readBoolean();
  }
  
  @Override
  public String toString() {
    return "SplitLocationInfo(" + location + (inMemory ? ", in memory" : "") + ")";
  }
  
}
