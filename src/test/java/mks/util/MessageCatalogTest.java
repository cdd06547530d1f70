package mks.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageCatalogTest
{
	private final MessageCatalog catalog = MessageCatalog.getCatalog("testcatalog.Child");

	@Test
	public void findsTokenInCatalogThenInParent()
	{
		assertEquals("Child title", catalog.getMessage("TITLE"));
		assertEquals("Hello from the parent", catalog.getMessage("GREETING"));
	}

	@Test
	public void numberedTokensAreMatchedWithAndWithoutTheirNumber()
	{
		assertEquals("MKS123456: Hello from the parent", catalog.getMessage("MKS123456_GREETING"));
		assertEquals("Goodbye", catalog.getMessage("FAREWELL"));
	}

	@Test
	public void missingTokenGivesTheTokenItself()
	{
		assertEquals("NO_SUCH_TOKEN", catalog.getMessage("NO_SUCH_TOKEN"));
	}
}
