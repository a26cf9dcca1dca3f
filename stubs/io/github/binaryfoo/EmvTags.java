/*
 * Stand-in for the io.github.binaryfoo EMV decoder's tag constants (the library is not served
 * here). Only the tags the program reads.
 */
package io.github.binaryfoo;

import io.github.binaryfoo.tlv.Tag;

public final class EmvTags {
    public static final Tag DEDICATED_FILE_NAME = Tag.fromHex("84");
    public static final Tag APPLICATION_PREFERRED_NAME = Tag.fromHex("9F12");
    public static final Tag APPLICATION_CRYPTOGRAM = Tag.fromHex("9F26");

    private EmvTags() {
    }
}
