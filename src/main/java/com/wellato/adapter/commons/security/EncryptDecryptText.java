package com.wellato.adapter.commons.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts text that clients send encrypted: AES (ECB, PKCS5 padding) over UTF-8 text, sent as
 * Base64. The key is the Base64 value of encryption.key in encryption.properties on the class path.
 */
public final class EncryptDecryptText {

    private static final String SETTINGS_FILE = "encryption.properties";
    private static final String KEY_SETTING = "encryption.key";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private static EncryptDecryptText instance;

    private final SecretKeySpec key;

    private EncryptDecryptText() {
        Properties settings = new Properties();
        try (InputStream in = EncryptDecryptText.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
            if (in == null) {
                throw new IllegalStateException(SETTINGS_FILE + " is not on the class path");
            }
            settings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        key = new SecretKeySpec(Base64.getDecoder().decode(settings.getProperty(KEY_SETTING)), "AES");
    }

    public static synchronized EncryptDecryptText getInstance() {
        if (instance == null) {
            instance = new EncryptDecryptText();
        }
        return instance;
    }

    /**
     * Throws IllegalArgumentException, carrying the cause, when the text is not Base64 or does not
     * decrypt with the key.
     */
    public String decryptText(String encryptedText) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedText)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("The text could not be decrypted", e);
        }
    }
}
