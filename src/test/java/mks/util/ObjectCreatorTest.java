package mks.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ObjectCreatorTest
{
	private final ObjectCreator creator = ObjectCreator.getInstance();

	@Test
	public void createsObjectWithConstructorArguments() throws Exception
	{
		Object created = creator.createObject("java.lang.StringBuilder", new Object[] {"abc"});
		assertEquals("abc", created.toString());
	}

	@Test
	public void missingClassAndConstructorGiveCatalogMessages()
	{
		try
		{
			creator.createObject("no.such.Clazz");
			fail("Expected ObjectCreationFailedException");
		}
		catch (ObjectCreationFailedException e)
		{
			assertEquals("Class no.such.Clazz was not found.", e.getMessage());
		}
		try
		{
			creator.createObject("java.lang.StringBuilder", new Object[] {Boolean.TRUE});
			fail("Expected ObjectCreationFailedException");
		}
		catch (ObjectCreationFailedException e)
		{
			assertEquals("Cannot create java.lang.StringBuilder: it has no constructor for the arguments"
					+ " (java.lang.Boolean) of the types (java.lang.Boolean).", e.getMessage());
		}
	}
}
