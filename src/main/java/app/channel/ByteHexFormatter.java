/*
 * Turns one Byte into two lowercase hex digits, as used for joining digest bytes; each mode
 * formats identically.
 */
package app.channel;

import kotlin.jvm.functions.Function1;

public final class ByteHexFormatter implements Function1 {

    public final int mode;

    public ByteHexFormatter(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0: {
                byte b = ((Byte) obj).byteValue();
                // %02x prints a Byte as its unsigned value, so -1 gives ff and 10 gives 0a.
                return String.format("%02x", b);
            }
            default: {
                byte b = ((Byte) obj).byteValue();
                return String.format("%02x", b);
            }
        }
    }
}
