/*
 * Empty class; the tests pass a bare instance to the LibraryVersions constructor.
 */
package app.libraries;

public class LibraryMetadata {
}
