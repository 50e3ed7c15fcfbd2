/*
 * Mutable holder of four public fields with no behaviour or checks.
 */
package app.model;

public class Payload {
  public boolean enabled;
  public String label;
  public int count;
  public String value;
}
