package mks.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Utility to create objects by reflection.
 */
public class ObjectCreator
{
	private static final ObjectCreator theInstance = new ObjectCreator();

	/**
	 * Returns the shared instance.
	 */
	public static ObjectCreator getInstance()
	{
		return theInstance;
	}
	/**
	 * Default constructor
	 */
	protected ObjectCreator() {}

	/**
	 * Creates an object with the default constructor of the class.
	 *
	 * @param className Fully qualified name of the class to be created.
	 * @return an instance of the class. Class should have a default constructor to work
	 * successfully.
	 */
	public Object createObject(java.lang.String className) throws ObjectCreationFailedException
	{
		return createObject(getClass(className));
	}


	/**
	 * Creates an object with the default constructor of the class.
	 *
	 * @param c the class to be created.
	 * @return an instance of the class. Class should have a default constructor to work
	 * successfully.
	 */
	public Object createObject(java.lang.Class c) throws ObjectCreationFailedException
	{
		return createObject(c, null, null);
	}


	/**
	 * Creates an object with the constructor with specified arguments of the
	 * class. Argument to the constructor's position and the method's position should match.
	 * Arguments should be of the same type as in the constructor to work properly
	 *
	 * @param className Fully qualified name of the class to be created.
	 * @param ctorArgs  Array of argument that identifies the constructor of the
	 * class.
	 * @return an instance of the class.
	 * @exception ObjectCreationFailedException if the classname can not be found or
	 *            if can't instantiate the class with specified arguments.
	 */
	public Object createObject(java.lang.String className, java.lang.Object[] ctorArgs)
		throws ObjectCreationFailedException
	{
		return createObject(getClass(className), ctorArgs);
	}


	/**
	 * Creates an object with the constructor with specified arguments of the
	 * class. Argument to the constructor's position and the method's position should match.
	 * Arguments should be of the same type as in the constructor to work properly.
	 *
	 * @param c the class to be created.
	 * @param ctorArgs  Array of argument that identifies the constructor of the
	 * class. Argument types should be same type in the method.
	 * @return an instance of the class.
	 * @exception ObjectCreationFailedException if can't instantiate the class with
	 *            specified arguments.
	 */
	public Object createObject(java.lang.Class c, java.lang.Object[] ctorArgs)
		throws ObjectCreationFailedException
	{
		Class[] clasArgs = null;
		if (ctorArgs != null)
		{
			clasArgs = new Class[ctorArgs.length];
			for (int i = 0; i < ctorArgs.length; i++)
			{
				clasArgs[i] = (ctorArgs[i] == null) ? null : ctorArgs[i].getClass();
			}
		}
		return createObject( c, ctorArgs, clasArgs );
	}

	/**
	 * Creates an object with the constructor with specified arguments of the
	 * class. Argument to the constructor's position and the method's position should match.
	 * But arguments do not have to be exactly same type, so arguments can be a subclass of the
	 * argument type declared for the constructor.
	 *
	 * @param className Fully qualified name of the class to be created.
	 * @param ctorArgs  Array of arguments passed to the constructor.
	 * @param clasArgs Array of Class object, indicates the constructor's parameter types
	 *
	 * @return an instance of the class.
	 * @exception ObjectCreationFailedException if the classname can not be found or
	 *            if can't instantiate the class with specified arguments.
	 */
	public Object createObject(java.lang.String className, java.lang.Object[] ctorArgs,
		            java.lang.Class[] clasArgs)
		throws ObjectCreationFailedException
	{
		return createObject( getClass(className),ctorArgs, clasArgs);
	}

	/**
	 * Creates an object with the constructor with specified arguments of the
	 * class. Argument to the constructor's position and the method's position should match.
	 * But arguments do not have to be exactly same type, so arguments can be a subclass of the
	 * argument type declared for the constructor.
	 *
	 * @param c the class to be created.
	 * @param ctorArgs  Array of arguments passed to the constructor.
	 * @param clasArgs Array of Class object, indicates the constructor's parameter types
	 *
	 * @return an instance of the class.
	 * @exception ObjectCreationFailedException if can't instantiate the class with
	 *            specified arguments.
	 */
	public Object createObject(java.lang.Class c, java.lang.Object[] ctorArgs,
		            java.lang.Class[] clasArgs)
		throws ObjectCreationFailedException
	{
		boolean validArgs = false;
		if ( (clasArgs != null) && (ctorArgs != null) )
		{
			validArgs = (clasArgs.length == ctorArgs.length);
		}
		else
		{
			validArgs = ( (clasArgs == null) && (ctorArgs == null) );
		}

		if ( ! validArgs)
		{
			java.lang.Object[] args = new java.lang.Object[] {
				c.getName(),
				buildParameters(ctorArgs),
				buildParameters(clasArgs)};

			throw new ObjectCreationFailedException("ARRAY_MISMATCH", args);
		}

		try
		{
			Constructor ctor  = c.getConstructor(clasArgs);
			return ctor.newInstance(ctorArgs);
		}
		catch (InstantiationException ex)
		{
			java.lang.Object[] args = new java.lang.Object[] {
				c.getName()};

			throw new ObjectCreationFailedException("INSTANTIATION_FAILED", args);
		}
		catch (IllegalAccessException ex)
		{
			java.lang.Object[] args = new java.lang.Object[] {
				c.getName()};

			throw new ObjectCreationFailedException("DEFAULT_CTOR_INACCESSIBLE", args);
		}
		catch (IllegalArgumentException ex)
		{
			java.lang.Object[] args = new java.lang.Object[] {
				c.getName()};

			throw new ObjectCreationFailedException("ILLEGAL_ARGUMENT", args);
		}
		catch (NoSuchMethodException e)
		{
			java.lang.String ctorParams = buildParameters(ctorArgs);
			java.lang.String clasParams = buildParameters(clasArgs);
			java.lang.Object[] args = new java.lang.Object[]
			{c.getName(), ctorParams, clasParams};
			throw new ObjectCreationFailedException("NO_CTOR", args);
		}
		catch ( InvocationTargetException e)
		{
			throw new ObjectCreationFailedException( e.getTargetException());
		}
		catch (NoSuchMethodError error)
		{
			java.lang.Object[] args = new java.lang.Object[] {
				c.getName()};
			throw new ObjectCreationFailedException("NO_DEFAULT_CTOR", args);
		}
	}

	/**
	* Tries to find a class of the given name.
	*
	* @param className Fully qualified name of the class
	* @exception ObjectCreationFailedException if class can not be found with the given name
	*            or its initialization fails.
	*/
	public static java.lang.Class getClass(java.lang.String className)
		throws ObjectCreationFailedException
	{
		try
		{
			return java.lang.Class.forName(className);
		}
		catch (ClassNotFoundException ex)
		{
			throw new ObjectCreationFailedException("CLASS_NOT_FOUND", new java.lang.Object[] {className});
		}
		catch (ExceptionInInitializerError err)
		{
			java.lang.Object[] args = new java.lang.Object[] {
				className,
				err.getException() };
				throw new ObjectCreationFailedException("ERROR_IN_CLASS_CREATION", args);
		}
	}

	private java.lang.String buildParameters( java.lang.Object[] ctorArgs )
	{
		if ((ctorArgs != null) && (ctorArgs.length != 0))
		{
			java.lang.StringBuffer ctorParams = new java.lang.StringBuffer("(");
			for (int i = 0; i < ctorArgs.length-1; i++)
			{
				ctorParams.append( (ctorArgs[i] == null) ? "null" : ctorArgs[i].getClass().getName() );
				ctorParams.append(", ");
			}
			ctorParams.append( (ctorArgs[ctorArgs.length-1] == null) ? "null" : ctorArgs[ctorArgs.length-1].getClass().getName() );
			ctorParams.append(")");
			return ctorParams.toString();
		}
		else
			return "()";
	}

	private java.lang.String buildParameters( java.lang.Class[] clasArgs )
	{
		if ((clasArgs != null) && (clasArgs.length != 0))
		{
			java.lang.StringBuffer clasParams = new java.lang.StringBuffer("(");
			for (int i = 0; i < clasArgs.length-1; i++)
			{
				clasParams.append( (clasArgs[i] == null) ? "null" : clasArgs[i].getName() );
				clasParams.append(", ");
			}
			clasParams.append( (clasArgs[clasArgs.length-1] == null) ? "null" : clasArgs[clasArgs.length-1].getName() );
			clasParams.append(")");
			return clasParams.toString();
		}
		else
			return "()";
	}

}
