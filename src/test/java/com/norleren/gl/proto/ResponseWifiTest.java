/*
 * Tests that the Wire adapter for wifi responses keeps every field through an encode and decode,
 * and rejects records missing a required field. The round-trip test builds a location carrying an
 * unknown field, wraps it in a wifi record with an unknown field of its own, and then compares the
 * decoded message, its nested values and a second encoding with the first. The other test shows
 * the builder refusing a record with no location. It also hand-writes bytes whose nested location
 * lacks a required field, which makes the decode throw.
 */
package com.norleren.gl.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.squareup.wire.FieldEncoding;
import java.io.IOException;
import okio.Buffer;
import org.junit.Test;

public class ResponseWifiTest {

    @Test
    public void roundTripKeepsNestedLocationAndUnknownFields() throws IOException {
        ResponseLocation.Builder location = new ResponseLocation.Builder()
                .lat(55751244L).lng(37618423L).acc(20).alt(150).altAcc(5);
        // Tag 8 reaches the decoded location as an unknown field, which the size check after
        // decoding relies on.
        location.addUnknownField(8, FieldEncoding.VARINT, 77L);
        ResponseWifi.Builder wifi = new ResponseWifi.Builder()
                .mac("00:11:22:33:44:55").location(location.build()).channel(6);
        wifi.addUnknownField(3, FieldEncoding.VARINT, 9L);
        ResponseWifi sent = wifi.build();

        byte[] bytes = ResponseWifi.ADAPTER.encode(sent);
        // The predicted size must equal the bytes actually written, since nested length prefixes
        // are taken from that prediction.
        assertEquals(ResponseWifi.ADAPTER.encodedSize(sent), bytes.length);
        ResponseWifi read = ResponseWifi.ADAPTER.decode(bytes);

        assertEquals(sent, read);
        assertEquals(Integer.valueOf(6), read.channel);
        assertEquals(Long.valueOf(55751244L), read.location.lat);
        assertTrue(read.location.unknownFields().size() > 0);
        assertEquals(sent.unknownFields(), read.unknownFields());
        // Written again, the decoded message gives the same bytes, unknown fields included.
        assertEquals(okio.ByteString.of(bytes), okio.ByteString.of(ResponseWifi.ADAPTER.encode(read)));
    }

    @Test
    public void missingRequiredFieldFailsBuildAndDecode() throws IOException {
        try {
            // Building with a required field unset throws IllegalStateException, and the message
            // names the field.
            new ResponseWifi.Builder().mac("aa").build();
            fail("a wifi record without its location must not build");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("location"));
        }
        // A location without its required alt (tag 5) makes the whole record fail to decode.
        Buffer nested = new Buffer().writeByte(1 << 3).writeByte(1)
                .writeByte(2 << 3).writeByte(2).writeByte(3 << 3).writeByte(3);
        // Tag byte 10 is field 1, length-delimited, holding the one-byte mac "m". Tag byte 18 is
        // field 2, and its length byte is nested.size(), which is 6 here. That size is read before
        // readByteString empties the nested buffer, because chained arguments are evaluated left
        // to right.
        Buffer record = new Buffer().writeByte((1 << 3) | 2).writeByte(1).writeUtf8("m")
                .writeByte((2 << 3) | 2).writeByte((int) nested.size()).write(nested.readByteString());
        try {
            // A missing field in the nested message fails the whole decode with the same exception
            // type the builder throws.
            ResponseWifi.ADAPTER.decode(record.readByteArray());
            fail("a nested location without alt must not decode");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("alt"));
        }
    }
}
