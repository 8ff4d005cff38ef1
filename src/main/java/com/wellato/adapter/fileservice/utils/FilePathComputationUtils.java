/*
 * Builds the relative storage paths used for uploads and renames: the service namespace, then the
 * CRC32 of the security key, each followed by "//", and then the file name. For uploads it scans
 * the multipart iterator for the "attributes" form field, parses that field's JSON, decrypts the
 * three values with EncryptDecryptText and assembles the path, which callers prefix with their
 * mount path. Failures become a FileServiceDataAdapterException, with 400 for bad attributes
 * content and 500 for stream errors.
 */
package com.wellato.adapter.fileservice.utils;

import com.wellato.adapter.commons.security.EncryptDecryptText;
import com.wellato.adapter.fileservice.FileServiceDataAdapterException;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public final class FilePathComputationUtils {

    private static final Logger LOGGER = LogManager.getLogger(FilePathComputationUtils.class);
    private static final String DELIMITER = "//";

    private FilePathComputationUtils() {
    }
    
    /**
     * Each part is added only when it is non-blank. Namespace "svc" with a security key gives
     * "svc//" plus the CRC32 decimal plus "//". A blank key gives "svc//", and two blank inputs
     * give "", which puts the file name directly under the caller's base.
     */
    public static String computeFilePathFromSvcAndOpn(String serviceNameSpace, String securityKey) {

        LOGGER.trace("Trying to compute filePath from Svc and Operation Name Space");
        String filePath = "";
        if (StringUtils.isNotBlank(serviceNameSpace)) {
            filePath += serviceNameSpace + DELIMITER;
        }
        if (StringUtils.isNotBlank(securityKey)) {
            // The CRC32 value is appended as its decimal digits; getValue returns the unsigned
            // 32-bit checksum as a long, so it is never negative.
            filePath += FilePathComputationUtils.getCRC32Hash(securityKey) + DELIMITER;
        }
        return filePath;
    }

    /**
     * Stops at the first form field named "attributes" and returns its path, or null if the
     * iterator runs out first. The iterator is left positioned just after that field so the caller
     * can keep reading.
     */
    public static String parseFileItemIteratorRequest(FileItemIterator iter)
            throws FileServiceDataAdapterException {

        // If here attributes key is not sent in request, then pathForFileUpload will
        // remain null & returned from here
        String pathForFileUpload = null;

        // Iterate on a FileItemStream until we get a FileItem of form type/formfield
        // with name "attributes" or Iterator exhausts all the elements
        try {
            while (iter.hasNext()) {
                final FileItemStream item = iter.next();
                if (item.isFormField() && FileServiceConstants.ATTRIBUTES_KEY.equals(item.getFieldName())) {

                    LOGGER.debug("Attributes key is found in the request");
                    pathForFileUpload = FilePathComputationUtils.getAttributesFromRequest(item);
                    // Stopping here leaves the remaining parts, including the file part, unread
                    // for the next pass over the iterator.
                    break;
                }
            }
        } catch (FileUploadException | IOException e) {
            LOGGER.error(e, e);
            throw new FileServiceDataAdapterException(FileServiceAdapterMessageCodes.EXCEPTION_OCCURED + "uploading file", e, 500);
        }
        return pathForFileUpload;
    }
    

    private static long getCRC32Hash(String input) {

        CRC32 crc32 = new CRC32();
        // getBytes uses the platform default charset, so the checksum of a non-ASCII key depends
        // on that charset.
        crc32.update(input.getBytes());
        return crc32.getValue();
    }
    
    
    /**
     * Reads the attributes part as text and parses it as JSON. It decrypts the namespace, security
     * key and file name and returns the namespace and key prefix followed by the file name.
     */
    private static String getAttributesFromRequest(FileItemStream item) throws FileServiceDataAdapterException {
        
        // Get Value from attributes key as Inputstream, convert into String
        // and then JSONObject
        
        String attributesBody = null;
        String serviceNameSpace = null;
        String securityKey = null;
        String fileNameWithExtension = null;
        
        InputStream stream = null;
        try {
            stream = item.openStream();
            // The whole part is read into memory before the stream is closed, because a part's
            // data cannot be read again once the iterator moves on.
            attributesBody = Streams.asString(stream);
        } catch (IOException e) {
            LOGGER.error(e, e);
            throw new FileServiceDataAdapterException(FileServiceAdapterMessageCodes.EXCEPTION_OCCURED + "uploading file", e, 500);
        } finally {
            IOUtils.closeQuietly(stream);
        }

        try {
            // A body that is not a JSON object, or that lacks any of the three keys, throws
            // JSONException and is reported as 400.
            JSONObject attributesJson = new JSONObject(attributesBody);
            // Get individual parts from attributes key like serviceNameSpace, securityKey &
            // fileNameWithExtension
            serviceNameSpace = EncryptDecryptText.getInstance().decryptText(attributesJson.getString(FileServiceConstants.SERVICE_NAME_SPACE_KEY));
            securityKey = EncryptDecryptText.getInstance().decryptText(attributesJson.getString(FileServiceConstants.SECURITY_KEY));
            fileNameWithExtension = EncryptDecryptText.getInstance().decryptText(
                    attributesJson.getString(FileServiceConstants.FILENAME_WITH_EXTENSION_KEY));
        } catch (JSONException e) {
            LOGGER.error(e, e);
            throw new FileServiceDataAdapterException(FileServiceAdapterMessageCodes.ATTRIBUTES_FORM_FIELD_DOEST_CONTAIN_EXPECTED_KEYS, e, 400);
        }

        // Only the file name is required; a blank namespace or key just drops that segment from
        // the path.
        if (StringUtils.isBlank(fileNameWithExtension)) {
            LOGGER.error(FileServiceAdapterMessageCodes.FILENAME_CANNOT_BE_NULL_EMPTY);
            throw new FileServiceDataAdapterException(FileServiceAdapterMessageCodes.FILENAME_CANNOT_BE_NULL_EMPTY, 400);
        }

        // For example, the result is "svc//" plus the checksum plus "//report.pdf".
        return FilePathComputationUtils.computeFilePathFromSvcAndOpn(serviceNameSpace, securityKey) + fileNameWithExtension;
    }
    
}
