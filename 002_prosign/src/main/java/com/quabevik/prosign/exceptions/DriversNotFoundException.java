package com.quabevik.prosign.exceptions;

/**
 * Excepcion cuando no se encuentra el fichero del driver a usar
 */
public class DriversNotFoundException
	extends Exception
{
	public DriversNotFoundException()
	{
		super();
	}
}
