/*
 * Stand-in for the io.github.binaryfoo EMV decoder's RootDecoder (the library is not served
 * here). It decodes a hex string of BER-TLV elements with the ber-tlv package and lists every
 * element, those inside constructed ones included. Text fields (application label and preferred
 * name) are decoded as ASCII, the rest stay hex.
 */
package io.github.binaryfoo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.HexUtil;

import io.github.binaryfoo.tlv.Tag;

public class RootDecoder {
    private static final Tag APPLICATION_LABEL = Tag.fromHex("50");

    /**
     * The meta and tag set names select the EMV dictionary in the original; EMV is the only one
     * used, so they are not read.
     */
    public List<DecodedData> decode(String hex, String meta, String tagSet) {
        List<DecodedData> result = new ArrayList<>();
        for (BerTlv tlv : new BerTlvParser().parse(HexUtil.parseHex(hex.replace(" ", ""))).getList()) {
            add(tlv, result);
        }
        return result;
    }

    private static void add(BerTlv tlv, List<DecodedData> result) {
        Tag tag = new Tag(tlv.getTag().bytes);
        if (tlv.isConstructed()) {
            result.add(new DecodedData(tag, null));
            for (BerTlv child : tlv.getValues()) {
                add(child, result);
            }
            return;
        }
        boolean text = tag.equals(EmvTags.APPLICATION_PREFERRED_NAME) || tag.equals(APPLICATION_LABEL);
        result.add(new DecodedData(tag, text ? tlv.getTextValue(StandardCharsets.US_ASCII) : tlv.getHexValue()));
    }
}
