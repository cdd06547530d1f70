/*
 * MKSException subtype with no message token, optionally wrapping a cause.
 */
package mks.util;

public class QueueDisposedException extends mks.util.MKSException
{
	static final long serialVersionUID = 2510385979978534075L;

	public QueueDisposedException()
	{super();}

	public QueueDisposedException(java.lang.Throwable ex)
	{super(ex);}

}
