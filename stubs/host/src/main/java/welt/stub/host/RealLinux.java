/*
 * Stands in for the head unit's libcore.io.Linux (behind android.system.Os): chmod and getpid act
 * on the real system; everything else keeps Robolectric's behaviour.
 */
package welt.stub.host;

import android.system.ErrnoException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class RealLinux extends ShadowLinux {
    private static final int EPERM = 1;
    private static final int ENOENT = 2;

    @Implementation
    protected void chmod(String path, int mode) throws ErrnoException {
        // PosixFilePermission order is OWNER_READ (0400) down to OTHERS_EXECUTE (0001).
        PosixFilePermission[] all = PosixFilePermission.values();
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < all.length; i++) {
            // Only the nine permission bits apply, where the real chmod also sets setuid, setgid
            // and sticky; any other failure gives EPERM, not the real errno.
            if ((mode & (0400 >> i)) != 0) permissions.add(all[i]);
        }
        try {
            Files.setPosixFilePermissions(Paths.get(path), permissions);
        } catch (NoSuchFileException e) {
            throw new ErrnoException("chmod", ENOENT);
        } catch (IOException e) {
            throw new ErrnoException("chmod", EPERM);
        }
    }

    @Implementation
    protected int getpid() {
        return (int) ProcessHandle.current().pid();
    }
}
