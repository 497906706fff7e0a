package app.net.listener;

import app.client.network.transfer.TransferResult;
import app.net.status.ErrorType;

/**
 * Interface that must be implemented by the listener of the transfer class.
 */
public interface TransferListener
{
	/**
	 * Invoked when the progress of an upload changes
	 * @param percent the part of the upload done, in percent (0 to 100)
	 * @param source the source object.
	 */
	void onUploadProgress(float percent, TransferResult source);

	/**
	 * Called once when an upload has finished; source holds its rate.
	 * @param source the source object.
	 */
	void onUploadFinished(TransferResult source);

	/**
	 * Called when the progress of a download changes
	 * @param percent the part of the download done, in percent (0 to 100).
	 * @param source the source object.
	 */
	void onDownloadProgress(float percent, TransferResult source);

	/**
	 * Called when an upload fails.
	 * @param err the type of the error that occurred
	 * @param msg the error message
	 */
	void onUploadError(ErrorType err, String msg);


	/**
	 * Called instead of an error when the transfer was stopped by force.
	 */
	void  onInterruption();

	/**
	 * Called once when a download has finished; source holds its rate.
	 * @param source the source connection
	 */
	void  onDownloadFinished(TransferResult source);

	/**
	 * Called when a download fails.
	 * @param errType the type of the failure
	 * @param err the failure message
	 */
	void onDownloadError(ErrorType errType, String err);

}
