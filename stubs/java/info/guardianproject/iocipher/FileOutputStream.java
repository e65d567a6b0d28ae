/*
 * Stand-in for IOCipher's FileOutputStream: writes a file of the VirtualFileSystem stand-in,
 * encrypted with the mounted key.
 */
package info.guardianproject.iocipher;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public class FileOutputStream extends OutputStream {

    private final OutputStream mOut;

    public FileOutputStream(String path) throws IOException {
        VirtualFileSystem vfs = VirtualFileSystem.get();
        byte[] iv = VirtualFileSystem.newIv();
        Cipher cipher = vfs.cipher(Cipher.ENCRYPT_MODE, iv);
        java.io.File backing = vfs.backing(path);
        backing.getParentFile().mkdirs();
        java.io.FileOutputStream out = new java.io.FileOutputStream(backing);
        out.write(iv);
        mOut = new CipherOutputStream(out, cipher);
    }

    @Override
    public void write(int b) throws IOException {
        mOut.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        mOut.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        mOut.flush();
    }

    @Override
    public void close() throws IOException {
        mOut.close();
    }
}
