/*
 * Defines an exception whose message is looked up lazily by token in a named message catalog,
 * optionally formatted with arguments. It can also wrap a source throwable, in which case message,
 * token, arguments, catalog and stack trace output all come from that wrapped throwable. The
 * catalog is resolved only when the message is first asked for, not when the exception is built.
 */
package mks.util;

public class MKSException extends java.lang.Exception
{
	public static final java.lang.String DEFAULT_CATALOG_NAME = "mks.util.MKSException";

	static final long serialVersionUID = 7870757758623174777L;

	private java.lang.String detailMessage = null;
	private java.lang.String msgCatalogName = null;
	private java.lang.String msgToken;
	private java.lang.Object[] args;
	private java.lang.Throwable sourceException;

	public MKSException(java.lang.String catalogName, java.lang.String token, java.lang.Object[] args)
	{
		super();
		msgCatalogName = catalogName;
		msgToken = token;
		this.args = args;
	}

	public MKSException(java.lang.String catalogName, java.lang.String token)
	{
		this(catalogName, token, null);
	}

	public MKSException(java.lang.String catalogName)
	{
		this(catalogName, null, null);
	}

	public MKSException(java.lang.String token, java.lang.Object[] args)
	{
		this(null, token, args);
	}

	public MKSException()
	{
		this(null, null, null);
	}

	public MKSException(java.lang.Throwable sourceException)
	{
		super();
		this.sourceException = sourceException;
	}

	public mks.util.MessageCatalog getMessageCatalog()
	{
		// Only a wrapped MKSException can supply a catalog; any other wrapped throwable falls
		// through to this exception's own catalog name.
		if(sourceException != null && sourceException instanceof mks.util.MKSException)
		{
			return ((mks.util.MKSException)sourceException).getMessageCatalog();
		}
		if(msgCatalogName == null)
		{
			return null;
		}
		return MessageCatalog.getCatalog(msgCatalogName);
	}

	private java.lang.String getDetailMessage()
	{
		mks.util.MessageCatalog catalog = null;
		// With no catalog name given, the default catalog is used, and its name is recorded so
		// later calls resolve the same catalog.
		if(msgCatalogName != null)
		{
			catalog = MessageCatalog.getCatalog(msgCatalogName);
		}
		else
		{
			catalog = MessageCatalog.getCatalog(DEFAULT_CATALOG_NAME);
			if(catalog != null)
			{
				msgCatalogName = DEFAULT_CATALOG_NAME;
			}
		}

		// A null token gives an empty message, whatever the catalog or arguments.
		if(msgToken != null)
		{
			if(catalog != null)
			{
				try
				{
					if(args == null)
					{
						return catalog.getMessage(msgToken);
					}
					else
					{
						// Arguments fill the catalog pattern's placeholders; for example pattern
						// "Class {0} not found" with args {"Foo"} gives "Class Foo not found".
						return java.text.MessageFormat.format(catalog.getMessage(msgToken), args);
					}
				}
				catch (java.util.MissingResourceException mre)
				{
					// A failed lookup degrades to the raw token, so the message is never lost.
					return msgToken;
				}
			}
			else
			{
				return msgToken;
			}
		}
		else
		{return "";}
	}

	public java.lang.String getMessage()
	{
		if(sourceException != null)
		{
			return sourceException.getMessage();
		}
		// The resolved text is cached here, so a value set through setMessage takes precedence
		// over any catalog lookup.
		if(detailMessage == null)
		{
			detailMessage = getDetailMessage();
		}
		return detailMessage;
	}

	public void setMessage(java.lang.String message)
	{
		// Forwarded to a wrapped MKSException so its own message, which getMessage returns, is the
		// one changed.
		if (sourceException != null && sourceException instanceof mks.util.MKSException)
		{
			((mks.util.MKSException)sourceException).setMessage(message);
		}
		else
		{detailMessage = message;}
	}

	public java.lang.String getMsgToken()
	{
		if(sourceException != null && sourceException instanceof mks.util.MKSException)
		{
			return ((mks.util.MKSException)sourceException).getMsgToken();
		}
		return msgToken;
	}

	public java.lang.Object[] getArgs()
	{
		if(sourceException != null && sourceException instanceof mks.util.MKSException)
		{
			return ((mks.util.MKSException)sourceException).getArgs();
		}
		return args;
	}

	public java.lang.Throwable getSourceException()
	{
		return sourceException;
	}

	public java.lang.String toString(java.lang.String name)
	{
		String message = getMessage();
		// Produces "name: message", or just the name when a wrapped throwable reports a null
		// message.
		return message != null ? name + ": " + message: name;
	}

	public java.lang.String toString()
	{
		return toString(getClass().getName());
	}

	public void printStackTrace(java.io.PrintWriter writer)
	{
		// The wrapper's own trace is replaced by the source's, so output points at where the
		// original failure was thrown.
		if (sourceException != null)
		{
			sourceException.printStackTrace(writer);
		}
		else
		{super.printStackTrace(writer);}
	}

	public void printStackTrace(java.io.PrintStream stream)
	{
		if (sourceException != null)
		{
			sourceException.printStackTrace(stream);
		}
		else
		{super.printStackTrace(stream);}
	}

	public void printStackTrace()
	{
		if (sourceException != null)
		{
			sourceException.printStackTrace();
		}
		else
		{super.printStackTrace();}
	}

}
