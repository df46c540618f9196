/*
 * Reader kinds that FileReaderFactory switches on to pick an implementation.
 */
package au.com.obbetix.util.file;

public enum FileReaderType
{
    BASIC,
    MEMORY_MAPPED,
    RAM;
}
