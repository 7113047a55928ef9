/*
 * Represents one quick-access entry as an immutable pair of a URL and a name, both required to be
 * non-null when it is built. Equality, hashing and the text form all derive from these two fields,
 * so two entries with the same URL and name count as the same entry in sets and maps.
 */
package torvivex.nammabrowser.quickaccess;

import kotlin.jvm.internal.Intrinsics;

public final class QuickAccess {
    private final String name;
    private final String url;

    /**
     * Takes the url first and the name second; either check throws before any field is set.
     */
    public QuickAccess(String url, String name) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        Intrinsics.checkParameterIsNotNull(name, "name");
        this.url = url;
        this.name = name;
    }

    public final String getUrl() {
        return this.url;
    }

    public final String getName() {
        return this.name;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj instanceof QuickAccess) && Intrinsics.areEqual(this.url, ((QuickAccess) obj).url) && Intrinsics.areEqual(this.name, ((QuickAccess) obj).name)) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        String str = this.url;
        // The null branches cannot be taken because the constructor rejects null. For url "a"
        // (hash 97) and name "b" (hash 98), the result is 97*31+98 = 3105.
        int result = (str != null ? str.hashCode() : 0) * 31;
        String str2 = this.name;
        return result + (str2 != null ? str2.hashCode() : 0);
    }

    public String toString() {
        return "QuickAccess(url=" + this.url + ", name=" + this.name + ")";
    }
}
