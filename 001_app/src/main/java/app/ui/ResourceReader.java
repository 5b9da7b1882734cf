/*
 * Interface to open a source, read named resources as bytes, and close it.
 */
package app.ui;

public interface ResourceReader {

    public void open();

    public void close();

    public byte[] readBytes(String name);
}
