/*
 * Stand-in for the io.github.binaryfoo EMV decoder's DecodedData (the library is not served
 * here). One decoded TLV element: its tag and its value as text.
 */
package io.github.binaryfoo;

import io.github.binaryfoo.tlv.Tag;

public class DecodedData {
    private final Tag tag;
    private final String decodedData;

    DecodedData(Tag tag, String decodedData) {
        this.tag = tag;
        this.decodedData = decodedData;
    }

    public Tag getTag() {
        return tag;
    }

    public String getDecodedData() {
        return decodedData;
    }
}
