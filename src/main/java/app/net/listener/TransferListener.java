package app.net.listener;

import app.net.Transfer;
import app.net.status.ErrorType;

/**
 * Interface that must be implemented by the listener of the transfer class.
 */
public interface TransferListener
{
	/**
	 * Invoked when the progress of the operation will change
	 * @param transferred the number of bytes that were transferred since the last call
	 * @param source the source object.
	 */
	void onProgress(float transferred, Transfer source);

	/**
	 * Called once when the transfer operation will begin.
	 * @param source the source object.
	 */
	void onBegin(Transfer source);

	/**
	 * Called when the transfer rate has changed
	 * @param rate the current transfer rate in bytes/s.
	 * @param source the source object.
	 */
	void onRateChanged(float rate, Transfer source);

	/**
	 * Called when an error occurs but does not terminate the transfer operation.
	 * @param err the type of the error that occurred
	 * @param msg the error message
	 */
	void onError(ErrorType err, String msg);


	/**
	 * Called when the operation completed successfully.
	 */
	void  onComplete();

	/**
	 * This method is invoked when the transfer was explicitly cancelled.
	 * @param source the source connection
	 */
	void  onCancel(Transfer source);

	/**
	 * Invoked when the service has become unreachable.
	 * @param errType the type of the failure
	 * @param err the failure message
	 */
	void onFailure(ErrorType errType, String err);

}
