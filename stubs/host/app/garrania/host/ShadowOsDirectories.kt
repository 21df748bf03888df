// Stands for the device's file system calls on folders: Android's Os.open can open a folder read-only
// so that Os.fsync makes its entries durable, which the JVM under Robolectric cannot do (it answers
// EIO). For a folder this shadow hands out a descriptor whose fsync and close do nothing; every other
// call goes to the real implementation.
package app.garrania.host

import android.system.Os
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
