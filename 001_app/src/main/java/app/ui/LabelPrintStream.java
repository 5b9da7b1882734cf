/*
 * PrintStream that collects bytes in memory and, whenever the buffer ends with a newline, puts the
 * last complete non-empty line on a JLabel and empties the buffer. The task and process dialogs
 * attach it as their worker thread's output.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JLabel;

class LabelPrintStream extends PrintStream
{
    private byte[] buffer= new byte[1];
    private JLabel label;


    LabelPrintStream(JLabel l)
    {
        super(new ByteArrayOutputStream());
        label= l;
    }//constructor


    @Override
    public synchronized void write(int b)
    {
        // Single bytes take the array path so the newline check also runs for byte-by-byte writes.
        buffer[0]= (byte)b;
        write(buffer, 0, 1);
    }//write(int)


    @Override
    public synchronized void write(byte[] buffer, int off, int len)
    {
        super.write(buffer, off, len);
        String content= out.toString();
        if(content.length() > 0 && content.endsWith("\n"))
        {
            content= content.substring(0, content.length() - 1);
            // Example: buffer "a\nb\n" is trimmed to "a\nb", the last '\n' is at index 1, and "b"
            // is shown.
            int r= content.lastIndexOf('\n');
            if(r != -1)
            {
                content= content.substring(r + 1);
            }
            // A lone newline leaves content empty, so the label keeps its text and the buffer is
            // not reset.
            if(content.length() > 0)
            {
                label.setText(content);
                ((ByteArrayOutputStream)out).reset();
            }
        }
    }//write(byte[], int, int)
}//class
