/*
 * Stand-in for the io.github.binaryfoo EMV decoder's Tag (the library is not served here).
 * Only the members the program calls; a tag is its BER identifier bytes.
 */
package io.github.binaryfoo.tlv;

import java.util.Arrays;

import com.payneteasy.tlv.HexUtil;

public class Tag {
    private final byte[] bytes;

    public Tag(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public static Tag fromHex(String hex) {
        return new Tag(HexUtil.parseHex(hex));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tag && Arrays.equals(bytes, ((Tag) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return HexUtil.toHexString(bytes);
    }
}
