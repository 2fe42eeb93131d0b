/*
 * Immutable value pairing a library name with its version string. Both are required to be
 * non-null, and equality and hashing both use the two fields.
 */
package app.libraries;

public final class LibraryVersion extends Library {

    public final String libraryName;
    public final String version;

    public LibraryVersion(String libraryName, String version) {
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        }
        this.libraryName = libraryName;
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.version = version;
    }

    /**
     * Two instances are equal when both their name and version strings match.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Library) {
            LibraryVersion that = (LibraryVersion) o;
            return (this.libraryName.equals(that.libraryName))
                 && (this.version.equals(that.version));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The two hashes are mixed by multiplying by 1000003 and then XOR-ing, so swapping name
        // and version changes the result; equal objects hash alike because the same fields drive
        // equals.
        int h = 1;
        h *= 1000003;
        h ^= this.libraryName.hashCode();
        h *= 1000003;
        h ^= this.version.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "LibraryVersion{"
             + "libraryName=" + libraryName + ", "
             + "version=" + version
             +"}";
    }

}
