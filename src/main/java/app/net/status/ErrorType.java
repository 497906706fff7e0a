package app.net.status;

/**
 * Values that denote the cause of the error that occurred during transfer operation.
 */
public enum ErrorType 
{
	/**
	 * Invalid Http response from the server
	 */
	INVALID_HTTP_RESPONSE,
	
	/**
	 * Remote host terminated the socket connection
	 */
	SOCKET_ERROR,
	
	/**
	 * A blocking socket operation has reached its timeout
	 */
	SOCKET_TIMEOUT,
	
	/**
	 * Invalid http request parameters
	 */
	CONNECTION_ERROR
}//end enum
