/*
 * An IOException subtype that carries only a message string.
 */
package app.channel;

import java.io.IOException;

public final class MirrorException extends IOException {
    public MirrorException(String message) { super(message); }
}
