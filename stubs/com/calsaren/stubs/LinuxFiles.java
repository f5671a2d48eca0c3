/*
 * Stand-in for the device's libcore Linux file calls that Robolectric lacks, a Robolectric shadow
 * registered in robolectric.properties: rename (Robolectric's does nothing) moves the file in one
 * step, replacing the target, as rename(2) does; open of a directory (Robolectric's goes through
 * RandomAccessFile, which cannot open one) gives a descriptor whose fstat reports that directory;
 * fsync and close of it do nothing, as on a device they only flush.
 */
package com.calsaren.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.FileDescriptor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class LinuxFiles extends ShadowLinux {
    private static final Map<FileDescriptor, String> directories =
            Collections.synchronizedMap(new WeakHashMap<>());

    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        Path file = Paths.get(path);
        if ((flags & OsConstants.O_NOFOLLOW) != 0 && Files.isSymbolicLink(file)) {
            throw new ErrnoException("open", OsConstants.ELOOP);
        }
        if (!Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)) return super.open(path, flags, mode);
        FileDescriptor descriptor = new FileDescriptor();
        directories.put(descriptor, path);
        return descriptor;
    }

    @Implementation
    protected void rename(String from, String to) throws ErrnoException {
        try {
            Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException failure) {
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }

    @Implementation
    @Override
    protected StructStat fstat(FileDescriptor descriptor) throws ErrnoException {
        String path = directories.get(descriptor);
        return path != null ? stat(path) : super.fstat(descriptor);
    }
}
