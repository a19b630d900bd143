package com.blockchain.wallet;

import com.blockchain.crypto.Hashes;
import com.blockchain.json.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An encrypted wallet file: JSON holding the wallet's name and address in the clear and its
 * private key under AES-256-GCM, keyed from a passphrase by PBKDF2-HMAC-SHA256. The name and
 * address are bound in as associated data, so altering either makes the file refuse to unlock.
 */
public final class Keystore {

    /** Files whose "format" differs from this value are not read as keystores. */
    private static final int FORMAT = 1;

    private static final int ITERATIONS = 600_000;
    private static final int SALT_BYTES = 16;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * What a keystore shows without its passphrase.
     *
     * @param name    the wallet's name
     * @param address the address the file claims to hold the key of
     */
    public record Header(String name, String address) {}

    private Keystore() {}

    /** Encrypts the wallet's key under {@code passphrase} into a new file at {@code path}. */
    public static void save(Path path, Wallet wallet, char[] passphrase) throws IOException {
        byte[] salt = new byte[SALT_BYTES];
        byte[] iv = new byte[IV_BYTES];
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(iv);
        byte[] privateKey = Hashes.fromHex(wallet.privateKeyHex());
        byte[] ciphertext;
        try {
            ciphertext = cipher(Cipher.ENCRYPT_MODE, passphrase, salt, iv,
                    associatedData(wallet.name(), wallet.address())).doFinal(privateKey);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-GCM with PBKDF2 is required by the JDK", e);
        } finally {
            Arrays.fill(privateKey, (byte) 0);
        }
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("format", FORMAT);
        file.put("name", wallet.name());
        file.put("address", wallet.address());
        file.put("salt", Hashes.toHex(salt));
        file.put("iv", Hashes.toHex(iv));
        file.put("ciphertext", Hashes.toHex(ciphertext));
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // CREATE_NEW: an existing keystore is never overwritten.
        Files.writeString(path, Json.writePretty(file) + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW);
    }

    /**
     * The name and address a keystore claims, read without the passphrase. They are only
     * authenticated by {@link #load}.
     *
     * @throws IOException when the file is not a keystore
     */
    public static Header header(Path path) throws IOException {
        Map<String, Object> file = read(path);
        return new Header(text(path, file, "name"), text(path, file, "address"));
    }

    /**
     * Decrypts the wallet a keystore holds.
     *
     * @throws IllegalArgumentException when the passphrase is wrong or the file was altered
     * @throws IOException              when the file is not a keystore
     */
    public static Wallet load(Path path, char[] passphrase) throws IOException {
        Map<String, Object> file = read(path);
        String name = text(path, file, "name");
        String address = text(path, file, "address");
        byte[] salt = hex(path, file, "salt");
        byte[] iv = hex(path, file, "iv");
        byte[] ciphertext = hex(path, file, "ciphertext");
        byte[] privateKey;
        try {
            privateKey = cipher(Cipher.DECRYPT_MODE, passphrase, salt, iv, associatedData(name, address))
                    .doFinal(ciphertext);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // A failed tag check, and also a salt or IV the cipher cannot take, which only an
            // altered file holds.
            throw new IllegalArgumentException(refusal(path), e);
        }
        Wallet wallet;
        try {
            wallet = Wallet.fromPrivateKey(name, Hashes.toHex(privateKey));
        } finally {
            Arrays.fill(privateKey, (byte) 0);
        }
        // Only a file written from a different key than its address names gets here.
        if (!wallet.address().equals(address)) {
            throw new IllegalArgumentException(refusal(path));
        }
        return wallet;
    }

    private static String refusal(Path path) {
        return "cannot unlock " + path + ": wrong passphrase, or the file has been altered";
    }

    private static Cipher cipher(int mode, char[] passphrase, byte[] salt, byte[] iv, byte[] aad)
            throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(passphrase, salt, ITERATIONS, 256);
        byte[] key;
        try {
            key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        Arrays.fill(key, (byte) 0);
        cipher.updateAAD(aad);
        return cipher;
    }

    /** The name and address as a JSON array, so no two pairs share an encoding. */
    private static byte[] associatedData(String name, String address) {
        return Json.writeBytes(List.of(name, address));
    }

    private static Map<String, Object> read(Path path) throws IOException {
        Map<String, Object> file;
        try {
            file = Json.parseObject(Files.readString(path, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new IOException(path + " is not a keystore: " + e.getMessage(), e);
        }
        if (!Long.valueOf(FORMAT).equals(file.get("format"))) {
            throw new IOException(path + " is not a keystore (format " + file.get("format") + ")");
        }
        return file;
    }

    private static String text(Path path, Map<String, Object> file, String field) throws IOException {
        if (file.get(field) instanceof String value) {
            return value;
        }
        throw new IOException(path + " is not a keystore: field '" + field + "' is missing or not text");
    }

    private static byte[] hex(Path path, Map<String, Object> file, String field) throws IOException {
        try {
            return Hashes.fromHex(text(path, file, field));
        } catch (IllegalArgumentException e) {
            throw new IOException(path + " is not a keystore: field '" + field + "' is not hex", e);
        }
    }
}
