/*
 * Checked exception with a message, caught separately by the transfer tasks.
 */
package org.dornenor.simphy.download;

public class TransferException extends Exception
{
	public TransferException(String inMessage)
	{
		super(inMessage);
	}
}
