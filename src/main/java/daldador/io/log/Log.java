/*
 * Sends diagnostic text through one static PrintStream shared by the whole program. The attach
 * methods swap that stream, and every print method checks it for null before writing, so a null
 * stream quietly discards output.
 */
package daldador.io.log;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Redirection of log output
 */
public final class Log
{
    /**
     * Null means output is discarded; logging starts on System.out until an attach method replaces
     * it.
     */
    private static PrintStream output = System.out;

    /**
     * Detach output to nothing (null)
     */
    public static void attachNullOutput()
    {
        output = null;
    }

    /**
     * Attach output to System.out
     */
    public static void attachSystemOutput()
    {
        output = new PrintStream(System.out);
    }
    
    /**
     * Attach output to a custom stream
     * @param stream where to print
     */
    public static void attachOutput(OutputStream stream)
    {
        if(stream != null)
        {
            output = new PrintStream(stream);
        }
        else
        {
            // A null stream is taken as a request to discard output, not as an error.
            attachNullOutput();
        }
    }
    
    public static final void print(String msg)
    {
        if(output != null) output.print(msg);
    }
    
    public static final void println(String msg)
    {
        if(output != null) output.println(msg);
    }
    
    public static final void printf(String format, Object ... args)
    {
        // The text is formatted with String.format and printed as is, so no newline is added
        // unless the format contains one.
        if(output != null) output.print(String.format(format, args));
    }

    public static final void printStack(Throwable t)
    {
        if(output != null) t.printStackTrace(output);
    }
    
    public static final void printStack(Throwable t, String error)
    {
        if(output != null)
        {
            // The error text goes on its own line before the stack trace.
            output.printf("Error: %s\n", error);
            t.printStackTrace(output);
        }
    }
}
