/*
 * Callbacks the transfer tasks use to report progress, failure and success.
 */
package org.dornenor.simphy.download;

public interface ProgressListener
{

	public void onProgress(int percent, String message, Object data);

	public void onError(String message);

	public void onSuccess(String message, Object data);
}
