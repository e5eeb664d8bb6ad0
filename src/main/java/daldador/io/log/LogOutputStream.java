/*
 * Buffers written bytes in memory and calls the subclass hook onLog after each write call, so a
 * subclass can react and take the text with getAndClearLog, which also empties the buffer.
 */
package daldador.io.log;

import java.io.ByteArrayOutputStream;

public abstract class LogOutputStream extends ByteArrayOutputStream
{
    public LogOutputStream()
    {
        super(1024);
    }

    public void write(int b)
    {
        super.write(b);
        onLog();
    }
    
    public void write(byte[] b)
    {
        // Delegates here so an array write triggers onLog once, not once per byte.
        write(b, 0, b.length);
    }
    
    public void write(byte[] b, int off, int len)
    {
        super.write(b, off, len);
        onLog();
    }
    
    public abstract void onLog();
    
    public String getAndClearLog()
    {
        String log = toString();
        reset();
        return log;
    }
}
