package com.quabevik.prosign.exceptions;

public class ConfigExceptions
{
	public static class LoadConfigException
		extends Exception
	{
		public LoadConfigException()
		{
			super();
		}
                public LoadConfigException (String err)
                {
                    super(err);
                }
	}
        public static class SaveConfigException
		extends Exception
	{
		public SaveConfigException()
		{
			super();
		}
                public SaveConfigException(String err)
                {
                    super(err);
                }
	}

}
