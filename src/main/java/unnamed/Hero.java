/*
 * A plain data record with a name, description, targeting fields and per-level arrays for cost,
 * power, range, speed, duration and cooldown. toString gives the name.
 */
package unnamed;

public class Hero {
  public short id;
  public String name;
  public String description;
  public boolean multiTarget;
  public byte targetType;
  public short[] costPerLevel;
  public short[] powerPerLevel;
  public short maxLevel;
  public short cost;
  public short[] rangePerLevel;
  public short[] speedPerLevel;
  public short[] durationPerLevel;
  public short[] cooldownPerLevel;
  public String hint = "";

  public String toString() {
    return this.name;
  }
}
