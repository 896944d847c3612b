package com.selnotec.common.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * I/O utility methods.
 */
public final class IOUtils {
    private static final Logger log = LoggerFactory.getLogger(IOUtils.class);

    private static final int BUFFER_SIZE = 8192;

    private IOUtils() {
    }

    /**
     * Closes the supplied stream, reader or writer quietly: <code>null</code> is ignored and a failure is only
     * logged.
     *
     * @param closeable object to close, may be <code>null</code>.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (IOException e) {
                log.debug("Error closing: " + closeable, e);
            }
        }
    }

    /**
     * Copies all data of the input stream to the output stream and closes both streams.
     *
     * @param ins input stream.
     * @param outs output stream.
     * @throws IOException on read or write failure.
     */
    public static void repumpAndClose(InputStream ins, OutputStream outs) throws IOException {
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = ins.read(buffer)) != -1) {
                outs.write(buffer, 0, n);
            }
            outs.flush();
        }
        finally {
            close(ins);
            close(outs);
        }
    }

    /**
     * Reads the whole content of the supplied file.
     *
     * @param file file to read.
     * @return the file's bytes.
     * @throws IOException on read failure.
     */
    public static byte[] readBytesFully(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Writes the supplied text to the supplied file in UTF-8, replacing its content.
     *
     * @param file file to write.
     * @param text text to write.
     * @throws IOException on write failure.
     */
    public static void writeFully(File file, String text) throws IOException {
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        try {
            writer.write(text);
        }
        finally {
            writer.close();
        }
    }
}
