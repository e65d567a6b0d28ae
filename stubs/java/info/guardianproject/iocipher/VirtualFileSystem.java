/*
 * Stand-in for IOCipher's VirtualFileSystem (an encrypted virtual file system), which no registry
 * serves. The container is a folder at the container path: "key" holds a check value encrypted
 * with the container's key, and "files/" holds each virtual file encrypted with AES/CTR under the
 * mounted key, behind a random 16-byte IV. Files are read and written only while mounted.
 */
package info.guardianproject.iocipher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VirtualFileSystem {

    static final int IV_SIZE = 16;
    private static final byte[] CHECK = "iocipher-standin".getBytes(StandardCharsets.US_ASCII);

    private static VirtualFileSystem sInstance;

    private java.io.File mContainer;
    private SecretKeySpec mKey;

    private VirtualFileSystem() {
    }

    public static synchronized VirtualFileSystem get() {
        if (sInstance == null) {
            sInstance = new VirtualFileSystem();
        }
        return sInstance;
    }

    public void setContainerPath(String path) {
        mContainer = new java.io.File(path);
    }

    public void createNewContainer(String path, SecretKeySpec key) {
        setContainerPath(path);
        new java.io.File(mContainer, "files").mkdirs();
        try {
            byte[] iv = newIv();
            byte[] check = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(CHECK);
            byte[] stored = Arrays.copyOf(iv, IV_SIZE + check.length);
            System.arraycopy(check, 0, stored, IV_SIZE, check.length);
            Files.write(new java.io.File(mContainer, "key").toPath(), stored);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Cannot create container " + path, e);
        }
    }

    /** Mounts the container; a key other than the container's is refused. */
    public void mount(SecretKeySpec key) {
        try {
            byte[] stored = Files.readAllBytes(new java.io.File(mContainer, "key").toPath());
            byte[] check = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(stored, IV_SIZE))
                    .doFinal(stored, IV_SIZE, stored.length - IV_SIZE);
            if (!Arrays.equals(check, CHECK)) {
                throw new IllegalArgumentException("Wrong key for " + mContainer);
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Cannot mount " + mContainer, e);
        }
        mKey = key;
    }

    public boolean isMounted() {
        return mKey != null;
    }

    public void unmount() {
        mKey = null;
    }

    /** Where the encrypted bytes of a virtual path are kept. */
    java.io.File backing(String path) {
        return new java.io.File(new java.io.File(mContainer, "files"), path);
    }

    Cipher cipher(int mode, byte[] iv) throws IOException {
        if (!isMounted()) {
            throw new IOException("Virtual file system not mounted");
        }
        try {
            return cipher(mode, mKey, iv);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    static byte[] newIv() {
        byte[] iv = new byte[IV_SIZE];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    private static Cipher cipher(int mode, SecretKeySpec key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(iv));
        return cipher;
    }
}
