/*
 * Wraps an input stream and reports end of stream once a byte limit is reached; a negative limit
 * means no cap. A running count of consumed bytes, advanced by read and skip, is checked against
 * the limit before each call reaches the wrapped stream. mark saves that count and reset restores
 * it together with the wrapped stream's position. setPropagateClose decides whether close also
 * closes the wrapped stream.
 */
package org.apache.commons.io.input;

import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends InputStream
{
    /**
     * Bytes consumed through this wrapper by reads and skips.
     */
    private long count = 0;
    /**
     * Count saved by mark and restored by reset; -1 until mark is called.
     */
    private long markCount = -1;
    private final InputStream in;
    private final long maxLength;
    private boolean propagateClose = true;

    public LimitedInputStream(final InputStream pStream, final long pLength)
    {
        maxLength = pLength;
        in = pStream;
    }

    public LimitedInputStream(final InputStream pStream)
    {
        // A limit of -1 disables the cap, so every read passes straight through.
        this(pStream, -1);
    }

    @Override
    public int read() throws IOException
    {
        final int result;
        if (maxLength < 0 || count < maxLength)
        {
            result = in.read();
            ++count;
        }
        else
        {
            result = -1;
        }
        return result;
    }

    @Override
    public int read(final byte[] buf) throws IOException
    {
        return read(buf, 0, buf.length);
    }

    @Override
    public int read(final byte[] buf, final int off, final int len) throws IOException
    {
        int result;

        if (maxLength >= 0 && count >= maxLength)
        {
            result = -1;
        }
        else
        {
            // With limit 10, count 7 and len 8, only 3 bytes are requested. The int cast holds
            // because the result never exceeds len.
            final long toRead = maxLength >= 0 ? Math.min(len, maxLength - count) : len;
            result = in.read(buf, off, (int) toRead);
            if (result == -1) {
                result = -1;
            }
            else {
                count += result;
            }
        }
        return result;
    }

    @Override
    public long skip(final long n) throws IOException
    {
        // Skips are clamped to the remaining allowance in the same way as reads.
        final long toSkip = maxLength >= 0 ? Math.min(n, maxLength - count) : n;
        final long skippedCount = in.skip(toSkip);
        count += skippedCount;
        return skippedCount;
    }

    @Override
    public int available() throws IOException
    {
        // Once the limit is reached, this reports 0 even if the wrapped stream holds more data.
        return maxLength >= 0 && count >= maxLength ? 0 : in.available();
    }

    @Override
    public String toString()
    {
        return in.toString();
    }

    @Override
    public void close() throws IOException
    {
        if (propagateClose)
        {
            in.close();
        }
    }

    @Override
    public synchronized void reset() throws IOException
    {
        in.reset();
        count = markCount;
    }

    @Override
    public synchronized void mark(final int readLimit)
    {
        in.mark(readLimit);
        markCount = count;
    }

    @Override
    public boolean markSupported()
    {
        return in.markSupported();
    }

    public boolean isPropagateClose()
    {
        return propagateClose;
    }

    public void setPropagateClose(final boolean propagateClose)
    {
        this.propagateClose = propagateClose;
    }
}
