// Stands in for the statvfs/fstatvfs system calls (Os.statvfs, Os.fstatvfs), which Robolectric's
// ShadowLinux lacks: the figures come from the store of the file on this machine.
package stubs;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStatVfs;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowLinuxStatvfs extends ShadowLinux {
    /** When set, the free bytes every store reports (a full drive is a small number). */
    public static volatile Long freeBytes;

    @Implementation
    protected StructStatVfs statvfs(String path) throws ErrnoException {
        return stat(Paths.get(path));
    }

    @Implementation
    protected StructStatVfs fstatvfs(FileDescriptor fd) throws ErrnoException {
        int n = ReflectionHelpers.getField(fd, "fd");
        try {
            return stat(Files.readSymbolicLink(Paths.get("/proc/self/fd/" + n)));
        } catch (IOException e) {
            throw new ErrnoException("fstatvfs", OsConstants.EBADF);
        }
    }

    private static StructStatVfs stat(Path path) throws ErrnoException {
        try {
            FileStore store = Files.getFileStore(path);
            long block = store.getBlockSize();
            long free = freeBytes != null ? freeBytes : store.getUsableSpace();
            return new StructStatVfs(block, block, store.getTotalSpace() / block, store.getUnallocatedSpace() / block,
                    free / block, 0, 0, 0, 0, 0, 255);
        } catch (IOException e) {
            throw new ErrnoException("statvfs", OsConstants.ENOENT);
        }
    }
}
