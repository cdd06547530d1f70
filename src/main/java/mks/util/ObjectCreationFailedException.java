/*
 * Creation failure whose message tokens are resolved in the catalog named after this class.
 * Wrapped reflection failures are unwrapped so the constructor's own exception is reported.
 */
package mks.util;

public class ObjectCreationFailedException extends MKSException
{
	private static final java.lang.String CATALOG_NAME = ObjectCreationFailedException.class.getName();

	static final long serialVersionUID = -1662072410489631700L;

	public ObjectCreationFailedException(java.lang.String messageIdentifier)
	{
		super(CATALOG_NAME, messageIdentifier );
	}

	public ObjectCreationFailedException(java.lang.String messageIdentifier,
	                                     Object[] messageArguments)
	{
		super(CATALOG_NAME, messageIdentifier, messageArguments);
	}

	public ObjectCreationFailedException(java.lang.Throwable th)
	{
		super(getSourceException(th));
	}

	/**
	 * Unwraps an InvocationTargetException to the exception the invoked code threw; other
	 * throwables pass through unchanged.
	 */
	private static java.lang.Throwable getSourceException(java.lang.Throwable ex)
	{
		java.lang.Throwable result = ex;
		if (ex instanceof java.lang.reflect.InvocationTargetException)
		{
			java.lang.reflect.InvocationTargetException targetEx = (java.lang.reflect.InvocationTargetException)ex;
			result = targetEx.getTargetException();
		}

		return result;
	}

}
