/*
 * Parts are appended to one in-memory body in the order the builder methods are called, and that
 * order is what uploadBinary later sees. attributes works apart from the builder and only produces
 * the text that is passed to formField. iterator closes the body and hands it to
 * commons-fileupload, so it has to be the last call on a request.
 */
package com.wellato.adapter.fileservice;

import com.wellato.adapter.fileservice.utils.FileServiceConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.json.JSONObject;

/**
 * The web client's and the web service's side of an upload, shared by the tests and the example:
 * builds a multipart/form-data body as a browser sends it, with the attribute values encrypted
 * with the key in encryption.properties, and parses it with commons-fileupload into the iterator
 * that FileServiceAdapter#uploadBinary takes.
 */
final class UploadRequest {

    /**
     * Used both as the delimiter in the body and in the Content-Type header, so it must not occur
     * inside any part's content.
     */
    private static final String BOUNDARY = "----UploadRequestBoundary7MA4YWxkTrZu0gW";

    /**
     * Collects the parts until iterator closes the body.
     */
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    /** The attributes field's value: a JSON object of the three encrypted values. */
    static String attributes(String serviceNameSpace, String securityKey, String fileNameWithExtension)
            throws GeneralSecurityException, IOException {
        Properties settings = new Properties();
        try (InputStream in = UploadRequest.class.getClassLoader().getResourceAsStream("encryption.properties")) {
            settings.load(in);
        }
        // Uses the same transformation and key setting as EncryptDecryptText, so decryptText turns
        // each value back into its plain text.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(Base64.getDecoder().decode(settings.getProperty("encryption.key")), "AES"));
        // One cipher serves all three values, because doFinal returns it to its initialized state.
        return new JSONObject()
                .put(FileServiceConstants.SERVICE_NAME_SPACE_KEY, encrypt(cipher, serviceNameSpace))
                .put(FileServiceConstants.SECURITY_KEY, encrypt(cipher, securityKey))
                .put(FileServiceConstants.FILENAME_WITH_EXTENSION_KEY, encrypt(cipher, fileNameWithExtension))
                .toString();
    }

    private static String encrypt(Cipher cipher, String text) throws GeneralSecurityException {
        // UTF-8 bytes, then AES, then Base64: the exact reverse of the steps in decryptText.
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    UploadRequest formField(String name, String value) throws IOException {
        // With no filename in the disposition, commons-fileupload reports the part as a form
        // field.
        return part("form-data; name=\"" + name + "\"\r\n", value.getBytes(StandardCharsets.UTF_8));
    }

    UploadRequest fileField(String name, String fileName, byte[] content) throws IOException {
        // Because of the filename, commons-fileupload treats this part as a file rather than a
        // form field.
        return part("form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n", content);
    }

    private UploadRequest part(String disposition, byte[] content) throws IOException {
        // The disposition ends in CRLF and one more follows, which gives the blank line between
        // part headers and content; for field x with value v the part reads --boundary, the
        // disposition line, an empty line, v, then CRLF.
        body.write(("--" + BOUNDARY + "\r\nContent-Disposition: " + disposition + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(content);
        // This CRLF belongs to the next delimiter, so the part's content itself is unchanged.
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        return this;
    }

    FileItemIterator iterator() throws IOException, FileUploadException {
        // The closing delimiter ends with two dashes; anything appended after this call would
        // follow it and not be read as a part.
        body.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // Copied once, so the request context below reads a fixed array.
        final byte[] bytes = body.toByteArray();
        // getItemIterator reads the items lazily, one at a time, as the adapter walks through
        // them.
        return new FileUpload().getItemIterator(new RequestContext() {
            @Override
            public String getCharacterEncoding() {
                // commons-fileupload reads the part headers in this charset, so field names and
                // file names are read as UTF-8.
                return StandardCharsets.UTF_8.name();
            }

            @Override
            public int getContentLength() {
                return bytes.length;
            }

            @Override
            public String getContentType() {
                return "multipart/form-data; boundary=" + BOUNDARY;
            }

            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(bytes);
            }
        });
    }
}
