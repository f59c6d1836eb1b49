/*
 * Holds one immutable location record of eight integer fields and converts it to and from the
 * protocol buffer wire format through the Wire library. Records come from the nested Builder,
 * whose build() rejects a record missing lat, lng, acc or alt. The adapter's decode() fills a
 * Builder tag by tag and ends in that same build(), so decoded input must meet the same rule.
 * encodedSize() and encode() walk the fields in the same tag order and must agree byte for byte.
 * Both also carry any unknown fields kept from decoding, so a re-encode preserves them.
 */
package com.norleren.gl.proto;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import okio.ByteString;

import java.io.IOException;

public final class ResponseLocation
extends Message<ResponseLocation, ResponseLocation.Builder> {
  /**
   * ResponseWifi's field annotation names this constant by the string
   * "com.norleren.gl.proto.ResponseLocation#ADAPTER", so renaming or moving it breaks that lookup.
   */
  public static final ProtoAdapter<ResponseLocation> ADAPTER = new ProtoAdapter_ResponseLocation();

  private static final long serialVersionUID = 0L;

  /**
   * Decoding never applies these defaults: an optional field whose tag is absent stays null in
   * both the builder and the message.
   */
  public static final Long DEFAULT_LAT = 0L;

  public static final Long DEFAULT_LNG = 0L;

  public static final Integer DEFAULT_ACC = 0;

  public static final Integer DEFAULT_ZEROFIELD = 0;

  public static final Integer DEFAULT_ALT = 0;

  public static final Integer DEFAULT_ALTACC = 0;

  public static final Integer DEFAULT_UNKNOWN11 = 0;

  public static final Integer DEFAULT_UNKNOWN12 = 0;

  /**
   * Tags 1, 2, 3 and 5 are REQUIRED, and build() refuses null for them. That is why equals() and
   * hashCode() call methods on these four directly, while the optional tags go through null-aware
   * paths.
   */
  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#INT64",
      label = WireField.Label.REQUIRED
  )
  public final Long lat;

  @WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#INT64",
      label = WireField.Label.REQUIRED
  )
  public final Long lng;

  @WireField(
      tag = 3,
      adapter = "com.squareup.wire.ProtoAdapter#INT32",
      label = WireField.Label.REQUIRED
  )
  public final Integer acc;

  /**
   * Optional fields like this one are written only when non-null and are compared with
   * Internal.equals, which accepts null on either side.
   */
  @WireField(
      tag = 4,
      adapter = "com.squareup.wire.ProtoAdapter#INT32"
  )
  public final Integer zeroField;

  @WireField(
      tag = 5,
      adapter = "com.squareup.wire.ProtoAdapter#INT32",
      label = WireField.Label.REQUIRED
  )
  public final Integer alt;

  @WireField(
      tag = 6,
      adapter = "com.squareup.wire.ProtoAdapter#INT32"
  )
  public final Integer altAcc;

  /**
   * The jump from tag 6 to tag 11 means tags 7 through 10 land in decode's default branch and are
   * kept as unknown fields.
   */
  @WireField(
      tag = 11,
      adapter = "com.squareup.wire.ProtoAdapter#INT32"
  )
  public final Integer unknown11;

  @WireField(
      tag = 12,
      adapter = "com.squareup.wire.ProtoAdapter#INT32"
  )
  public final Integer unknown12;

  public ResponseLocation(Long lat, Long lng, Integer acc, Integer zeroField, Integer alt,
      Integer altAcc, Integer unknown11, Integer unknown12) {
    this(lat, lng, acc, zeroField, alt, altAcc, unknown11, unknown12, ByteString.EMPTY);
  }

  /**
   * unknownFields holds the raw bytes of tags not declared here; the shorter constructor passes
   * ByteString.EMPTY.
   */
  public ResponseLocation(Long lat, Long lng, Integer acc, Integer zeroField, Integer alt,
      Integer altAcc, Integer unknown11, Integer unknown12, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.lat = lat;
    this.lng = lng;
    this.acc = acc;
    this.zeroField = zeroField;
    this.alt = alt;
    this.altAcc = altAcc;
    this.unknown11 = unknown11;
    this.unknown12 = unknown12;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof ResponseLocation)) return false;
    ResponseLocation o = (ResponseLocation) other;
    // Unknown fields take part in equality, so two records with equal known fields but different
    // extra tags compare unequal.
    return unknownFields().equals(o.unknownFields())
        && lat.equals(o.lat)
        && lng.equals(o.lng)
        && acc.equals(o.acc)
        && Internal.equals(zeroField, o.zeroField)
        && alt.equals(o.alt)
        && Internal.equals(altAcc, o.altAcc)
        && Internal.equals(unknown11, o.unknown11)
        && Internal.equals(unknown12, o.unknown12);
  }

  @Override
  public int hashCode() {
    // hashCode is a cache inherited from Message, and 0 means not yet computed, so a record whose
    // hash really works out to 0 is recomputed on every call. Each step multiplies by 37 and adds
    // the next field, with an absent optional field counting as 0.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + lat.hashCode();
      result = result * 37 + lng.hashCode();
      result = result * 37 + acc.hashCode();
      result = result * 37 + (zeroField != null ? zeroField.hashCode() : 0);
      result = result * 37 + alt.hashCode();
      result = result * 37 + (altAcc != null ? altAcc.hashCode() : 0);
      result = result * 37 + (unknown11 != null ? unknown11.hashCode() : 0);
      result = result * 37 + (unknown12 != null ? unknown12.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  @Override
  public ResponseLocation.Builder newBuilder() {
    Builder builder = new Builder();
    builder.lat = lat;
    builder.lng = lng;
    builder.acc = acc;
    builder.zeroField = zeroField;
    builder.alt = alt;
    builder.altAcc = altAcc;
    builder.unknown11 = unknown11;
    builder.unknown12 = unknown12;
    // Copying the unknown bytes means a record rebuilt from this builder keeps them, unless
    // clearUnknownFields() is called as redact() does.
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Every piece starts with ", ", and the final replace swaps the first two characters for the
    // class name. Example: lat=5 gives ", lat=5, ..." and then "ResponseLocation{lat=5, ...}".
    // This works only because lat is always appended first.
    builder.append(", lat=").append(lat);
    builder.append(", lng=").append(lng);
    builder.append(", acc=").append(acc);
    if (zeroField != null) builder.append(", zeroField=").append(zeroField);
    builder.append(", alt=").append(alt);
    if (altAcc != null) builder.append(", altAcc=").append(altAcc);
    if (unknown11 != null) builder.append(", unknown11=").append(unknown11);
    if (unknown12 != null) builder.append(", unknown12=").append(unknown12);
    return builder.replace(0, 2, "ResponseLocation{").append('}').toString();
  }

  /**
   * The public fields and the chained setters write the same slots, and nothing is checked until
   * build().
   */
  public static final class Builder extends Message.Builder<ResponseLocation, Builder> {
    public Long lat;

    public Long lng;

    public Integer acc;

    public Integer zeroField;

    public Integer alt;

    public Integer altAcc;

    public Integer unknown11;

    public Integer unknown12;

    public Builder() {
    }

    public Builder lat(Long lat) {
      this.lat = lat;
      return this;
    }

    public Builder lng(Long lng) {
      this.lng = lng;
      return this;
    }

    public Builder acc(Integer acc) {
      this.acc = acc;
      return this;
    }

    public Builder zeroField(Integer zeroField) {
      this.zeroField = zeroField;
      return this;
    }

    public Builder alt(Integer alt) {
      this.alt = alt;
      return this;
    }

    public Builder altAcc(Integer altAcc) {
      this.altAcc = altAcc;
      return this;
    }

    public Builder unknown11(Integer unknown11) {
      this.unknown11 = unknown11;
      return this;
    }

    public Builder unknown12(Integer unknown12) {
      this.unknown12 = unknown12;
      return this;
    }

    @Override
    public ResponseLocation build() {
      // Example: a builder with lat, lng and acc set but alt null throws here, naming alt. So
      // decoding input that has no tag 5 fails the same way.
      if (lat == null
          || lng == null
          || acc == null
          || alt == null) {
        throw Internal.missingRequiredFields(lat, "lat",
            lng, "lng",
            acc, "acc",
            alt, "alt");
      }
      // buildUnknownFields() returns the bytes gathered by addUnknownField() during decode, or
      // none for a builder filled by hand.
      return new ResponseLocation(lat, lng, acc, zeroField, alt, altAcc, unknown11, unknown12, super.buildUnknownFields());
    }
  }

  private static final class ProtoAdapter_ResponseLocation extends ProtoAdapter<ResponseLocation> {
    ProtoAdapter_ResponseLocation() {
      // LENGTH_DELIMITED makes a parent write this record as a length-prefixed block, which is how
      // ResponseWifi embeds it under tag 2.
      super(FieldEncoding.LENGTH_DELIMITED, ResponseLocation.class);
    }

    @Override
    public int encodedSize(ResponseLocation value) {
      // Each term is a tag key plus a varint value. lat=5 costs 2 bytes (key 0x08, value 0x05),
      // while acc=-1 costs 11 bytes because negative int32 varints sign-extend to ten bytes. The
      // total must match encode() exactly, since a parent writes it as the length prefix.
      return ProtoAdapter.INT64.encodedSizeWithTag(1, value.lat)
          + ProtoAdapter.INT64.encodedSizeWithTag(2, value.lng)
          + ProtoAdapter.INT32.encodedSizeWithTag(3, value.acc)
          + (value.zeroField != null ? ProtoAdapter.INT32.encodedSizeWithTag(4, value.zeroField) : 0)
          + ProtoAdapter.INT32.encodedSizeWithTag(5, value.alt)
          + (value.altAcc != null ? ProtoAdapter.INT32.encodedSizeWithTag(6, value.altAcc) : 0)
          + (value.unknown11 != null ? ProtoAdapter.INT32.encodedSizeWithTag(11, value.unknown11) : 0)
          + (value.unknown12 != null ? ProtoAdapter.INT32.encodedSizeWithTag(12, value.unknown12) : 0)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, ResponseLocation value) throws IOException {
      // Fields go out in ascending tag order and the unknown bytes follow verbatim, so after a
      // re-encode unknown tags sit after all known ones.
      ProtoAdapter.INT64.encodeWithTag(writer, 1, value.lat);
      ProtoAdapter.INT64.encodeWithTag(writer, 2, value.lng);
      ProtoAdapter.INT32.encodeWithTag(writer, 3, value.acc);
      if (value.zeroField != null) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.zeroField);
      ProtoAdapter.INT32.encodeWithTag(writer, 5, value.alt);
      if (value.altAcc != null) ProtoAdapter.INT32.encodeWithTag(writer, 6, value.altAcc);
      if (value.unknown11 != null) ProtoAdapter.INT32.encodeWithTag(writer, 11, value.unknown11);
      if (value.unknown12 != null) ProtoAdapter.INT32.encodeWithTag(writer, 12, value.unknown12);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public ResponseLocation decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      // The token from beginMessage must be handed back to endMessage. It bounds a nested
      // length-delimited record, so the loop stops at this record's end rather than the parent's.
      long token = reader.beginMessage();
      // A repeated tag just overwrites the earlier value through its setter, so the last
      // occurrence wins.
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: builder.lat(ProtoAdapter.INT64.decode(reader)); break;
          case 2: builder.lng(ProtoAdapter.INT64.decode(reader)); break;
          case 3: builder.acc(ProtoAdapter.INT32.decode(reader)); break;
          case 4: builder.zeroField(ProtoAdapter.INT32.decode(reader)); break;
          case 5: builder.alt(ProtoAdapter.INT32.decode(reader)); break;
          case 6: builder.altAcc(ProtoAdapter.INT32.decode(reader)); break;
          case 11: builder.unknown11(ProtoAdapter.INT32.decode(reader)); break;
          case 12: builder.unknown12(ProtoAdapter.INT32.decode(reader)); break;
          // Any other tag, such as 7 to 10 or 13 and up, is read with the raw adapter for its wire
          // type and stored, so it is not lost.
          default: {
            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
            builder.addUnknownField(tag, fieldEncoding, value);
          }
        }
      }
      reader.endMessage(token);
      // This throws if any required tag was absent from the input.
      return builder.build();
    }

    @Override
    public ResponseLocation redact(ResponseLocation value) {
      // Only unknown fields are dropped; all eight known fields are kept, since no annotation
      // marks one as redacted.
      Builder builder = value.newBuilder();
      builder.clearUnknownFields();
      return builder.build();
    }
  }
}
