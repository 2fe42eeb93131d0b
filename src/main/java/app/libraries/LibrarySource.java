/*
 * An interface that declares no methods, so implementing it costs nothing.
 */
package app.libraries;

public interface LibrarySource {
}
