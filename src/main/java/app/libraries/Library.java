/*
 * Empty abstract base type; the tests store LibraryVersion objects as Library values.
 */
package app.libraries;

public abstract class Library {
}
