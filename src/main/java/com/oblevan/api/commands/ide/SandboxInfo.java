/*
 * Holds an immutable description of a sandbox, exposed as an Item whose field ids are the
 * constants below. An instance is built either from a sandbox-info command response
 * (getSandboxInfo then construct) or from sandbox fields already attached to a working-file item
 * (createFromWFWI). The sandbox type is kept as three booleans, where normal means neither variant
 * nor build. typeInfo carries the development path for variants, the build revision for builds,
 * and otherwise an empty string. isRelatedTo walks the parent chain by re-querying each parent.
 * getSandboxInfo turns an invalid-option error on the "sandbox" option into a null result.
 */
package com.oblevan.api.commands.ide;

import com.oblevan.api.CmdRunnerCreator;
import com.oblevan.api.commands.SICommands;
import com.oblevan.api.response.APIException;
import com.oblevan.api.response.Field;
import com.oblevan.api.response.InvalidCommandOptionException;
import com.oblevan.api.response.Item;
import com.oblevan.api.response.Response;
import com.oblevan.api.response.WorkItem;
import com.oblevan.api.response.impl.SimpleResponseFactory;
import com.oblevan.api.response.modifiable.ModifiableField;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Represents information related to a sandbox.
 */
public final class SandboxInfo implements Item  {   
    /**
     * Matched case-insensitively by the string-typed constructor. Any other value, including null,
     * makes the sandbox normal.
     */
    public static final String VARIANT_SANDBOX = "variant";
    public static final String BUILD_SANDBOX = "build";
    public static final String NORMAL_SANDBOX = "normal";
    
    /**
     * These ids serve both as the keys that getField answers to and as the keys createFromWFWI
     * reads back from a working-file item.
     */
    public static final String SANDBOX_FIELD = "sandboxName";
    public static final String PARENT_FIELD = "sandboxParent";
    public static final String HOST_FIELD = "server";
    public static final String PORT_FIELD = "serverPort";
    public static final String PROJECT_FIELD = "projectName";
    public static final String REFERRED_PROJECT_FIELD = "referredProjectName";
    public static final String NORMAL_FIELD = "isNormal";
    public static final String VARIANT_FIELD = "isVariant";
    public static final String BUILD_FIELD = "isBuild";
    public static final String DEV_PATH_FIELD = "developmentPath";
    public static final String BUILD_REVISION_FIELD = "buildRevision";
    public static final String PENDING_FIELD = "isPending";
    public static final String SUB_SANDBOX_FIELD = "isSubsandbox";
    public static final String CONFIG_PATH_FIELD = "fullConfigSyntax";
    public static final String COMPUTE_CHECKSUMS_FIELD = "computeChecksums";
    public static final String IS_SHARED_FIELD = "isReferenced";
    
    /**
     * Lists all sixteen field ids. The order here is the order getFields returns, and contains
     * only accepts ids found in this array.
     */
    private static final String[] fields = 
    {
        SANDBOX_FIELD,
        PARENT_FIELD,
        HOST_FIELD, 
        PORT_FIELD,
        PROJECT_FIELD,
        NORMAL_FIELD,
        VARIANT_FIELD,
        BUILD_FIELD,
        DEV_PATH_FIELD,
        BUILD_REVISION_FIELD,
        PENDING_FIELD,
        SUB_SANDBOX_FIELD,
        CONFIG_PATH_FIELD,
        REFERRED_PROJECT_FIELD,
        COMPUTE_CHECKSUMS_FIELD,
        IS_SHARED_FIELD,
    };
    
    /**
     * Holds the development path or build revision depending on the type. getDevPath and
     * getBuildRevision hide it unless the matching flag is set.
     */
    private final String typeInfo;
    private final boolean isVariant;
    private final boolean isBuild;
    private final boolean isNormal;
    /**
     * Kept as given. getSandboxName and getId turn it into an absolute path on each call.
     */
    private final File sandboxName;
    private final String host;
    private final String port;
    private final String projectName;
    private final String referredProjectName;
    /**
     * Null means not a subsandbox. isSubsandbox, equals and isRelatedTo all rely on this.
     */
    private final String parent;
    private final String configPath;
    private final boolean isPending;
    private final boolean computeChecksums;
    private final boolean isShared;
    
    
    /**
     * Contructs a SandboxInfo object.
     * 
     * @param aSandboxName Pathname of the sandbox.
     * @param host The host(s) for the sandbox.
     * @param port The port for the sandbox.
     * @param aType The sandbox type (e.g. variant). 
     * @param aSIProjectName The SI project name.
     * @param aTypeInfo Type-specific information about the sandbox.
     * @param parent The name of the parent sandbox, or null.
     * @param computeChecksums - whether the item computes checksums for binary files
     */
    private  SandboxInfo(File aSandboxName, String host, String port, String aType, String aSIProjectName, String aTypeInfo, String parent, boolean isPending, String configPath, String referredProject, boolean computeChecksums, boolean shared) {
        // Variant and build are mutually exclusive here because aType can equal at most one of the
        // two strings.
        isVariant    = VARIANT_SANDBOX.equalsIgnoreCase(aType);
        isBuild      = BUILD_SANDBOX.equalsIgnoreCase(aType);
        isNormal     = !isVariant && !isBuild;
        sandboxName  = aSandboxName;
        this.parent  = parent;
        this.host    = host;
        this.port    = port;
        projectName  = aSIProjectName;
        // When the two names are equal, the field reuses the projectName instance. Otherwise it
        // keeps referredProject as given, possibly null.
        if ( projectName != null && projectName.equals(referredProject) ) {
            referredProjectName = projectName;
        } else {
            referredProjectName = referredProject;
        }
        this.isPending    = isPending;
        this.configPath   = configPath;
        this.computeChecksums = computeChecksums;
        typeInfo          = aTypeInfo;
        isShared          = shared;

    }
    
    /**
     * Takes the type flags directly from stored fields. If both are true, both are kept, isNormal
     * is false, and getDevPath and getBuildRevision both return typeInfo.
     */
    private  SandboxInfo(File aSandboxName, String host, String port, boolean isVariant, boolean isBuild, 
    		String aSIProjectName, String aTypeInfo, String parent,
    		boolean isPending, String configPath, String referredProject, boolean computeChecksums, boolean shared) {
    	this.isVariant    = isVariant;
    	this.isBuild      = isBuild;
    	isNormal     = !isVariant && !isBuild;
    	sandboxName  = aSandboxName;
    	this.parent  = parent;
    	this.host    = host;
    	this.port    = port;
    	projectName  = aSIProjectName;
    	this.isPending    = isPending;
    	this.configPath   = configPath;
    	this.computeChecksums = computeChecksums;
    	if ( projectName != null && projectName.equals(referredProject) ) {
    		referredProjectName = projectName;
    	} else {
    		referredProjectName = referredProject;
    	}
    	typeInfo          = aTypeInfo;
    	isShared          = shared;    	
    }
    
    /**
     * Returns the absolute pathname of the sandbox.
     */
    public String getSandboxName() {
        // Relative paths are resolved against the current working directory by
        // File.getAbsolutePath. The same sandbox given relatively and absolutely therefore yields
        // the same name.
        return getSandboxFile().getAbsolutePath();        
    }
    
    /**
     * Returns the sandbox name as a File object.
     */
    public File getSandboxFile() {
        return sandboxName;
    }

    /**
     * Returns the sandbox location (i.e. the parent directory of the sandbox).
     */
    public File getSandboxLocation() {
        // Null when the sandbox path has no parent component.
        return getSandboxFile().getParentFile();
    }
    
    /**
     * Returns the hostname of the sandbox.
     */
    public String getHostname() {
        return host;
    }
    
    /**
     * Returns the port (or ports) of the sandbox.
     */
    public String getPort() {
        return port;
    }
    
    /**
     * Returns true if the sandbox is a Variant* sandbox.
     */
    public boolean isVariant() {
        return isVariant;
    }
    
    /**
     * Returns true if the sandbox is a Build* sandbox.
     */
    public boolean isBuild() {
        return isBuild;
    }
    
    /**
     * Returns the primary selected Integrity project name of the sandbox.
     */
    public String getProject() {
        return projectName;
    }

    
    /**
     * Returns the referred Integrity project of the sandbox.
     * This is not always the same as the sandbox's host project.
     */
    public String getReferredProject() {
    	return referredProjectName;
    }

    /**
     * Returns type informateion about the sandbox.
     * If the sandbox is a Variant* sandbox, returns the development path of the sandbox.
     * If the sandbox is a Build* sandbox, returns the revision of the sandbox.
     * Otherwise, returns an empty string.
     */
    public String getTypeInfo() {
        return typeInfo;
    }
    
    /**
     * Returns whether this sandbox is a subsandbox
     */
    public boolean isSubsandbox() {
        return parent != null;
    }
    
    /**
     * Returns whether this sandbox is shared
     */
    public boolean isShared() {
        return isShared;
    }
    
    /**
     * Returns the name of the parent sandbox.
     * Returns null if this is not a subsandbox.
     */
    public String getParentName() {
        return parent;
    }
    
    public boolean isPending() {
        return isPending;
    }
    
    /**
     * Indicates whether the given sandbox root is somehow related to this sandbox.
     */
    public boolean isRelatedTo( CmdRunnerCreator session, File sandboxRoot ) throws APIException {
        // File.equals compares pathnames as written, not canonical paths. Example: sandbox C with
        // parent B, whose parent is A. Checking A's root from C compares C, then fetches B and
        // compares it, then fetches A and matches. Each step up costs one sandbox-info query.
        if ( getSandboxFile().equals(sandboxRoot)) {
            return true;
        }
        // the other sandbox MUST be a subsandbox and this must
        // be the parent to be related!
        if ( getParentName() == null ) {
            return false;
        }
        // a parent path that is no longer a sandbox relates to nothing
        SandboxInfo parentInfo = getSandboxInfo(session, new File(getParentName()));
        return parentInfo != null && parentInfo.isRelatedTo(session, sandboxRoot);
        
    }
    
    /**
     * Name, host, port, project, shared flag, typeInfo and parent take part in the comparison.
     * Pending state, config path, checksum flag and referred project are ignored.
     */
    public boolean equals(Object obj) {
        if (obj instanceof SandboxInfo) {
            SandboxInfo sbx = (SandboxInfo) obj;
            if ( !getSandboxName().equals(sbx.getSandboxName()) ) return false;
            if ( !getHostname().equals(sbx.getHostname()) )       return false;
            if ( !getPort().equals(sbx.getPort()) )               return false;
            if ( !getProject().equals(sbx.getProject()) )         return false;
            if ( isShared() != sbx.isShared() )                   return false;
            if ( typeInfo == null ) {
                if ( sbx.typeInfo != null )                       return false;
            } else {
                if ( !typeInfo.equals(sbx.typeInfo) )             return false;
            }
            if ( getParentName() == null ) {
                if ( sbx.getParentName() != null )                return false;
            } else {
                if ( !getParentName().equals(sbx.getParentName()) ) return false;
            }
            return true;
        }
        return false;
    }
    
    public int hashCode() {
        // Uses only the absolute sandbox name, which equals also requires to match, so equal
        // objects share a hash code.
        return getSandboxName().hashCode();
    }
    
    public String getConfigPath() {
        return configPath;
    }
    
    public String getDevPath() {
        // A normal sandbox stores "" in typeInfo, but this getter and getBuildRevision report null
        // for it.
        return isVariant() ? typeInfo : null;
    }
    
    public String getBuildRevision() {
        return isBuild() ? typeInfo : null;
    }

    /**
     * Indicates whether the sandbox is computing checksums for binary files
     * 
     * @return Computing checksums or not
     */
    public boolean isComputeChecksums() {
        return computeChecksums;
    }
    
    public String getContext() {
        // The context of this Item is the parent sandbox name, so it is null for a top-level
        // sandbox.
        return getParentName();
    }

    public String getContext(String key) {
        return null;
    }

    /**
     * Always empty, because getContext(String) answers null for every key.
     */
    public Enumeration getContextKeys() {
        return new Enumeration() {
            public boolean hasMoreElements() {
                return false;
            }
            public Object nextElement() {
                return null;
            }
        };
    }

    public String getDisplayId() {
        return null;
    }

    public String getId() {
        // The id is the absolute sandbox path, so it matches what equals and hashCode use.
        return getSandboxName();
    }

    public String getModelType() {
        return "si.SandboxInfo";
    }

    public boolean contains(String id) {
        // Linear scan over the sixteen ids. Comparison is case-sensitive, so "ISVARIANT" is not
        // contained.
        for (int ii = 0; ii < fields.length; ii++) {
            if (fields[ii].equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Booleans are boxed, and sandboxName is returned as a File rather than a String. Example:
     * getField("isVariant") on a variant sandbox holds Boolean.TRUE. An unknown id throws
     * NoSuchElementException with no message.
     */
    public Field getField(String id) {
        Object value = null;
        
        if      (SANDBOX_FIELD.equals(id))      value = sandboxName;
        else if (PARENT_FIELD.equals(id))       value = parent;
        else if (HOST_FIELD.equals(id))         value = host;
        else if (PORT_FIELD.equals(id))         value = port;
        else if (PROJECT_FIELD.equals(id))      value = projectName;
        else if (REFERRED_PROJECT_FIELD.equals(id)) value = referredProjectName;
        else if (NORMAL_FIELD.equals(id))       value = isNormal ? Boolean.TRUE : Boolean.FALSE;
        else if (VARIANT_FIELD.equals(id))      value = isVariant ? Boolean.TRUE : Boolean.FALSE;
        else if (BUILD_FIELD.equals(id))        value = isBuild ? Boolean.TRUE : Boolean.FALSE;
        else if (DEV_PATH_FIELD.equals(id))     value = getDevPath();
        else if (BUILD_REVISION_FIELD.equals(id)) value = getBuildRevision();
        else if (SUB_SANDBOX_FIELD.equals(id))  value = isSubsandbox() ? Boolean.TRUE : Boolean.FALSE;
        else if (CONFIG_PATH_FIELD.equals(id))  value = configPath;
        else if (PENDING_FIELD.equals(id))      value = isPending ? Boolean.TRUE : Boolean.FALSE;
        else if (COMPUTE_CHECKSUMS_FIELD.equals(id)) value = computeChecksums ? Boolean.TRUE : Boolean.FALSE;
        else if (IS_SHARED_FIELD.equals(id))    value = isShared ? Boolean.TRUE : Boolean.FALSE;
        else throw new NoSuchElementException();
        
        SimpleResponseFactory factory = SimpleResponseFactory.getResponseFactory();
        ModifiableField field = factory.createField(id);
        field.setValue(value);
        return field;
    }

    public int getFieldListSize() {
        return fields.length;
    }

    public Iterator<Field> getFields() {
        // Each call builds new Field objects for all sixteen ids in array order.
        List<Field> itemFields = new ArrayList<>(fields.length);
        
        for (int ii = 0; ii < fields.length; ii++) {
            itemFields.add(getField(fields[ii]));
        }
        
        return itemFields.iterator();
    }

	private static SandboxInfo construct(Response r) throws APIException {
        // Only the first work item of the response is read. The response is expected to describe a
        // single sandbox.
        WorkItem currentWorkItem = r.getWorkItems().next();
        File sandboxName = new File(currentWorkItem.getField("sandboxName").getValueAsString());
    	// Some keys use the class constants and others use literal names. The literal names
    	// "pendingType", "projectType" and "revision" have no field constant here.
    	boolean computeChecksums = currentWorkItem.getField(COMPUTE_CHECKSUMS_FIELD).getBoolean();
        String server = currentWorkItem.getField("server").getValueAsString();
        String serverPort = currentWorkItem.getField("serverPort").getValueAsString();
        String siProjectName = currentWorkItem.getField("projectName").getValueAsString();
        String siReferredProjectName = currentWorkItem.getField(REFERRED_PROJECT_FIELD).getValueAsString();
        String parentSandbox = currentWorkItem.getField("sandboxParent").getValueAsString();
        String configPath = currentWorkItem.getField(CONFIG_PATH_FIELD).getValueAsString();
        String pendingStatus = currentWorkItem.getField("pendingType").getValueAsString();
        boolean isPending = false;
        // Any pending type whose text contains "pending" counts. A null pendingType means not
        // pending.
        if ( pendingStatus != null && pendingStatus.indexOf("pending") >= 0 ) {
        	isPending = true;
        }
        boolean isShared = currentWorkItem.getField(IS_SHARED_FIELD).getBoolean();

        String type = NORMAL_SANDBOX;
        String typeInfo = "";
        String projectType =  currentWorkItem.getField("projectType").getValueAsString();
        // The comparison is exact and case-sensitive, unlike the constructor's type check.
        // Example: projectType "Build" with a revision item whose id is "1.5" gives type build and
        // typeInfo "1.5". Any other project type stays normal with typeInfo "".
        if ( projectType.equals("Variant") ) {
            type = VARIANT_SANDBOX;
            typeInfo = currentWorkItem.getField("developmentPath").getItem().getId();
        } else if ( projectType.equals("Build") ) {
            type = BUILD_SANDBOX;
            typeInfo = currentWorkItem.getField("revision").getItem().getId();
        }

        return new SandboxInfo(sandboxName, server, serverPort, type, siProjectName, typeInfo, parentSandbox, isPending, configPath, siReferredProjectName, computeChecksums, isShared);
	}

	/**
	 * Creates a SandboxInfo object from the sandbox fields of a working file item,
	 * instead of calling si sandboxinfo again.
	 * 
	 * @param sandboxFields the sandbox fields, or null
	 * @return the SandboxInfo object, or null if no fields are given
	 */
	public static SandboxInfo createFromWFWI(Item sandboxFields) {
		// A null argument returns null without reading anything.
		SandboxInfo sandbox = null;
		if(sandboxFields != null){
			File sandboxName = new File(sandboxFields.getField(SANDBOX_FIELD).getValueAsString());
			boolean computeChecksums = sandboxFields.getField(COMPUTE_CHECKSUMS_FIELD).getBoolean();
	        String server = sandboxFields.getField(HOST_FIELD).getValueAsString();
	        String serverPort = sandboxFields.getField(PORT_FIELD).getValueAsString();
	        String siProjectName = sandboxFields.getField(PROJECT_FIELD).getValueAsString();
	        String siReferredProjectName = sandboxFields.getField(REFERRED_PROJECT_FIELD).getValueAsString();
	        String parentSandbox = sandboxFields.getField(PARENT_FIELD).getValueAsString();
	        String configPath = sandboxFields.getField(CONFIG_PATH_FIELD).getValueAsString();
	        boolean isPending = sandboxFields.getField(PENDING_FIELD).getBoolean();
	        boolean isVariant = sandboxFields.getField(VARIANT_FIELD).getBoolean();
	        boolean isBuild = sandboxFields.getField(BUILD_FIELD).getBoolean();
	        boolean isShared = sandboxFields.getField(IS_SHARED_FIELD).getBoolean();
	        String typeInfo="";
	        // Variant is checked first, so if both flags are set the development path wins. A
	        // normal sandbox keeps "".
	        if(isVariant)
	        	typeInfo = sandboxFields.getField(DEV_PATH_FIELD).getValueAsString();
	        else if (isBuild)
	        	typeInfo = sandboxFields.getField(BUILD_REVISION_FIELD).getValueAsString();
	        sandbox =  new SandboxInfo(sandboxName, server, serverPort, isVariant, isBuild, siProjectName, typeInfo, parentSandbox, isPending, configPath, siReferredProjectName, computeChecksums, isShared);
		}
		return sandbox;
	}
    
    /**
     * Returns a SandboxInfo object for the specified sandbox.
     * 
     * @param session A CmdRunnerCreator object.
     * @param sandboxPath The path of the sandbox.
     * 
     * @return A SandboxInfo object for the specified sandbox. If the specified path is not a sandbox, returns null.
     * 
     * @throws APIException If the sandbox information cannot be retrieved
     */
    public static SandboxInfo getSandboxInfo(CmdRunnerCreator session, File sandboxPath) throws APIException{
        // A new SICommands is created for each lookup, and isRelatedTo calls this once per parent
        // level.
        return getSandboxInfo(new SICommands(session, false), sandboxPath);
    }
    
    static SandboxInfo getSandboxInfo(SICommands si, File sandboxPath) throws APIException{
        try {
            Response sandboxInfo = null; 
            // File.isDirectory is also false for a path that does not exist, so such a path goes
            // through getSandboxInfoFromSandbox too.
            if ( !sandboxPath.isDirectory() ) {
                // not a directory: look up the sandbox through the file
                sandboxInfo = si.getSandboxInfoFromSandbox(sandboxPath.getAbsolutePath());
            } else {
                sandboxInfo = si.getSandboxInfo(sandboxPath.getAbsolutePath());
            }
            return construct(sandboxInfo);
        } catch ( InvalidCommandOptionException ex ) {
            // check the 'command-option' field
            boolean missingSandbox = false;
            try {
                // Only an invalid option named "sandbox" means the path is not a sandbox, and that
                // case returns null. A missing command-option field leaves missingSandbox false,
                // so the exception is rethrown. Any other APIException propagates unchanged.
                missingSandbox = "sandbox".equals(ex.getField("command-option").getValue());
            } catch ( NoSuchElementException ignore) {
            }
            if ( missingSandbox ) {
                // ok it is not a sandbox so it is not related to this sandbox
                return null;
            }
            // otherwise this was some other command option...re-throw the exception
            throw ex;
        }
    }	
    
}
