/*
 * Turns a set of libraries into one string when it is constructed, and keeps that string together
 * with its metadata.
 */
package app.libraries;

import java.util.Iterator;
import java.util.Set;

public class LibraryVersions implements LibrarySource {

    public final String libraries;
    public final LibraryMetadata libraryMetadata;

    public LibraryVersions(Set<Library> libraryVersions, LibraryMetadata libraryMetadata) {
        this.libraries = formatLibraries(libraryVersions);
        this.libraryMetadata = libraryMetadata;
    }

    // Joins the entries as "name/version", separated by spaces
    public static String formatLibraries(Set<Library> libraries) {
        final StringBuilder formatted = new StringBuilder();
        // Output order follows the set's iterator, so a HashSet gives no fixed order; each element
        // is cast to LibraryVersion.
        for (final Iterator<Library> iterator = libraries.iterator(); iterator.hasNext();) {
            final Library libraryVersion = iterator.next();
            formatted.append(((LibraryVersion) libraryVersion).libraryName)
                    .append('/')
                    .append(((LibraryVersion) libraryVersion).version);
            // A separator is added only when more entries follow, so there is no trailing space:
            // {a/1, b/2} gives "a/1 b/2", and an empty set gives "".
            if (iterator.hasNext()) {
                formatted.append(' ');
            }
        }
        return formatted.toString();
    }
}
