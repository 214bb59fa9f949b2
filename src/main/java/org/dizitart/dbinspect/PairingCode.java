package org.dizitart.dbinspect;

import java.security.SecureRandom;

/**
 * The short-lived code a client must hand over before it is paired.
 *
 * <p>It is compared in constant time so a wrong guess leaks nothing about how near it was. The
 * alphabet leaves out {@code I}, {@code L}, {@code O} and {@code U}, so a code read off a console
 * is hard to misread.
 */
public final class PairingCode {

    /** Displayed and accepted code, as shown to the user. */
    private final String value;

    /**
     * Wraps the displayed form of a code.
     */
    public PairingCode(String value) {
        // Any string is accepted here; only generate() guarantees the alphabet and the length.
        this.value = value;
    }

    /** Generates a code of {@value #CODE_LENGTH} characters from the unambiguous alphabet. */
    public static PairingCode generate() {
        // nextInt over the alphabet's size picks each of the 32 symbols evenly, so eight
        // characters give 32^8 = 2^40 possible codes.
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder(CODE_LENGTH);
        for (int i = 0; i < CODE_LENGTH; i++) {
            builder.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return new PairingCode(builder.toString());
    }

    /** @return the code exactly as displayed */
    public String value() {
        return value;
    }

    /**
     * Checks a typed code, ignoring case and the look-alike confusions the alphabet avoids. The
     * comparison is constant-time over the equal-length forms, so a wrong guess leaks nothing about
     * how near it was.
     *
     * @param guess what the client sent; may be {@code null}
     * @return {@code true} when it names this code
     */
    public boolean matches(String guess) {
        if (guess == null) {
            return false;
        }
        // Both sides are folded the same way, so the stored value and the guess are compared in
        // one form.
        String typed = normalise(guess);
        String expected = normalise(value);
        // Folding maps one character to one, so this compares the raw lengths; only equal lengths
        // reach the loop.
        if (typed.length() != expected.length()) {
            return false;
        }
        int difference = 0;
        // There is no early exit, so the loop runs the full length whether the first or the last
        // character differs.
        for (int i = 0; i < expected.length(); i++) {
            difference |= expected.charAt(i) ^ typed.charAt(i);
        }
        return difference == 0;
    }

    /** Upper-cases and maps the look-alike confusions back onto one another, so {@code O} and {@code 0} read the same. */
    static String normalise(String input) {
        StringBuilder folded = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            // Upper-casing comes first so lower-case o, i and l fold too; "o1l" folds to "011".
            char c = Character.toUpperCase(input.charAt(i));
            if (c == 'O') {
                c = '0';
            } else if (c == 'I' || c == 'L') {
                // The alphabet cannot produce either, so both can only be read off the screen as 1.
                c = '1';
            }
            folded.append(c);
        }
        return folded.toString();
    }

    @Override
    public String toString() {
        return value;
    }

    private static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    private static final int CODE_LENGTH = 8;
}
