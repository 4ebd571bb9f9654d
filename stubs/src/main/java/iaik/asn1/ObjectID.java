/*
 * Stand-in for IAIK-JCE's iaik.asn1.ObjectID (commercial, not served): an object identifier in dotted form.
 */
package iaik.asn1;

public class ObjectID {

  private final String id;

  public ObjectID(String id) {
    this.id = id;
  }

  public String getID() {
    return id;
  }
}
