/*
 * Provides cached, named message catalogs backed by properties resources loaded on first use
 * through the class loader. Each catalog chains to a parent, by default the catalog named by
 * dropping the last dotted segment of its own name. getMessage tries its own properties, then the
 * parent, then English properties. It then retries numbered tokens without their number. It
 * prefixes found values of numbered tokens with that number, and as a last resort matches the
 * token against key suffixes.
 */
package mks.util;

public class MessageCatalog
{

	private java.util.Properties properties;
	private java.util.Properties propertiesEnglish = null;

	private boolean init;

	private java.lang.String name;
	private mks.util.MessageCatalog parent;

	/**
	 * Read when a catalog first loads, so changing these affects only catalogs not yet
	 * initialized.
	 */
	public static java.lang.String suffix = "RB";
	public static java.lang.String extension = ".properties";

	/**
	 * Numbered tokens look like "MKS" plus six digits plus '_' plus a name, e.g. "MKS000123_FOO";
	 * gateway tokens are "MKS" plus five digits.
	 */
	public static java.lang.String MKS_TOKEN_PREFIX = "MKS";
	public static char MKS_TOKEN_SUFFIX = '_';
	public static int MKS_TOKEN_DIGITS = 6;
	public static int MKS_GATEWAY_TOKEN_DIGITS = 5;
	public static java.lang.String MKS_NUMBER_PREFIX = "";
	public static java.lang.String MKS_NUMBER_SUFFIX = ": ";

	private static java.util.Hashtable cache = new java.util.Hashtable();

	/**
	 * Must stay declared after cache, because the constructor registers itself in cache during
	 * class initialization.
	 */
	private static mks.util.MessageCatalog catalog = getCatalog("mks.util.MessageCatalog");

	private MessageCatalog(java.lang.String name)
	{
		super();
		this.name = name;
		parent = null;
		init = false;
		// Every catalog is registered at construction, so getCatalog returns this same instance
		// for the name afterwards.
		cache.put(name, this);
	}

	/**
	 * Loads once, using the default locale current at the first lookup; later locale changes do
	 * not reload.
	 */
	private synchronized void doInit()
	{
		if (init)
		{return;}
		ClassLoader loader = getClass().getClassLoader();
		if (loader == null)
		{loader = ClassLoader.getSystemClassLoader();}
		properties = loadProperties(loader, java.util.Locale.getDefault(), name + suffix, extension);
		init = true;
	}

	private java.util.Properties loadProperties(final ClassLoader loader, java.util.Locale locale, java.lang.String name, java.lang.String extension)
	{
		java.util.Properties properties = new java.util.Properties();
		final java.lang.String resName = name.replace('.', '/');
		java.util.Vector fileNames = ResourceLocator.getLocaleFileNames(locale, resName, extension);
		java.io.InputStream stream = null;
		// Walks the candidate names from the end of the list toward the start and stops at the
		// first resource the loader finds.
		for (int i = fileNames.size() - 1; stream == null && i >= 0;)
		{
			final java.lang.String f = (java.lang.String)fileNames.get(i--);
			// Runs the resource lookup with this code's own permissions when a security manager is
			// active.
			stream = (java.io.InputStream)java.security.AccessController.doPrivileged(new java.security.PrivilegedAction()
			{
				public java.lang.Object run()
				{
					return loader.getResourceAsStream(f);
				}
			});
		}
		if (stream != null)
		{
			stream = new java.io.BufferedInputStream(stream);
			try
			{
				// Load errors are swallowed, leaving an empty or partial catalog that makes
				// lookups fall back to defaults.
				properties.load(stream);
			}
			catch (java.lang.Exception ignore)
			{}
			finally
			{
				try
				{stream.close();}
				catch (java.lang.Exception ignore)
				{}
			}
		}
		return properties;
	}

	public static mks.util.MessageCatalog getCatalog(java.lang.String name, mks.util.MessageCatalog parent)
	{
		if (name == null)
		{throw new IllegalArgumentException("Message Catalog name can not be null.");}
		mks.util.MessageCatalog catalog;
		synchronized (cache)
		{
			catalog = (mks.util.MessageCatalog)cache.get(name);
			if (catalog != null)
			{return catalog;}
			catalog = new mks.util.MessageCatalog(name);
			// Without an explicit parent, the chain follows the name's prefixes, e.g.
			// "mks.util.MKSException" gets parent "mks.util", whose parent is "mks", which has
			// none.
			if (parent == null && name.indexOf(".") != -1)
			{catalog.parent = getCatalog(name.substring(0, name.lastIndexOf(".")),null);}
			else
			{catalog.parent = parent;}
		}
		return catalog;
	}
	
	/**
	 * Only removes the cache entry; existing references, including children's parent links, keep
	 * pointing at this instance.
	 */
	public void discard()
	{
		cache.remove(name);
	}

	public static mks.util.MessageCatalog getCatalog(java.lang.String name)
	{return getCatalog(name, null);}

	public static mks.util.MessageCatalog getCatalog(java.lang.Class klass)
	{return getCatalog(klass, null);}

	public static mks.util.MessageCatalog getCatalog(java.lang.Class klass, mks.util.MessageCatalog parent)
	{return getCatalog(klass.getName(), parent);}

	public static void main(java.lang.String[] args)
	{
		if (args.length != 2)
		{
			System.out.println("Usage: MessageCatalog <message catalog> <token>");
			return;
		}
		// Prints the message for a token, or the token itself if absent.
		System.out.println(getCatalog(args[0]).getMessage(args[1], args[1]));
	}

	/**
	 * Uses the token as its own default, so a non-null token never yields null.
	 */
	public java.lang.String getMessage(java.lang.String token)
	{return getMessage(token, token);}

	public java.lang.String getMessage(java.lang.String token, java.lang.String def) throws java.util.MissingResourceException
	{
		doInit();
		java.lang.String value = properties.getProperty(token, null);
		// The parent, English and number-stripping fallbacks run only for catalogs that have a
		// parent; null is passed as the default so absence propagates back here.
		if (value == null && parent != null)
		{
			//Not in our catalog, so get it from the parent;
			value = parent.getMessage(token, null);
			// Compares against the bare English locale, so a default such as en_US still triggers
			// this English fallback.
			if (value == null && !java.util.Locale.getDefault().equals(java.util.Locale.ENGLISH))
			{
				if (propertiesEnglish == null)
				{
					ClassLoader loader = getClass().getClassLoader();
					if (loader == null)
					{loader = ClassLoader.getSystemClassLoader();}
					propertiesEnglish = loadProperties(loader, java.util.Locale.ENGLISH, name + suffix, extension);
				}
				value = propertiesEnglish.getProperty(token, null);
			}
			// Tokens starting with "MKS" but shorter than 10 characters skip stripping; this also
			// keeps the charAt index 9 below within range.
			if (value == null && token != null && token.startsWith(MKS_TOKEN_PREFIX) && token.length() < MKS_TOKEN_PREFIX.length() + MKS_TOKEN_DIGITS +1)
			{/**Do nothing*/;}
			else
				if (value == null && token != null && token.startsWith(MKS_TOKEN_PREFIX) && token.charAt(MKS_TOKEN_PREFIX.length() + MKS_TOKEN_DIGITS) == MKS_TOKEN_SUFFIX)
				{
					// look up the token without its numbered prefix
					java.lang.String newToken = token.substring(MKS_TOKEN_PREFIX.length() + MKS_TOKEN_DIGITS + 1);
					// For "MKS000123_FOO" the retried key is "FOO".
					value = properties.getProperty(newToken, null);
					if (value == null && parent != null)
					{
						//Not in our catalog, so get it from the parent;
						value = parent.getMessage(newToken, null);
						if (value == null && !java.util.Locale.getDefault().equals(java.util.Locale.ENGLISH))
						{
							if (propertiesEnglish == null)
							{
								ClassLoader loader = getClass().getClassLoader();
								if (loader == null)
								{loader = ClassLoader.getSystemClassLoader();}
								propertiesEnglish = loadProperties(loader, java.util.Locale.ENGLISH, name + suffix, extension);
							}
							value = propertiesEnglish.getProperty(newToken, null);
						}
					}
				}
		}
		// A found value for a numbered token gets its number prepended: "MKS000123_FOO" mapping to
		// "Bad input" yields "MKS000123: Bad input".
		if (value != null && token != null && token.startsWith(MKS_TOKEN_PREFIX) && token.length() >= MKS_TOKEN_PREFIX.length() + MKS_TOKEN_DIGITS +1
				&& token.charAt(MKS_TOKEN_PREFIX.length()+ MKS_TOKEN_DIGITS) == MKS_TOKEN_SUFFIX)
		{
			java.lang.String digits = token.substring(MKS_TOKEN_PREFIX.length(), MKS_TOKEN_PREFIX.length()+ MKS_TOKEN_DIGITS);
			try
			{
				// only prefix the number when the digits are numeric
				new java.lang.Integer(digits);
				// Reached only if the six characters parse as an integer; otherwise the value
				// stays unprefixed.
				value = MKS_TOKEN_PREFIX + MKS_NUMBER_PREFIX + digits + MKS_NUMBER_SUFFIX + value;
			}
			catch (java.lang.NumberFormatException nfe)
			{
				// digits was not a number
			}
		}
		else
			if (value != null && token != null && token.startsWith(MKS_TOKEN_PREFIX) && token.length() == MKS_TOKEN_PREFIX.length()+ MKS_GATEWAY_TOKEN_DIGITS)
			{
				// Gateway tokens are exactly eight characters, e.g. "MKS12345" mapping to "X"
				// yields "MKS12345: X".
				java.lang.String digits = token.substring(MKS_TOKEN_PREFIX.length(), MKS_TOKEN_PREFIX.length()+ MKS_GATEWAY_TOKEN_DIGITS);
				try
				{
					new java.lang.Integer(digits);
					value = MKS_TOKEN_PREFIX + MKS_NUMBER_PREFIX + digits + MKS_NUMBER_SUFFIX + value;
				}
				catch (java.lang.NumberFormatException nfe)
				{/* digits was not a number*/}
			}
		// Length of the numbered prefix including '_', 10 with the current constants.
		int len = MKS_TOKEN_PREFIX.length() + MKS_TOKEN_DIGITS + 1;
		if (value == null && token != null)
		{
			for (java.util.Iterator it = properties.entrySet().iterator(); it.hasNext();)
			{
				java.util.Map.Entry entry = (java.util.Map.Entry)it.next();
				java.lang.String key = (java.lang.String)entry.getKey();
				// Last resort: token "FOO" matches a key such as "MKS000123_FOO". With several
				// matches, the winner depends on Properties iteration order.
				if (key.length() > len && token.equals(key.substring(len)))
				{
					value = (java.lang.String)entry.getValue();
					break;
				}
			}

			//check in English properties as well
			if (value == null)
			{
				// Loaded here regardless of locale, so the English suffix scan also runs when the
				// default locale is English.
				if (propertiesEnglish == null)
				{
					ClassLoader loader = getClass().getClassLoader();
					if (loader == null)
					{loader = ClassLoader.getSystemClassLoader();}
					propertiesEnglish = loadProperties(loader, java.util.Locale.ENGLISH, name + suffix, extension);
				}
				for (java.util.Iterator it = propertiesEnglish.entrySet().iterator(); it.hasNext();)
				{
					java.util.Map.Entry entry = (java.util.Map.Entry)it.next();
					java.lang.String key = (java.lang.String)entry.getKey();
					if (key.length() > len && token.equals(key.substring(len)))
					{
						value = (java.lang.String)entry.getValue();
						break;
					}
				}
			}
		}
		// The def argument is returned only when every lookup above failed.
		return value != null ? value : def;
	}

	public java.util.Enumeration getKeys()
	{
		doInit();
		// Lists only this catalog's own keys, not the parent's or the English ones.
		return properties.keys();
	}

	public java.lang.String toString()
	{return "MessageCatalog:" + name;}

	public java.lang.String getName()
	{return name;}

}
