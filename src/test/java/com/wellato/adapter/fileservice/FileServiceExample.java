package com.wellato.adapter.fileservice;

import com.wellato.adapter.fileservice.utils.FilePathComputationUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;

/**
 * The README's example: does a calling web service's part for the five jobs, on a mounted folder
 * and a local file given as arguments. It works in the service folder fileservice-example of the
 * mounted folder and deletes that folder at the end.
 */
public final class FileServiceExample {

    private static final String SERVICE = "fileservice-example";
    private static final String SECURITY_KEY = "example-key";

    private FileServiceExample() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: FileServiceExample <mounted folder> <local file>");
            System.exit(2);
        }
        File mounted = new File(args[0]).getAbsoluteFile();
        Path localFile = Paths.get(args[1]);
        String name = localFile.getFileName().toString();
        String mountedPath = mounted.getPath() + File.separator;
        String folder = mountedPath + FilePathComputationUtils.computeFilePathFromSvcAndOpn(SERVICE, SECURITY_KEY);
        // rename resolves its folder against the manager's base folder, so that is the mounted folder.
        ((DefaultFileSystemManager) VFS.getManager()).setBaseFile(mounted);
        FileServiceAdapter adapter = new FileServiceAdapterImpl();
        try {
            adapter.uploadBinary(mountedPath, new UploadRequest()
                    .formField("attributes", UploadRequest.attributes(SERVICE, SECURITY_KEY, name))
                    .fileField("file", name, Files.readAllBytes(localFile)).iterator());
            System.out.println("Uploaded " + name + " into " + folder);
            list(adapter, folder);

            ByteArrayOutputStream download = new ByteArrayOutputStream();
            adapter.downloadBinary(folder + name, download);
            System.out.println("Downloaded " + download.size() + " bytes");

            adapter.rename(SERVICE, SECURITY_KEY, name, "renamed-" + name);
            System.out.println("Renamed to renamed-" + name);
            list(adapter, folder);

            System.out.println("Deleted " + adapter.deleteBinary(mountedPath + SERVICE) + " entries");
        } catch (FileServiceDataAdapterException e) {
            System.err.println("Failed with status " + e.getStatusCode() + ": " + e.getMessage());
            System.exit(1);
        }
    }

    private static void list(FileServiceAdapter adapter, String folder) throws FileServiceDataAdapterException {
        for (FileEntity entity : adapter.listAllFileEntities(folder)) {
            System.out.println("  " + entity.getName() + "  " + entity.getType() + "  " + entity.getLastUpdatedDate()
                    + "  " + entity.getSizeInBytes());
        }
    }
}
