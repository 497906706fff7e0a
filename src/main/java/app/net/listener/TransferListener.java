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
	 * @param transferred the part of the upload done, in percent (0 to 100)
	 * @param source the source object.
	 */
	void onProgress(float transferred, TransferResult source);

	/**
	 * Called once when an upload has finished; source holds its rate.
	 * @param source the source object.
	 */
	void onBegin(TransferResult source);

	/**
	 * Called when the progress of a download changes
	 * @param rate the part of the download done, in percent (0 to 100).
	 * @param source the source object.
	 */
	void onRateChanged(float rate, TransferResult source);

	/**
	 * Called when an upload fails.
	 * @param err the type of the error that occurred
	 * @param msg the error message
	 */
	void onError(ErrorType err, String msg);


	/**
	 * Called instead of an error when the transfer was stopped by force.
	 */
	void  onComplete();

	/**
	 * Called once when a download has finished; source holds its rate.
	 * @param source the source connection
	 */
	void  onCancel(TransferResult source);

	/**
	 * Called when a download fails.
	 * @param errType the type of the failure
	 * @param err the failure message
	 */
	void onFailure(ErrorType errType, String err);

}
