/*
 * Carries out list, download, upload, delete and rename operations on paths resolved through the
 * Apache Commons VFS manager, and holds no state apart from a static logger. Each method resolves
 * its path strings, checks that the target exists and is of the right kind, performs the operation
 * and closes the resolved FileObjects before it returns. Validation failures become a
 * FileServiceDataAdapterException with status 400, and VFS or I/O failures are logged and rethrown
 * with status 500. Upload and rename build their target paths through FilePathComputationUtils,
 * and they refuse any target whose resolved name does not lie under the base folder.
 */
package com.wellato.adapter.fileservice;

import com.wellato.adapter.fileservice.utils.DateFormatUtils;
import com.wellato.adapter.fileservice.utils.FilePathComputationUtils;
import com.wellato.adapter.fileservice.utils.FileServiceAdapterMessageCodes;
import com.wellato.adapter.fileservice.utils.FileServiceConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.NameScope;
import org.apache.commons.vfs2.VFS;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FileServiceAdapterImpl is a Java class which implements methods defined in FileServiceAdapter Interface.
 * 
 */
public class FileServiceAdapterImpl implements FileServiceAdapter {

    private final static Logger LOGGER = LogManager.getLogger(FileServiceAdapterImpl.class);
    
    /**
     * Builds one FileEntity for each direct child of the folder, in the order getChildren returns
     * them, so an empty folder gives an empty list. A missing path or a path that is a plain file
     * is rejected with 400.
     */
    @Override
    public List<FileEntity> listAllFileEntities(String pathToFolder) throws FileServiceDataAdapterException {
        LOGGER.debug("Entering ListFileEntities method");

        List<FileEntity> fileList = new ArrayList<>();
        FileObject file = null;
        try {
            file = VFS.getManager().resolveFile(pathToFolder);
            if (!file.exists()) {
                LOGGER.error(FileServiceAdapterMessageCodes.PATH_TO_FILE_DOESNT_EXISTS);
                throw new FileServiceDataAdapterException(FileServiceAdapterMessageCodes.PATH_TO_FILE_DOESNT_EXISTS, 400);
            } else if (file.isFile()) {
                LOGGER.error(FileServiceAdapterMessageCodes.NOT_A_VALID_FOLDER);
                throw new FileServiceDataAdapterException(FileServiceAdapterMessageCodes.NOT_A_VALID_FOLDER, 400);
            }

            LOGGER.info("FilePath is a valid folder");
            FileObject[] filesInsideFolder = file.getChildren();

            // iterating childrens of a folder
            LOGGER.debug("Computing FileEntityArrayList");
            for (int i = 0; i < filesInsideFolder.length; i++) {
                FileEntity entity = new FileEntity();
                entity.setName(filesInsideFolder[i].getName().getBaseName());
                entity.setType(filesInsideFolder[i].getType());
                // The child's last-modified time in epoch milliseconds is turned into a
                // minute-precision timestamp with a zone offset.
                entity.setLastUpdatedDate(DateFormatUtils.getDateInISOFormat(filesInsideFolder[i].getContent().getLastModifiedTime()));

                // Only plain files get a size, so entries for folders leave it unset.
                if (filesInsideFolder[i].isFile()) {
                    entity.setSizeInBytes(filesInsideFolder[i].getContent().getSize());
                }
                // Each child is closed as soon as its values are read, and the parent folder is
                // closed later in finally.
                filesInsideFolder[i].close();
                fileList.add(entity);
            }
        } catch (FileSystemException e) {
            LOGGER.error(e, e);
            throw new FileServiceDataAdapterException(FileServiceAdapterMessageCodes.EXCEPTION_OCCURED + "listing files", e, 500);
        } finally {
            // closeQuietly ignores null, which is what file holds when resolveFile itself threw.
            IOUtils.closeQuietly(file);
            LOGGER.debug("Exiting ListFileEntities method");
        }
        return fileList;
    }

    /**
     * Copies the whole file into the caller's stream. The caller keeps ownership of
     * outputStreamToWriteTo, which is not flushed or closed here.
     */
    @Override
    public void downloadBinary(String pathToFile, OutputStream outputStreamToWriteTo)
            throws FileServiceDataAdapterException {
        LOGGER.debug("Entering DownloadBinary method");
        FileObject file = null;
        try {
            file = VFS.getManager().resolveFile(pathToFile);
            if (!file.exists()) {
                LOGGER.error(FileServiceAdapterMessageCodes.PATH_TO_FILE_DOESNT_EXISTS);
                throw new FileServiceDataAdapterException(FileServiceAdapterMessageCodes.PATH_TO_FILE_DOESNT_EXISTS, 400);
            } else if (file.isFolder()) {
                LOGGER.error(FileServiceAdapterMessageCodes.NOT_A_VALID_FILE_BUT_FOLDER);
                throw new FileServiceDataAdapterException(FileServiceAdapterMessageCodes.NOT_A_VALID_FILE_BUT_FOLDER, 400);
            }

            IOUtils.copy(file.getContent().getInputStream(), outputStreamToWriteTo);

        } catch (IOException | NullPointerException e) {
            LOGGER.error(e, e);
            throw new FileServiceDataAdapterException(FileServiceAdapterMessageCodes.EXCEPTION_OCCURED + "downloading file", e, 500);
        } finally {
            IOUtils.closeQuietly(file);
            LOGGER.debug("Exiting DownloadBinary method");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.wellato.adapter.fileservice.FileServiceAdapter#uploadBinary(java.lang.String,
     * org.apache.commons.fileupload.FileItemIterator)
     */
    @Override
    public void uploadBinary(String mountedPath, FileItemIterator iter) throws FileServiceDataAdapterException {
        // The upload reads the single multipart iterator in two passes that share its position.
        // Parsing consumes parts up to the attributes field, and getFileInputStream carries on
        // from there, so a file part sent before attributes has already been skipped and the
        // request ends with the file-key error.
        LOGGER.debug("Entering UploadBinary method");
        
        String pathForFileUpload = null;

        // Get Attributes key from FileItemIterator, parse it & compute FileObject which
        // corresponds to file to be uploaded

        pathForFileUpload = FilePathComputationUtils.parseFileItemIteratorRequest(iter);

        // The computed path is always non-blank once an attributes field was parsed, so blank here
        // means the iterator ran out without finding one.
        if (StringUtils.isBlank(pathForFileUpload)) {
            LOGGER.error(FileServiceAdapterMessageCodes.ATTRIBUTES_KEY_NOT_PRESENT_IN_REQUEST
                    + " or " + FileServiceAdapterMessageCodes.ATTRIBUTES_KEY_NOT_SENT_BEFORE_FILE_KEY_IN_REQUEST);
            throw new FileServiceDataAdapterException(FileServiceAdapterMessageCodes.ATTRIBUTES_KEY_NOT_PRESENT_IN_REQUEST
                    + " or " + FileServiceAdapterMessageCodes.ATTRIBUTES_KEY_NOT_SENT_BEFORE_FILE_KEY_IN_REQUEST, 400);
        }
        LOGGER.debug("FilePath is computed based on attributes Key");

        // upload data to file; closing the file also closes its content streams
        try (InputStream inputStream = getFileInputStream(iter);
                FileObject baseFolder = VFS.getManager().resolveFile(mountedPath);
                FileObject file = VFS.getManager().resolveFile(mountedPath + pathForFileUpload);) {
            
            // Containment is judged on the resolved names, so a file name whose ".." segments
            // climb above mountedPath is rejected with 400 before anything is created or written.
            if (!isInsideFolder(baseFolder, file)) {
                LOGGER.error(FileServiceAdapterMessageCodes.FILE_PATH_OUTSIDE_FOLDER);
                throw new FileServiceDataAdapterException(FileServiceAdapterMessageCodes.FILE_PATH_OUTSIDE_FOLDER, 400);
            }
            // A null stream means no non-form part named "file" followed the attributes field.
            if (inputStream != null) {
                // createFile also creates any missing parent folders and does nothing if the file
                // already exists; the output stream then replaces the old content.
                file.createFile();
                FileContent outputFileContent = file.getContent();
                OutputStream outputStream = outputFileContent.getOutputStream();
                IOUtils.copy(inputStream, outputStream);
                outputStream.flush();
            } else {
                LOGGER.error(FileServiceAdapterMessageCodes.FILE_KEY_NOT_PRESENT_IN_REQUEST);
                throw new FileServiceDataAdapterException(FileServiceAdapterMessageCodes.FILE_KEY_NOT_PRESENT_IN_REQUEST, 400);
            }
        } catch (IOException e) {
            LOGGER.error(e, e);
            throw new FileServiceDataAdapterException(FileServiceAdapterMessageCodes.EXCEPTION_OCCURED + "uploading file", e, 500);
        }
    }

    /**
     * deleteAll removes the target and, for a folder, all of its descendants, and it returns how
     * many were deleted, so a folder path can return more than one.
     */
    @Override
    public int deleteBinary(String pathToFile) throws FileServiceDataAdapterException {
        LOGGER.debug("Entering deleteBinary method");

        try (FileObject file = VFS.getManager().resolveFile(pathToFile);) {
            if (!file.exists()) {
                LOGGER.error(FileServiceAdapterMessageCodes.PATH_TO_FILE_DOESNT_EXISTS);
                throw new FileServiceDataAdapterException(FileServiceAdapterMessageCodes.PATH_TO_FILE_DOESNT_EXISTS, 400);
            }
            int noOfFilesDeleted = file.deleteAll();
            LOGGER.debug("Exiting deleteBinary method");
            return noOfFilesDeleted;

        } catch (FileSystemException e) {
            LOGGER.error(e, e);
            throw new FileServiceDataAdapterException(FileServiceAdapterMessageCodes.EXCEPTION_OCCURED + "deleting file", e, 500);
        }
    }

    /**
     * Both names are appended to the same base path derived from the namespace and the security
     * key. Containment of both targets is checked before existence, so an outside path reports the
     * outside-folder error even when the file is missing.
     */
    @Override
    public void rename(String serviceNameSpace, String securityKey, String oldFileName, String newFileName)
            throws FileServiceDataAdapterException {
        LOGGER.debug("Entering renameBinary method");

        String filePathFromSvcAndSecurityKey = FilePathComputationUtils.computeFilePathFromSvcAndOpn(serviceNameSpace,
                securityKey);
        String filePath = filePathFromSvcAndSecurityKey + oldFileName;
        String renamedFilePath = filePathFromSvcAndSecurityKey + newFileName;

        FileObject baseFolder = null;
        FileObject file = null;
        FileObject renamedFile = null;
        try {
            baseFolder = VFS.getManager().resolveFile(filePathFromSvcAndSecurityKey);
            file = VFS.getManager().resolveFile(filePath);
            renamedFile = VFS.getManager().resolveFile(renamedFilePath);
            if (!isInsideFolder(baseFolder, file) || !isInsideFolder(baseFolder, renamedFile)) {
                LOGGER.error(FileServiceAdapterMessageCodes.FILE_PATH_OUTSIDE_FOLDER);
                throw new FileServiceDataAdapterException(FileServiceAdapterMessageCodes.FILE_PATH_OUTSIDE_FOLDER, 400);
            }
            if (!file.exists()) {
                LOGGER.error(FileServiceAdapterMessageCodes.PATH_TO_FILE_DOESNT_EXISTS);
                throw new FileServiceDataAdapterException(FileServiceAdapterMessageCodes.PATH_TO_FILE_DOESNT_EXISTS, 400);
            }

            file.moveTo(renamedFile);

        } catch (FileSystemException e) {
            LOGGER.error(e, e);
            throw new FileServiceDataAdapterException(FileServiceAdapterMessageCodes.EXCEPTION_OCCURED + "renaming file", e, 500);
        } finally {
            // Closing runs on every exit, and a null left by a resolution that failed partway is
            // ignored.
            IOUtils.closeQuietly(file);
            IOUtils.closeQuietly(renamedFile);
            IOUtils.closeQuietly(baseFolder);
            LOGGER.debug("Exiting RenameBinary method");
        }

    }

    /**
     * Compares names only, without touching the file system. DESCENDENT scope excludes the folder
     * itself, so a path equal to the base folder counts as outside.
     */
    private static boolean isInsideFolder(FileObject folder, FileObject file) {
        return folder.getName().isDescendent(file.getName(), NameScope.DESCENDENT);
    }

    /**
     * Continues iterating from wherever the previous pass stopped and returns the stream of the
     * first non-form part named "file". That stream stays tied to the iterator, so it must be read
     * before the iterator is advanced again.
     */
    private InputStream getFileInputStream(FileItemIterator iter) throws FileServiceDataAdapterException {
        try {
            // Iterate on a FileItemStream until we get a FileItem of file type or
            // Iterator exhausts all the elements
            while (iter.hasNext()) {
                final FileItemStream item = iter.next();
                if (!item.isFormField() && FileServiceConstants.FILE_KEY.equals(item.getFieldName())) {
                    LOGGER.debug("File key is found in attributes form field");
                    return item.openStream();
                }
            }
        } catch (FileUploadException | IOException e) {
            LOGGER.error(e, e);
            throw new FileServiceDataAdapterException(FileServiceAdapterMessageCodes.EXCEPTION_OCCURED + "uploading file", e, 500);
        }
        // Returning null rather than throwing lets uploadBinary report the missing file part with
        // its own 400 message.
        return null;
    }

}
