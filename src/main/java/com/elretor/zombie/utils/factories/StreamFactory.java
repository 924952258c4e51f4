/*
 * Creates buffered file streams, zip readers and MD5 digests through an injectable singleton. It
 * also defines MonitoredInputStream, which wraps a stream and keeps a running count of the bytes
 * actually delivered. createMonitoredFileInputStream chains the two, wrapping a buffered file
 * stream of the given size in that counter.
 */
package com.elretor.zombie.utils.factories;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory {

    @Inject
    public StreamFactory() {
    }

    public InputStream createFileInputStream(File file) throws FileNotFoundException {
        // Uses BufferedInputStream's default buffer size.
        return new BufferedInputStream(new FileInputStream(file));
    }

    public InputStream createFileInputStream(File file, int bufferSize) throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(file), bufferSize);
    }

    public MonitoredInputStream createMonitoredFileInputStream(File file, int bufferSize) throws FileNotFoundException {
        return new MonitoredInputStream(createFileInputStream(file, bufferSize));
    }

    /**
     * append true writes after existing content; false truncates the file first.
     */
    public OutputStream createFileOutputStream(File file, boolean append) throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(file, append));
    }

    public OutputStream createFileOutputStream(File file, boolean append, int bufferSize) throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(file, append), bufferSize);
    }

    public ZipInputStream createZipInputStream(InputStream is) {
        return new ZipInputStream(is);
    }

    /**
     * Each call returns a new digest; it throws NoSuchAlgorithmException if no provider offers
     * MD5.
     */
    public MessageDigest getMD5Digest() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5");
    }

    /**
     * Only the read methods and close delegate; the inherited skip reads through read(byte[], int,
     * int), so skipped bytes are counted too, while available reports 0.
     */
    public static class MonitoredInputStream extends InputStream {
        private final InputStream _source;
        /**
         * Running total of bytes returned to callers, held as an int.
         */
        private int _bytesRead = 0;

        public MonitoredInputStream(InputStream source) throws FileNotFoundException {
            _source = source;
        }

        @Override
        public int read() throws IOException {
            int byteRead = _source.read();
            // -1 marks end of stream and is not counted.
            if (byteRead != -1) {
                _bytesRead++;
            }
            return byteRead;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            int bytesRead = _source.read(buffer);
            // Only positive results are added: 0 and -1 leave the total unchanged.
            if (bytesRead > 0) {
                _bytesRead += bytesRead;
            }

            return bytesRead;
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            int bytesRead = _source.read(buffer, byteOffset, byteCount);
            // Reading 100 bytes and then reaching end of stream adds 100, then nothing.
            if (bytesRead > 0) {
                _bytesRead += bytesRead;
            }

            return bytesRead;
        }

        @Override
        public void close() throws IOException {
            // Closes the wrapped stream; InputStream's own close does nothing.
            _source.close();

            super.close();
        }
    }
}
