/*
 * Holds the message strings of the file service adapter. The same string is both logged and used
 * as the exception message, so clients see exactly these texts. EXCEPTION_OCCURED ends with a
 * space and is followed by an action phrase, giving for example "Exception occured while uploading
 * file".
 */
package com.wellato.adapter.fileservice.utils;

public final class FileServiceAdapterMessageCodes {

	/**
	 * Private constructor to prevent the creation of instances of this class.
	 */
	private FileServiceAdapterMessageCodes() {
	}

	public static final String PATH_TO_FILE_DOESNT_EXISTS = "The path to file doesn't exist";
	public static final String NOT_A_VALID_FOLDER = "The file path is not a valid directory";
	public static final String NOT_A_VALID_FILE_BUT_FOLDER = "The file path provided is not a valid file but directory";
	public static final String FILE_PATH_OUTSIDE_FOLDER = "The file path is not inside the expected directory";
	public static final String NOT_MULTIPART_CONTENT = "There is no multipart content in the request";
	public static final String FILENAME_CANNOT_BE_NULL_EMPTY = "Filename cannot be null or empty";
	public static final String FILE_UPLOADED_SUCCESSFULLY = "File uploaded successfully";
	public static final String FILE_DELETED_SUCCESSFULLY = "File deleted successfully";
	public static final String FILE_RENAMED_SUCCESSFULLY = "File renamed successfully";

	/**
	 * The upload path joins this message and the next one with " or " into a single message when
	 * no attributes field yields a path.
	 */
	public static final String ATTRIBUTES_KEY_NOT_PRESENT_IN_REQUEST = "attributes key is not present in request";
	public static final String ATTRIBUTES_KEY_NOT_SENT_BEFORE_FILE_KEY_IN_REQUEST = "attributes key is not sent before file key in request";
	public static final String FILE_KEY_NOT_PRESENT_IN_REQUEST = "file key is not present in request";
	public static final String ATTRIBUTES_FORM_FIELD_DOEST_CONTAIN_EXPECTED_KEYS = "Attributes form field doesn't contain expected keys";

	public static final String EXCEPTION_OCCURED = "Exception occured while ";

}
