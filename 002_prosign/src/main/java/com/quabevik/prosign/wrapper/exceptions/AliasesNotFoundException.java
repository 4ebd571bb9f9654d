package com.quabevik.prosign.wrapper.exceptions;

/**
 * Excepcion cuando no se encuentra ningun alias valido para firmar
 */
public class AliasesNotFoundException
	extends Exception
{
	public AliasesNotFoundException()
	{
		super();
	}
}
