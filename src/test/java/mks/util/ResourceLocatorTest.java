package mks.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceLocatorTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void localeFileNamesGoFromLeastToMostSpecific()
	{
		assertEquals(Arrays.asList("msg.txt", "msg_de.txt", "msg_de_CH.txt", "msg_de_CH_x.txt"),
				ResourceLocator.getLocaleFileNames(new Locale("de", "CH", "x"), "msg", ".txt"));
		assertEquals(Arrays.asList("msg.txt", "msg_fr.txt"),
				ResourceLocator.getLocaleFileNames(Locale.FRENCH, "msg", ".txt"));
	}

	@Test
	public void resourceIsFoundInMostSpecificLocaleFolder() throws Exception
	{
		File root = folder.getRoot();
		for (String dir : new String[] {"common", "de"})
		{
			new File(root, dir).mkdirs();
			Files.writeString(new File(root, dir + "/help.txt").toPath(), dir);
		}
		ResourceLocator locator = new ResourceLocator(Locale.GERMANY, root.toURI().toURL());

		URL found = locator.getResourceLocation("help.txt");
		assertEquals(new File(root, "de/help.txt").toURI().toURL(), found);
		assertEquals(new File(root, "common/help.txt").toURI().toURL(),
				locator.getResourceLocation(Locale.FRANCE, "help.txt"));
		try
		{
			locator.getResourceLocation("absent.txt");
			fail("Expected FileNotFoundException");
		}
		catch (FileNotFoundException e)
		{
			assertEquals("Resource file: absent.txt could not be located", e.getMessage());
		}
	}
}
