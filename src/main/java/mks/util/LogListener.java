package mks.util;

public interface LogListener extends java.util.EventListener
{

	void logMessage(java.lang.Class klass, java.lang.Object oid, java.lang.String category, int level, java.lang.Object text, java.lang.String text2);

	void logException(java.lang.Class klass, java.lang.Object oid, java.lang.String category, int level, java.lang.Object text, java.lang.Throwable throwable);

	/**
	 * Called before log message's sent to log listener. The listener can then
	 * decide the listener is intereted in category and level and if there is
	 * no interest return FALSE result. In this case message will not be
	 * generated and sent to listener.
	 *
	 * @param category category of the message
	 * @param level    level of the message
	 * @return TRUE process message, FALSE drop message
	 */
	boolean willLogMessage(java.lang.String category, int level);

	/**
	 * Called before log exception's sent to log listener. The listener can then
	 * decide the listener is intereted in category and level and if there is
	 * no interest return FALSE result. In this case exception will not be
	 * generated and sent to listener.
	 *
	 * @param category category of the message
	 * @param level    level of the message
	 * @return TRUE process exception, FALSE drop
	 */
	boolean willLogException(java.lang.String category, int level);

}
