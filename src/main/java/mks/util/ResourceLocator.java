package mks.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * This is a simple cache for keeping track of locale sensitive resources.
 **/
public class ResourceLocator
{
    // State
    private Hashtable   cache;
    private Locale      locale;
    private ArrayList rootLocations;
    
    /**
     * The number of levels of locale describers (language, country, variant)
     * base file names can have.
     **/
    public static final int MAX_LOCALE_LEVELS = 4;
    
    /**
     * Standard constructor.
     * @param locale    An initial locale to search for.
     * @param rootLocation      The root from which to search for resources.
     **/
    public ResourceLocator(Locale locale, URL rootLocation)
    {
        ArrayList l = new ArrayList();
        l.add(rootLocation);
        init(locale, l);
    }
    
    /**
     * Standard constructor.
     * @param locale    An initial locale to search for.
     * @param l         The roots from which to search for resources.
     **/
    public ResourceLocator(Locale locale, List l)
    {
        init(locale, l);
    }
    
    private void init(Locale locale, List l)
    {
        this.locale = locale;
        rootLocations = new ArrayList(l);
        cache = new Hashtable();
    }
    
    public List getRootLocations()
    {
        return rootLocations;
    }
    
    public void setRootLocations(List l)
    {
        rootLocations = new ArrayList(l);
        clearCache();  // clear the cache after the locations are set
    }
    
    /**
     * Return a URL for the current context, which is essentially the first
     * element in the rootLocation array.
     */
    public URL getRootLocation()
    {
        if ( rootLocations.size() > 0 )
        {
            return (URL)rootLocations.get(0);
        }
            
        return null;
    }
    
    /**
     * Replace the root locations with the single given URL.
     * @param rootLocation      The root URL from which to search for resources.
     */
    public void setRootLocation(URL rootLocation)
    {
        rootLocations = new ArrayList();
        rootLocations.add(rootLocation);
        clearCache();  // clear the cache after a location is set
    }
    
    public Locale getLocale()
    {
        return locale;
    }
    
    /**
     * Set the current locale and clear the cache.
     */
    public void setLocale(Locale l)
    {
        locale = l;
        clearCache();  // clear the cache after a new locale set.
    }
    
    /**
     * Clear the hashtable of stored URLs.
     */
    public void clearCache()
    {
        cache.clear();
    }
    
    /**
     * Return the URL of the file name in the current config directory.
     * @param fileName          The name of the resource/file to be located.
     * @return The URL location of the resource/file.
     */
    public URL getResourceLocation(String fileName)
        throws FileNotFoundException
    {
        return getResourceLocation(locale, fileName);
    }
        
    /**
     * Return the URL of the file name, searching each root location in turn.
     * @param l                 The locale for which to get the resource location.
     * @param fileName          The name of the resource/file to be located.
     * @return The URL location of the resource/file.
     */
    public URL getResourceLocation(Locale l, String fileName)
        throws FileNotFoundException
    {
        URL resourceURL = null;
        FileNotFoundException lastException = null;
        for ( int i = 0; i < rootLocations.size(); i ++ )
        {
            try
            {
                resourceURL = getResourceLocation(l, fileName, (URL)rootLocations.get(i));
            }
            catch ( FileNotFoundException fnfe )
            {
                lastException = fnfe;
            }
            if ( resourceURL != null )
            {
                return resourceURL;
            }
        }
        
        throw lastException != null ? lastException
            : new FileNotFoundException("Resource file: "+fileName+" could not be located");
    }
    
    /**
     * Return the URL of the file name below the given root.
     * @param l                 The locale for which to get the resource location.
     * @param fileName          The name of the resource/file to be located.
     * @param resourceRoot      This is the URL below which the file should be located.
     * @return The URL location of the resource/file.
     */
    public URL getResourceLocation(Locale l, String fileName, URL resourceRoot)
        throws FileNotFoundException
    {
        // Check on the given locale and fileName.
        if ( l == null || fileName == null || resourceRoot == null )
            throw new FileNotFoundException("One of the Locale, resource root location, or the passed fileName is null.");
        
        boolean attachedLocale = false;
        URL fileLocation = null;
        
        // See if this locale instance is the same as the attached locale, so that it can be cached.
        if ( l.equals(locale) ) attachedLocale = true;
        
        // Get the URLs of the file name, using the cache if possible, but
        // adding if it's not there.
        if ( attachedLocale ) fileLocation = (URL)cache.get(resourceRoot.toString()+fileName);
        if ( fileLocation != null )
            return fileLocation;
        
        // Common files are always first, but can still be overriden.
        String language = l.getLanguage();
        String country = l.getCountry();
        String variant = l.getVariant();
            
        Vector searchPath = new Vector();
        searchPath.addElement("common/");
        if ( language != "" )
        {
            searchPath.addElement(language+"/");
            if ( country != "" )
            {
                searchPath.addElement(language+"/"+country+"/");
                if ( variant != "" )
                {
                    searchPath.addElement(language+"/"+country+"/"+variant+"/");
                }
            }
        }
            
        boolean resourceFound = false;
        URL urlToSearchFor = null;
        for (int i = searchPath.size()-1; i >= 0; i--)
        {
            // Try to see if the file can be found here.
            try
            {
                urlToSearchFor = new URL(resourceRoot.toString()+
                                         searchPath.elementAt(i)+
                                         fileName);
                URLConnection connection = urlToSearchFor.openConnection();
                connection.connect();
                connection.getInputStream().close();
                    
                resourceFound = true;
                break;
            }
            catch (Exception e){}
        }
            
        // If it's still not found, throw an exception
        if (!resourceFound)
        {
            throw new FileNotFoundException("Resource file: "+fileName+" could not be located");
        }
            
        // Add it to the cache if it's the current locale.
        if ( attachedLocale ) cache.put(resourceRoot.toString()+fileName, urlToSearchFor);
            
        return urlToSearchFor;
    }
    
    /**
     * Returns the candidate names of locale-dependent versions of a file,
     * from least to most specific:
     * <pre>
     * <base>.<ext>
     * <base>_<language>.<ext>
     * <base>_<language>_<country>.<ext>
     * <base>_<language>_<country>_<variant>.<ext>
     * </pre>
     **/
    static public Vector getLocaleFileNames(Locale locale, String base, String ext)
    {
        Vector result = new Vector(MAX_LOCALE_LEVELS);

        int languageLength, countryLength, variantLength;
        String language = locale.getLanguage();
        languageLength = language.length();
        
        String country = locale.getCountry();
        countryLength = country.length();
        
        String variant = locale.getVariant();
        variantLength = variant.length();

        StringBuffer temp = new StringBuffer(base);
        result.addElement(temp.toString()+ext);
        temp.append('_'); temp.append(language);
        if (languageLength > 0)
        {
            result.addElement(temp.toString()+ext);
        }
        
        temp.append('_'); temp.append(country);
        if (countryLength > 0)
        {
            result.addElement(temp.toString()+ext);
        }
        
        temp.append('_'); temp.append(variant);
        if (variantLength > 0)
        {
            result.addElement(temp.toString()+ext);
        }
        
        return result;
    }
    
    static public File getLocaleFile(Locale locale, String base, String ext)
    {
        String localeFileName = null;
        
        Vector result = getLocaleFileNames(locale, base, ext);
        
        File   file = null;
        
        for ( int element = result.size() - 1; element >= 0; element -- )
        {
            localeFileName = (String)result.get(element);
            file = new File(localeFileName);
            if ( file.exists() )
                break;
        }
        
        if ( file != null && file.exists() == true )
        {
            return file;
        }
        else
        {
            return null;
        }
    }
    
    static public File getLocaleFile(Locale locale, String filename)
        throws IOException
    {
        String  base;
        String  ext;

        // Parse the base and extension.
        int pos = filename.lastIndexOf(".");
        if (pos < 0) pos = filename.length();  // no extension
        base = filename.substring(0, pos);
        ext = filename.substring(pos);

        return getLocaleFile(locale, base, ext);
    }
    
    /**
     * Extract the directory for the locale based on the base directory for that
     * specific entity (eg: java.io.File).
     * @param locale    The current desired locale.
     * @param baseDir   The base directory for the entity.
     * @return Return the File object for the directory for the locale.
     */
    static public File getLocaleDir(Locale locale, File baseDir)
    {
        if (locale == null)
          locale = Locale.getDefault();
        
        if (baseDir == null)
            return null;
        
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String variant = locale.getVariant();
        
        File localeDirVariant = new File(baseDir, language +
                                                 "_" +
                                                 country +
                                                 "_" +
                                                 variant);

        File localeDir = new File(baseDir, language +
                                           "_" +
                                           country);

        File languageDir = new File(baseDir, language);

        File dir;

        if (localeDirVariant.exists())
            dir = localeDirVariant;
        else if (localeDir.exists())
            dir = localeDir;
        else if (languageDir.exists())
            dir = languageDir;
        else
            dir = baseDir;
        
        return dir;
    }
}
