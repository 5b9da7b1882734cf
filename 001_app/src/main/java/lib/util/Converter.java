/*
 * Declares one untyped conversion from an object to another.
 */
package lib.util;

public interface
Converter
{
public Object convert(Object value);
}
