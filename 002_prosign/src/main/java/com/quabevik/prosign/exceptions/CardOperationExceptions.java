package com.quabevik.prosign.exceptions;

public class CardOperationExceptions
{
	public static class CardIOException
		extends Exception
	{
		public CardIOException()
		{
			super();
		}
                public CardIOException (String err)
                {
                    super(err);
                }
	}

        public static class CardPINException
		extends Exception
	{
		public CardPINException()
		{
			super();
		}
                public CardPINException (String err)
                {
                    super(err);
                }
	}
}
