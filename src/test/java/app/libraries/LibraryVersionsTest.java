/*
 * Checks that LibraryVersions writes its libraries as name/version pairs, in the set's iteration
 * order, separated by single spaces. It also checks that LibraryVersion equality and hash code
 * depend on both name and version, and that a null name or version is refused.
 */
package app.libraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

public class LibraryVersionsTest {

    @Test
    public void formatsEntriesAsNameSlashVersionJoinedBySpaces() {
        // LinkedHashSet keeps insertion order, so the joined string is fixed: core first, then
        // webview.
        Set<Library> libraries = new LinkedHashSet<>();
        libraries.add(new LibraryVersion("core", "1.1.0"));
        libraries.add(new LibraryVersion("webview", "2.0"));
        // Two entries give "core/1.1.0" and "webview/2.0", joined with one space and no trailing
        // separator.
        assertEquals("core/1.1.0 webview/2.0", new LibraryVersions(libraries, new LibraryMetadata()).libraries);
    }

    @Test
    public void equalByNameAndVersion() {
        assertEquals(new LibraryVersion("core", "1.1.0"), new LibraryVersion("core", "1.1.0"));
        assertEquals(new LibraryVersion("core", "1.1.0").hashCode(), new LibraryVersion("core", "1.1.0").hashCode());
        assertNotEquals(new LibraryVersion("core", "1.1.0"), new LibraryVersion("core", "1.2.0"));
        assertNotEquals(new LibraryVersion("core", "1.1.0"), new LibraryVersion("webview", "1.1.0"));
        assertThrows(NullPointerException.class, () -> new LibraryVersion(null, "1.1.0"));
        assertThrows(NullPointerException.class, () -> new LibraryVersion("core", null));
    }
}
