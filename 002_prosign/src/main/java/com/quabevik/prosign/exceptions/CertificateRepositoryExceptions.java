package com.quabevik.prosign.exceptions;

public class CertificateRepositoryExceptions {
    	public static class CertificateRepositoryException
		extends Exception
	{
		public CertificateRepositoryException()
		{
			super();
		}
                public CertificateRepositoryException (String err)
                {
                    super(err);
                }
	}
}
