/*
 * Writes an object supplied by a subclass as JSON into a named file inside the target directory,
 * on whichever node holds that directory, and returns a handle to the written file. invoke asks
 * the subclass for the data through getData and for the file name through getFileName.
 */
package io.qameta.allure.jenkins.callable;

import com.fasterxml.jackson.databind.ObjectMapper;

import hudson.FilePath;
import hudson.remoting.VirtualChannel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import jenkins.MasterToSlaveFileCallable;

public abstract class AbstractAddInfo extends MasterToSlaveFileCallable<FilePath> {

    @Override
    public FilePath invoke(final File directory, final VirtualChannel virtualChannel) throws IOException {
        final Path toDir = Paths.get(directory.toURI())
                .toAbsolutePath();
        // The directory and any missing parents are created first, so the write below cannot fail
        // on a missing folder. An existing directory is accepted as is.
        Files.createDirectories(toDir);
        final Path toFile = toDir.resolve(getFileName());
        // With no open options, Files.write creates the file or truncates an existing one, so a
        // repeated run replaces the earlier content.
        Files.write(toFile, new ObjectMapper().writeValueAsBytes(getData()));
        return new FilePath(toFile.toFile());
    }

    protected abstract Object getData();

    protected abstract String getFileName();
}
