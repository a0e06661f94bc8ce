package com.Sydavio.Core.Utilities;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

/**
 * A class for turning a Reader into an InputStream. Note that it does not
 * support the mark and reset methods and whether or not it does something
 * sensible when the read/skip methods are called in the middle of a multi-byte
 * character is undefined.
 * 
 * This class uses a pipe and a separate thread to convert and transfer the data
 * from the Reader to the InputStream. Each character is converted to at least
 * one byte, so make sure you don't base the size of the pipe's buffer on the
 * number of chars you want to store.
 * 
 */
public class ReaderInputStream extends InputStream
{
    /** The Reader being wrapped */
    private final Reader reader;
    /** The InputStream being read */
    private final PipedInputStream inPipe;
    /**
     * The OutputStream being written (via the conversion process)
     */
    private final Writer writer;

    /**
     * Initialise a new instance of a ReaderInputStream
     * 
     * @param reader the Reader that data will be read from during read requests
     * @throws IOException opening/creating the streams failed
     */
    public ReaderInputStream(Reader reader) throws IOException
    {
        this(reader, null);
    }

    /**
     * Initialise a new instance of a ReaderInputStream
     * 
     * @param reader the Reader that data will be read from during read requests
     * @param charEncoding the character encoding used to convert the chars to
     *                     bytes (or null for the system's default) - this isn't
     *                     validated at all!!!!!!!!!!!!!!!
     * @throws IOException opening/creating the streams failed
     */
    public ReaderInputStream(Reader reader, String charEncoding) throws IOException
    {
        // Both lines assign the fields under the same lock that the copier takes around every read
        // and write.
        synchronized (this) // make sure all of the 3 prop are initialized by
        // the time the read method is entered
        {
            this.reader = reader;
            // The default pipe buffer is 1024 bytes, so the copier blocks in write whenever the
            // consumer falls that far behind.
            this.inPipe = new PipedInputStream();
            PipedOutputStream outPipe = new PipedOutputStream(this.inPipe);
            // A null encoding means the platform default charset. An unknown name throws
            // UnsupportedEncodingException here, before any thread is started.
            this.writer = (charEncoding == null) ?
                new OutputStreamWriter(outPipe) : new OutputStreamWriter(outPipe, charEncoding);
        }

        // The copier needs its own thread because a pipe whose writer and reader share one thread
        // blocks forever once the buffer fills.
        new Thread(new Copier()).start();
    }

    /**
     * Implementation of read from InputStream. It returns the bytes that the
     * copier thread has converted from the underlying Reader (using the
     * specified charset), one at a time.
     */
    @Override
    public int read() throws IOException
    {
        return this.inPipe.read();
    }

    @Override
    public int read(byte[] b) throws IOException
    {
        return this.inPipe.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        return this.inPipe.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException
    {
        return this.inPipe.skip(n);
    }

    @Override
    public int available() throws IOException
    {
        return this.inPipe.available();
    }

    @Override
    public void close()
    {
        // The read side is closed before taking the lock. A copier blocked on a full pipe holds
        // that lock, and closing the read side makes its pending write throw, which releases it.
        close(this.inPipe);
        synchronized (this)
        {
            close(this.reader);
            close(this.writer);
        }
    }

    /**
     * Errors are printed and swallowed, so a failure on one stream never stops the others from
     * being closed.
     */
    private static void close(Closeable cable)
    {
        try
        {
            cable.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A simple Runnable implementation that does a the copy from the Reader to
     * the OutputStreamWriter to get the data to display in the InputStream;
     */
    private class Copier implements Runnable
    {
        @Override
        public void run()
        {
            char[] buffer = new char[8192];
            int length;
            try
            {
                while (true)
                {
                    synchronized (ReaderInputStream.this)
                    {
                        // Reads up to 8192 chars per pass. Each char becomes at least one byte in
                        // the pipe.
                        length = ReaderInputStream.this.reader.read(buffer);
                    }
                    if (length == -1) break;

                    synchronized (ReaderInputStream.this)
                    {
                        ReaderInputStream.this.writer.write(buffer, 0, length);
                        // Flushing each chunk pushes the encoded bytes into the pipe at once.
                        // Otherwise they could sit in the encoder's buffer while the consumer
                        // waits.
                        ReaderInputStream.this.writer.flush();
                    }
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            } finally
            {
                // Closing the writer also closes the pipe's write end. read() then returns -1 once
                // the buffered bytes are drained, and this happens after an IOException as well.
                close(ReaderInputStream.this.reader);
                close(ReaderInputStream.this.writer);
            }
        }
    }

    /**
     * Round-trip demo. Both directions use the platform default charset, so the text prints back
     * unchanged.
     */
    public static void main(String[] args) throws IOException
    {
        Reader reader = new StringReader("The quick brown fox jumped over the lazy dog");
        ReaderInputStream in = new ReaderInputStream(reader);
        Reader backConverted = new InputStreamReader(in);
        int c;
        while (-1 != (c = backConverted.read()))
        {
            System.out.write(c);
        }
        System.out.println();
    }
}
