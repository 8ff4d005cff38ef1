/*
 * Tests FileServiceAdapterImpl on a JUnit temporary folder that serves as the mounted folder. Each
 * test lays out files with write, calls one adapter method, and then checks either the disk or,
 * through assertBadRequest, the FileServiceDataAdapterException it throws. Uploads pass through
 * UploadRequest, which builds and parses a real multipart body with encrypted attributes, so the
 * attributes field has to come before the file field. The VFS manager is shared by the whole JVM,
 * so its base folder is reset to the current temporary folder before each test.
 */
package com.wellato.adapter.fileservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellato.adapter.fileservice.utils.FileServiceAdapterMessageCodes;
import com.wellato.adapter.fileservice.utils.FileServiceConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class FileServiceAdapterImplTest {

    /** CRC32 of "key", in decimal: the folder that securityKey "key" maps to. */
    private static final String KEY_FOLDER = "2324736937";
    /**
     * Five UTF-8 bytes, so the file sizes asserted below come to 5.
     */
    private static final byte[] CONTENT = "hello".getBytes(StandardCharsets.UTF_8);

    /**
     * JUnit makes a new empty folder for each test and removes it afterwards, so tests never see
     * each other's files.
     */
    @TempDir
    Path mounted;

    /**
     * JUnit builds a new test instance for each test method by default, so each test also gets its
     * own adapter.
     */
    private final FileServiceAdapter adapter = new FileServiceAdapterImpl();

    /**
     * VFS.getManager returns one manager for the whole JVM, so without this reset it would keep
     * the previous test's folder, which is already deleted.
     */
    @BeforeEach
    void mountFolder() throws Exception {
        // rename resolves its relative folder against the manager's base folder.
        ((DefaultFileSystemManager) VFS.getManager()).setBaseFile(mounted.toFile());
    }

    private String mountedPath() {
        // The mounted folder with a trailing separator, the form uploadBinary is given here and in
        // the example.
        return mounted.toString() + File.separator;
    }

    private Path write(Path file) throws Exception {
        // Parent folders are created first, so a nested path such as sub/inner.txt can be written
        // in one call.
        Files.createDirectories(file.getParent());
        return Files.write(file, CONTENT);
    }

    private void upload(String attributes) throws Exception {
        // The attributes field goes first; with the two parts swapped the upload fails, as
        // uploadRefusesMissingOrLateAttributesField shows.
        adapter.uploadBinary(mountedPath(), new UploadRequest().formField("attributes", attributes)
                .fileField("file", "a.txt", CONTENT).iterator());
    }

    private static void assertBadRequest(String message, Executable call) {
        // Both the 400 status and the exact message are checked, so a changed message code also
        // fails the test.
        FileServiceDataAdapterException e = assertThrows(FileServiceDataAdapterException.class, call);
        assertEquals(400, e.getStatusCode());
        assertEquals(message, e.getMessage());
    }

    @Test
    void listGivesDirectChildrenWithSizeForFilesOnly() throws Exception {
        write(mounted.resolve("a.txt"));
        write(mounted.resolve("sub").resolve("inner.txt"));

        // Only direct children come back: inner.txt sits inside sub and must not appear, which is
        // why two entries are expected.
        List<FileEntity> entities = adapter.listAllFileEntities(mounted.toString());
        // Sorted by name so the checks below do not depend on the order of the listing.
        entities.sort(Comparator.comparing(FileEntity::getName));

        assertEquals(2, entities.size());
        assertEquals("a.txt", entities.get(0).getName());
        assertEquals(FileType.FILE, entities.get(0).getType());
        assertEquals(Long.valueOf(CONTENT.length), entities.get(0).getSizeInBytes());
        // Minute precision with no seconds, then either Z or a +hh:mm or -hh:mm offset.
        assertTrue(entities.get(0).getLastUpdatedDate().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d(Z|[+-]\\d\\d:\\d\\d)"));
        assertEquals("sub", entities.get(1).getName());
        assertEquals(FileType.FOLDER, entities.get(1).getType());
        assertNull(entities.get(1).getSizeInBytes());
    }

    @Test
    void downloadCopiesTheFileIntoTheStream() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        adapter.downloadBinary(write(mounted.resolve("a.txt")).toString(), out);
        assertArrayEquals(CONTENT, out.toByteArray());
    }

    @Test
    void uploadWritesTheFileBelowServiceAndHashedKeyFolders() throws Exception {
        // The file ends up at svc/KEY_FOLDER/a.txt: the service name is used as a plain folder,
        // and the security key becomes the hashed folder below it.
        upload(UploadRequest.attributes("svc", "key", "a.txt"));
        assertArrayEquals(CONTENT, Files.readAllBytes(mounted.resolve("svc").resolve(KEY_FOLDER).resolve("a.txt")));
    }

    @Test
    void deleteRemovesFolderWithAllInsideAndCountsThem() throws Exception {
        write(mounted.resolve("svc").resolve("a.txt"));
        write(mounted.resolve("svc").resolve("sub").resolve("b.txt"));

        // Four entries are counted: svc itself, a.txt, sub and b.txt, so the deleted folder is
        // counted along with everything inside it.
        assertEquals(4, adapter.deleteBinary(mounted.resolve("svc").toString()));
        assertFalse(Files.exists(mounted.resolve("svc")));
    }

    @Test
    void renameMovesTheFileInsideItsFolder() throws Exception {
        Path folder = mounted.resolve("svc").resolve(KEY_FOLDER);
        write(folder.resolve("old.txt"));

        // rename takes the service and key rather than a path and finds the folder from them,
        // which is why old.txt was placed in svc/KEY_FOLDER.
        adapter.rename("svc", "key", "old.txt", "new.txt");

        assertFalse(Files.exists(folder.resolve("old.txt")));
        assertArrayEquals(CONTENT, Files.readAllBytes(folder.resolve("new.txt")));
    }

    @Test
    void missingPathIsRefused() {
        // The same missing path is refused with the same message by list, download and delete.
        String missing = mounted.resolve("missing").toString();
        assertBadRequest(FileServiceAdapterMessageCodes.PATH_TO_FILE_DOESNT_EXISTS, () -> adapter.listAllFileEntities(missing));
        assertBadRequest(FileServiceAdapterMessageCodes.PATH_TO_FILE_DOESNT_EXISTS,
                () -> adapter.downloadBinary(missing, new ByteArrayOutputStream()));
        assertBadRequest(FileServiceAdapterMessageCodes.PATH_TO_FILE_DOESNT_EXISTS, () -> adapter.deleteBinary(missing));
    }

    @Test
    void fileWhereFolderIsWantedAndTheReverseAreRefused() throws Exception {
        // A file given where a folder is expected gives NOT_A_VALID_FOLDER, and the mounted folder
        // given to download gives NOT_A_VALID_FILE_BUT_FOLDER.
        String file = write(mounted.resolve("a.txt")).toString();
        assertBadRequest(FileServiceAdapterMessageCodes.NOT_A_VALID_FOLDER, () -> adapter.listAllFileEntities(file));
        assertBadRequest(FileServiceAdapterMessageCodes.NOT_A_VALID_FILE_BUT_FOLDER,
                () -> adapter.downloadBinary(mounted.toString(), new ByteArrayOutputStream()));
    }

    @Test
    void uploadRefusesMissingOrLateAttributesField() {
        // With no attributes field at all, the message names both possible causes, joined by " or
        // ".
        assertBadRequest(FileServiceAdapterMessageCodes.ATTRIBUTES_KEY_NOT_PRESENT_IN_REQUEST + " or "
                + FileServiceAdapterMessageCodes.ATTRIBUTES_KEY_NOT_SENT_BEFORE_FILE_KEY_IN_REQUEST,
                () -> adapter.uploadBinary(mountedPath(), new UploadRequest().fileField("file", "a.txt", CONTENT).iterator()));
        // Once the attributes are found the file field is already passed, so no file is left.
        assertBadRequest(FileServiceAdapterMessageCodes.FILE_KEY_NOT_PRESENT_IN_REQUEST,
                () -> adapter.uploadBinary(mountedPath(), new UploadRequest().fileField("file", "a.txt", CONTENT)
                        .formField("attributes", UploadRequest.attributes("svc", "key", "a.txt")).iterator()));
    }

    @Test
    void uploadRefusesBadAttributes() throws Exception {
        // Text that is not JSON and JSON lacking the file name key are refused with the same code.
        assertBadRequest(FileServiceAdapterMessageCodes.ATTRIBUTES_FORM_FIELD_DOEST_CONTAIN_EXPECTED_KEYS, () -> upload("not json"));
        JSONObject withoutName = new JSONObject(UploadRequest.attributes("svc", "key", "a.txt"));
        withoutName.remove(FileServiceConstants.FILENAME_WITH_EXTENSION_KEY);
        assertBadRequest(FileServiceAdapterMessageCodes.ATTRIBUTES_FORM_FIELD_DOEST_CONTAIN_EXPECTED_KEYS,
                () -> upload(withoutName.toString()));
        String blankName = UploadRequest.attributes("svc", "key", " ");
        // A name of a single space is refused as empty, so a blank name counts as empty.
        assertBadRequest(FileServiceAdapterMessageCodes.FILENAME_CANNOT_BE_NULL_EMPTY, () -> upload(blankName));
    }

    @Test
    void uploadAndRenameRefuseNamesOutsideTheirFolder() throws Exception {
        // Three levels up from svc/KEY_FOLDER leaves the temporary folder, so the file would land
        // beside it, which resolveSibling checks below.
        String climbing = UploadRequest.attributes("svc", "key", "../../../escaped.txt");
        assertBadRequest(FileServiceAdapterMessageCodes.FILE_PATH_OUTSIDE_FOLDER, () -> upload(climbing));
        assertFalse(Files.exists(mounted.resolveSibling("escaped.txt")));

        write(mounted.resolve("svc").resolve(KEY_FOLDER).resolve("old.txt"));
        // The new name is checked the same way: one level up from the key folder is refused.
        assertBadRequest(FileServiceAdapterMessageCodes.FILE_PATH_OUTSIDE_FOLDER,
                () -> adapter.rename("svc", "key", "old.txt", "../new.txt"));
        // A missing source file is refused even though its folder exists, since old.txt was
        // written there above.
        assertBadRequest(FileServiceAdapterMessageCodes.PATH_TO_FILE_DOESNT_EXISTS,
                () -> adapter.rename("svc", "key", "missing.txt", "new.txt"));
    }
}
