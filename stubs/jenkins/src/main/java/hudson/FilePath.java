/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson;

import hudson.remoting.Future;
import hudson.remoting.VirtualChannel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A file or folder; here always on this machine.
 */
public class FilePath implements Serializable {

    private static final long serialVersionUID = 1L;

    private final File file;

    public FilePath(final File file) {
        this.file = file;
    }

    public FilePath child(final String relative) {
        return new FilePath(new File(file, relative));
    }

    public void mkdirs() throws IOException {
        Files.createDirectories(file.toPath());
    }

    public boolean exists() {
        return file.exists();
    }

    public void touch(final long timestamp) throws IOException {
        if (!file.exists()) {
            Files.createFile(file.toPath());
        }
        Files.setLastModifiedTime(file.toPath(), FileTime.fromMillis(timestamp));
    }

    public <T> T act(final FileCallable<T> callable) throws IOException, InterruptedException {
        // The callable gets a null channel, whereas Jenkins hands a local file's callable its
        // local channel.
        return callable.invoke(file, null);
    }

    /**
     * Runs the callable on a thread of its own.
     */
    public <T> Future<T> actAsync(final FileCallable<T> callable) {
        final CompletableFuture<T> result = new CompletableFuture<>();
        // Starts a new daemon thread for each call, whereas Jenkins runs the callable through the
        // file's channel.
        final Thread thread = new Thread(() -> {
            try {
                result.complete(callable.invoke(file, null));
            } catch (Exception | Error e) {
                result.completeExceptionally(e);
            }
        }, "FilePath.actAsync");
        thread.setDaemon(true);
        thread.start();
        return new Future<T>() {
            @Override
            public boolean cancel(final boolean interrupt) {
                return result.cancel(interrupt);
            }

            @Override
            public boolean isCancelled() {
                return result.isCancelled();
            }

            @Override
            public boolean isDone() {
                return result.isDone();
            }

            @Override
            public T get() throws InterruptedException, ExecutionException {
                return result.get();
            }

            @Override
            public T get(final long timeout, final TimeUnit unit)
                    throws InterruptedException, ExecutionException, TimeoutException {
                return result.get(timeout, unit);
            }
        };
    }

    /**
     * Writes this folder's files, by their paths below it, into a zip file.
     */
    public void zip(final FilePath target) throws IOException {
        final Path root = file.toPath();
        try (OutputStream out = Files.newOutputStream(target.file.toPath());
             ZipOutputStream zip = new ZipOutputStream(out);
             Stream<Path> files = Files.walk(root)) {
            for (Path path : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(root.relativize(path).toString().replace(File.separatorChar, '/')));
                Files.copy(path, zip);
                zip.closeEntry();
            }
        }
    }

    public FilePath createTempFile(final String prefix, final String suffix) throws IOException {
        mkdirs();
        return new FilePath(File.createTempFile(prefix, suffix, file));
    }

    public boolean delete() throws IOException {
        // Gives false when the file is missing; Jenkins returns true either way and throws only
        // when deletion fails.
        return Files.deleteIfExists(file.toPath());
    }

    public void deleteRecursive() throws IOException {
        if (file.exists()) {
            try (Stream<Path> files = Files.walk(file.toPath())) {
                for (Path path : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(path);
                }
            }
        }
    }

    public FilePath absolutize() throws IOException, InterruptedException {
        return new FilePath(file.getAbsoluteFile());
    }

    public String getRemote() {
        return file.getPath();
    }

    public String getName() {
        return file.getName();
    }

    @Override
    public String toString() {
        return getRemote();
    }

    /**
     * Work done on the machine that holds a file.
     */
    public interface FileCallable<T> extends Serializable {

        T invoke(File file, VirtualChannel channel) throws IOException, InterruptedException;
    }
}
