/*
 * Stand-in for IOCipher's FileInputStream: reads a file of the VirtualFileSystem stand-in,
 * decrypted with the mounted key.
 */
package info.guardianproject.iocipher;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class FileInputStream extends InputStream {

    private final InputStream mIn;

    public FileInputStream(File file) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        java.io.FileInputStream in = new java.io.FileInputStream(VirtualFileSystem.get().backing(file.getPath()));
        byte[] iv = new byte[VirtualFileSystem.IV_SIZE];
        if (in.read(iv) != iv.length) {
            in.close();
            throw new IOException("Damaged file " + file.getPath());
        }
        mIn = new CipherInputStream(in, VirtualFileSystem.get().cipher(Cipher.DECRYPT_MODE, iv));
    }

    @Override
    public int read() throws IOException {
        return mIn.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return mIn.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        mIn.close();
    }
}
