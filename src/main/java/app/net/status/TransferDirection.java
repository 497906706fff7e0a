package app.net.status;

/**
 * Values that represents the transfer's direction.
 * 
 */
public enum TransferDirection 
{
	/**
	 * The Transfer was initialized but did not transferred any bytes yet
	 */
	NONE,
	
	/**
	 * Downloads bytes from a remote source to this application
	 */
	DOWNLOAD,
	
	/**
	 * Uploads bytes to a remote source from this application
	 */
	UPLOAD
}//end enum
