/*
 * Stand-in for IOCipher's File: a path inside the VirtualFileSystem stand-in, which is visible only
 * while the file system is mounted.
 */
package info.guardianproject.iocipher;

public class File extends java.io.File {

    public File(String path) {
        super(path);
    }

    private java.io.File backing() {
        return VirtualFileSystem.get().backing(getPath());
    }

    @Override
    public boolean exists() {
        return VirtualFileSystem.get().isMounted() && backing().exists();
    }

    @Override
    public boolean isDirectory() {
        return exists() && backing().isDirectory();
    }

    @Override
    public long length() {
        return exists() ? Math.max(0, backing().length() - VirtualFileSystem.IV_SIZE) : 0;
    }

    @Override
    public boolean delete() {
        return exists() && backing().delete();
    }

    @Override
    public java.io.File[] listFiles() {
        String[] names = isDirectory() ? backing().list() : null;
        if (names == null) {
            return null;
        }
        java.io.File[] files = new java.io.File[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new File(getPath() + separator + names[i]);
        }
        return files;
    }
}
