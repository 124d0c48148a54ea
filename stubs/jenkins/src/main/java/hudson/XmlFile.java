/*
 * Stand-in for Jenkins core: a plain stand-in with the members this project calls.
 */
package hudson;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * An object saved as XML with XStream.
 */
public class XmlFile {

    private final XStream xstream;

    private final File file;

    public XmlFile(final XStream xstream, final File file) {
        this.xstream = xstream;
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public boolean exists() {
        return file.exists();
    }

    public void write(final Object object) throws IOException {
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        Files.write(file.toPath(), xstream.toXML(object).getBytes(StandardCharsets.UTF_8));
    }

    public Object unmarshal(final Object target) throws IOException {
        return xstream.fromXML(file, target);
    }
}
