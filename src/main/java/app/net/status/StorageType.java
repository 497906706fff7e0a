package app.net.status;

/** 
 * Values that represents the transfer's output destination type.
 * 
 */
public enum StorageType 
{
	/**
	 * The transfer writes bytes in the memory buffer
	 */
	RAM_STORAGE,
	
	/**
	 * The transfer writes bytes in a file stored in mobile's storage
	 */
	FILE_STORAGE
}
