// Stands for the device's file system calls on folders: Android's Os.open can open a folder read-only
// so that Os.fsync makes its entries durable, which the JVM under Robolectric cannot do (it answers
// EIO). For a folder this shadow hands out a descriptor whose fsync and close do nothing; every other
// call goes to the real implementation. Os.lstat answers from the host's file attributes, a file
// the host user owns being the app's own (as its files are on the device).
package app.garrania.host

import android.os.Process
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Paths
import java.nio.file.attribute.FileTime
import java.nio.file.attribute.UserPrincipal
import java.util.concurrent.TimeUnit
import java.io.File
import java.io.FileDescriptor
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(Os::class)
class ShadowOsDirectories {
    companion object {
        private val folders: MutableSet<FileDescriptor> = Collections.newSetFromMap(WeakHashMap())

        @JvmStatic
        @Implementation
        fun open(path: String, flags: Int, mode: Int): FileDescriptor =
            if (File(path).isDirectory) FileDescriptor().also { synchronized(folders) { folders += it } }
            else reflector(OsReflector::class.java).open(path, flags, mode)

        @JvmStatic
        @Implementation
        fun fsync(fd: FileDescriptor) {
            if (synchronized(folders) { fd !in folders }) reflector(OsReflector::class.java).fsync(fd)
        }

        @JvmStatic
        @Implementation
        fun lstat(path: String): StructStat {
            val a = try {
                Files.readAttributes(Paths.get(path), "unix:*", LinkOption.NOFOLLOW_LINKS)
            } catch (_: NoSuchFileException) {
                throw ErrnoException("lstat", OsConstants.ENOENT)
            }
            val own = (a["owner"] as UserPrincipal).name == System.getProperty("user.name")
            return StructStat(
                a["dev"] as Long, a["ino"] as Long, a["mode"] as Int, (a["nlink"] as Int).toLong(),
                if (own) Process.myUid() else a["uid"] as Int, a["gid"] as Int, a["rdev"] as Long, a["size"] as Long,
                (a["lastAccessTime"] as FileTime).to(TimeUnit.SECONDS), (a["lastModifiedTime"] as FileTime).to(TimeUnit.SECONDS),
                (a["ctime"] as FileTime).to(TimeUnit.SECONDS), 4096, ((a["size"] as Long) + 511) / 512,
            )
        }

        @JvmStatic
        @Implementation
        fun close(fd: FileDescriptor) {
            if (synchronized(folders) { !folders.remove(fd) }) reflector(OsReflector::class.java).close(fd)
        }
    }

    @ForType(Os::class)
    interface OsReflector {
        @Direct
        fun open(path: String, flags: Int, mode: Int): FileDescriptor

        @Direct
        fun fsync(fd: FileDescriptor)

        @Direct
        fun close(fd: FileDescriptor)
    }
}
