/*
 * Declares three text accessors: description, short name and key.
 */
package lib.util;

public interface
Described
{
public String getDescription();
public String getShortName();
public String getKey();
}
