/*
 * Holds the part names and JSON keys that request parsing matches exactly and case-sensitively,
 * together with shared chunk sizes and entity labels.
 */
package com.wellato.adapter.fileservice.utils;

public final class FileServiceConstants {

	/**
	 * Private constructor to prevent the creation of instances of this class.
	 */
	private FileServiceConstants() {
	}

	/*
	 * All String Constants in this class is related to FileService
	 */

	public static final int CHUNKSIZE_USED_TO_READ_UPLOADED_FILE = 4096;
	public static final int CHUNKSIZE_USED_TO_READ_DOWNLOADED_FILE = 4096;
	
	/**
	 * Names of the multipart parts: the "attributes" form field must come before the non-form
	 * "file" part.
	 */
	public static final String ATTRIBUTES_KEY = "attributes";
	public static final String FILE_KEY = "file";
	/**
	 * Keys read from the attributes JSON body, each of whose values is decrypted before use.
	 */
	public static final String SERVICE_NAME_SPACE_KEY = "serviceNameSpace";
	public static final String SECURITY_KEY = "securityKey";
	public static final String FILENAME_WITH_EXTENSION_KEY = "fileNameWithExtension";
	public static final String RENAME_FILENAME_WITH_EXTENSION_KEY = "renameFileNameWithExtension";

	public static final String FILE_ENTITY_NAME_KEY = "Name";
	public static final String FILE_ENTITY_TYPE_KEY = "Type";
	public static final String FILE_ENTITY_LAST_UPDATED_TIME_KEY = "LastUpdatedTime";
	public static final String FILE_ENTITY_SIZE_IN_BYTES_KEY = "SizeInBytes";
	public static final String FILE_ENTITY_NUMBER_OF_FILES_KEY = "Number Of Files";
	public static final String FILE_ENTITY_FILES_KEY = "files";
}
