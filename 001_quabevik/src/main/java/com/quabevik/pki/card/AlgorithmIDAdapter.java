package com.quabevik.pki.card;

import iaik.asn1.structures.AlgorithmID;

import java.security.NoSuchAlgorithmException;
import java.security.Signature;

/**
 * Supports use of a certain SignatureImplementation. Is used to sign data by
 * using a specific Mechanism on a smartcard.
 */
public class AlgorithmIDAdapter extends AlgorithmID {

  /**
   * The delegate to use.
   */
  protected AlgorithmID delegate_;

  /**
   * The Signature instance to use.
   */
  protected Signature signatureEngine_;

  
  /**
   * Constructor.
   */
  public AlgorithmIDAdapter(final AlgorithmID delegate) {
    super(delegate.getAlgorithm());
    delegate_ = delegate;
  }

  /**
   * Set the Signature engine to use.
   * 
   * @param signatureEngine
   *          The Signature engine to use for signing.
   */
  public void setSignatureInstance(Signature signatureEngine) {
    signatureEngine_ = signatureEngine;
  }
  
  /**
   * @see iaik.asn1.structures.AlgorithmID#getSignatureInstance()
   * @throws NoSuchAlgorithmException If the mechanism is not supported.
   */
  @Override
  public Signature getSignatureInstance() throws NoSuchAlgorithmException {
    return signatureEngine_ != null ? signatureEngine_
        : super.getSignatureInstance();
  }

  /**
   * @see iaik.asn1.structures.AlgorithmID#getSignatureInstance(String)
   * @throws NoSuchAlgorithmException If the mechanism is not supported.
   */
  @Override
  public Signature getSignatureInstance(String providerName)
      throws NoSuchAlgorithmException {
    return providerName == null ? getSignatureInstance() : super
        .getSignatureInstance(providerName);
  }

}
