/*
 * Pairs a mirror URL with a raw map of headers as a value object whose equality and hash depend on
 * both fields.
 */
package app.channel;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

/** A mirror URL and its headers. */
public final class MirrorCandidate {

    public final String url;
    /**
     * Raw Map, so keys and values are not type-checked; equality relies on the map's own equals.
     */
    public final Map headers;

    public MirrorCandidate(String url, Map headers) {
        this.url = url;
        this.headers = headers;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MirrorCandidate)) {
            return false;
        }
        MirrorCandidate other = (MirrorCandidate) o;
        if (!Intrinsics.areEqual(url, other.url)) {
            return false;
        }
        if (!Intrinsics.areEqual(headers, other.headers)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // url hash times 31 plus headers hash; e.g. url hash 2 and headers hash 5 give 67.
        int result = url.hashCode() * 31;
        return headers.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "MirrorCandidate(url=" + url + ", headers=" + headers + ")";
    }
}
