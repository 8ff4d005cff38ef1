package com.wellato.adapter.fileservice;

import java.io.OutputStream;
import java.util.List;

import org.apache.commons.fileupload.FileItemIterator;

/**
 * Interface which hold abstract methods for File Service Data Adapter for File operations such as listing of files, uploading,
 * downloading, deleting and rename of a file.
 *
 */
public interface FileServiceAdapter {

    public List<FileEntity> listAllFileEntities(String pathToFolder) throws FileServiceDataAdapterException;

    public void downloadBinary(String pathToFile, OutputStream outputStreamToWriteTo) throws FileServiceDataAdapterException;

    /**
     * The iterator is read in one forward pass, so the attributes field must come before the file
     * field.
     */
    public void uploadBinary(String mountedPath, FileItemIterator iter) throws FileServiceDataAdapterException;

    /**
     * Returns how many entries were removed; a folder is counted together with its descendants.
     */
    public int deleteBinary(String pathToFile) throws FileServiceDataAdapterException;

    public void rename(String serviceNameSpace, String securityKey, String oldFileName, String newFileName)
            throws FileServiceDataAdapterException;
}
