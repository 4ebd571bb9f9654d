/*
 * Stand-in for IAIK-JCE's iaik.asn1.structures.AlgorithmID (commercial, not served): only what
 * AlgorithmIDAdapter calls. The signature engine is asked of JCA by the algorithm's OID.
 */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;

public class AlgorithmID {

  private final ObjectID algorithm;

  public AlgorithmID(ObjectID algorithm) {
    this.algorithm = algorithm;
  }

  public ObjectID getAlgorithm() {
    return algorithm;
  }

  public Signature getSignatureInstance() throws NoSuchAlgorithmException {
    return Signature.getInstance(algorithm.getID());
  }

  public Signature getSignatureInstance(String providerName) throws NoSuchAlgorithmException {
    try {
      return Signature.getInstance(algorithm.getID(), providerName);
    } catch (NoSuchProviderException e) {
      throw new NoSuchAlgorithmException(e.getMessage());
    }
  }
}
