package org.dizitart.dbinspect;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * The slice of DER — X.690's definite-length encoding — used to build X.509 certificates:
 * a handful of value tags and the context-specific wrappers. Not a decoder; a writer.
 */
final class Der {

    static final int SEQUENCE = 0x30;
    static final int SET = 0x31;
    static final int INTEGER = 0x02;
    static final int BIT_STRING = 0x03;
    static final int OCTET_STRING = 0x04;
    static final int OID = 0x06;
    static final int UTF8_STRING = 0x0c;
    static final int UTC_TIME = 0x17;
    static final int BOOLEAN = 0x01;

    private Der() {}

    /** {@code tag} + definite length + {@code body}. */
    static byte[] tagged(int tag, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        writeLength(out, body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    static byte[] sequence(byte[]... parts) {
        return tagged(SEQUENCE, concat(parts));
    }

    static byte[] set(byte[]... parts) {
        return tagged(SET, concat(parts));
    }

    /** A non-negative serial/modulus: DER demands the sign-padding byte, which {@code toByteArray} supplies. */
    static byte[] integer(BigInteger value) {
        // toByteArray gives minimal two's complement, adding a leading 0x00 when the top bit is
        // set. A negative value would encode as a negative INTEGER.
        return tagged(INTEGER, value.toByteArray());
    }

    static byte[] bool(boolean value) {
        /* DER's canonical TRUE is 0xff. */
        return tagged(BOOLEAN, new byte[] {(byte) (value ? 0xff : 0x00)});
    }

    static byte[] octetString(byte[] value) {
        return tagged(OCTET_STRING, value);
    }

    static byte[] utf8String(String value) {
        return tagged(UTF8_STRING, value.getBytes(StandardCharsets.UTF_8));
    }

    /** {@code YYMMDDHHMMSSZ} — the X.509 UTCTime form, accurate through 2049. */
    static byte[] utcTime(String value) {
        return tagged(UTC_TIME, value.getBytes(StandardCharsets.US_ASCII));
    }

    /** A whole-octet bit string (for RSA signature values) with zero unused bits. */
    static byte[] bitString(byte[] value) {
        byte[] body = new byte[value.length + 1];
        body[0] = 0x00; /* unused-bits prefix */
        System.arraycopy(value, 0, body, 1, value.length);
        return tagged(BIT_STRING, body);
    }

    /** An OID from its already-encoded content octets (e.g. {@code {0x2a, 0x86, 0x48, ...}}). */
    static byte[] oid(int... contentOctets) {
        byte[] body = new byte[contentOctets.length];
        for (int i = 0; i < contentOctets.length; i++) {
            // Each int keeps only its low 8 bits. Callers pass the base-128 content octets, not
            // arc numbers.
            body[i] = (byte) contentOctets[i];
        }
        return tagged(OID, body);
    }

    /** A constructed context-specific wrapper: {@code [number]} EXPLICIT around one element. */
    static byte[] explicit(int number, byte[] body) {
        // 0xa0 is the context-specific class with the constructed bit. The number must stay below
        // 31 to fit the single-octet tag form.
        return tagged(0xa0 | number, body);
    }

    /** Primitive context-specific tag replacing {@code body}'s natural tag — {@code [number]} IMPLICIT. */
    static byte[] implicitPrimitive(int number, byte[] body) {
        // 0x80 is context-specific primitive. The same below-31 limit applies.
        return tagged(0x80 | number, body);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static void writeLength(ByteArrayOutputStream out, int length) {
        // Short form covers lengths 0 to 127. Longer lengths use the long form, e.g. 300 is
        // written as 82 01 2c.
        if (length < 0x80) {
            out.write(length);
            return;
        }
        int octets = 0;
        // Counts the big-endian octets the length needs: 300 needs 2, and 70000 needs 3.
        for (int remaining = length; remaining != 0; remaining >>>= 8) {
            octets++;
        }
        out.write(0x80 | octets);
        for (int shift = (octets - 1) * 8; shift >= 0; shift -= 8) {
            out.write((length >>> shift) & 0xff);
        }
    }
}
