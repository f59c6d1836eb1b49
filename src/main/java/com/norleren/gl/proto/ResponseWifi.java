/*
 * Holds one immutable record that pairs a required mac string and a required nested
 * ResponseLocation with an optional channel number, and converts it to and from the protocol
 * buffer wire format. Size, bytes and decoding of the nested location are delegated to
 * ResponseLocation.ADAPTER, so that record's required-field checks run while this one is decoded.
 * Builder.build() rejects a missing mac or location, and decode() ends in that same call. Unknown
 * tags are kept and written back after the known fields.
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

public final class ResponseWifi
extends Message<ResponseWifi, ResponseWifi.Builder> {
  public static final ProtoAdapter<ResponseWifi> ADAPTER = new ProtoAdapter_ResponseWifi();

  private static final long serialVersionUID = 0L;

  /**
   * If tag 1 is absent, mac stays null rather than taking this empty string, and build() then
   * fails.
   */
  public static final String DEFAULT_MAC = "";

  public static final Integer DEFAULT_CHANNEL = 0;

  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.REQUIRED
  )
  public final String mac;

  /**
   * Wire resolves the adapter string to ResponseLocation.ADAPTER, and the value travels as a
   * length-delimited sub-message.
   */
  @WireField(
      tag = 2,
      adapter = "com.norleren.gl.proto.ResponseLocation#ADAPTER",
      label = WireField.Label.REQUIRED
  )
  public final ResponseLocation location;

  /**
   * Tags 3 through 20 fall into decode's default branch as unknown fields. channel=6 costs 3
   * bytes: a two-byte key, since 21<<3 = 168 exceeds 127, plus one value byte.
   */
  @WireField(
      tag = 21,
      adapter = "com.squareup.wire.ProtoAdapter#INT32"
  )
  public final Integer channel;

  public ResponseWifi(String mac, ResponseLocation location, Integer channel) {
    this(mac, location, channel, ByteString.EMPTY);
  }

  public ResponseWifi(String mac, ResponseLocation location, Integer channel,
      ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.mac = mac;
    this.location = location;
    this.channel = channel;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof ResponseWifi)) return false;
    ResponseWifi o = (ResponseWifi) other;
    // Equality recurses into ResponseLocation.equals, so differing unknown fields inside the
    // location also make two records unequal.
    return unknownFields().equals(o.unknownFields())
        && mac.equals(o.mac)
        && location.equals(o.location)
        && Internal.equals(channel, o.channel);
  }

  @Override
  public int hashCode() {
    // The same 37-multiplier cache as ResponseLocation, and location.hashCode() is served from
    // that record's own cache.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + mac.hashCode();
      result = result * 37 + location.hashCode();
      result = result * 37 + (channel != null ? channel.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  @Override
  public ResponseWifi.Builder newBuilder() {
    Builder builder = new Builder();
    builder.mac = mac;
    builder.location = location;
    builder.channel = channel;
    // The builder shares the same ResponseLocation instance rather than a copy.
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(", mac=").append(mac);
    builder.append(", location=").append(location);
    if (channel != null) builder.append(", channel=").append(channel);
    return builder.replace(0, 2, "ResponseWifi{").append('}').toString();
  }

  public static final class Builder extends Message.Builder<ResponseWifi, Builder> {
    public String mac;

    public ResponseLocation location;

    public Integer channel;

    public Builder() {
    }

    public Builder mac(String mac) {
      this.mac = mac;
      return this;
    }

    public Builder location(ResponseLocation location) {
      this.location = location;
      return this;
    }

    public Builder channel(Integer channel) {
      this.channel = channel;
      return this;
    }

    @Override
    public ResponseWifi build() {
      // channel may stay null; only mac and location are enforced.
      if (mac == null
          || location == null) {
        throw Internal.missingRequiredFields(mac, "mac",
            location, "location");
      }
      return new ResponseWifi(mac, location, channel, super.buildUnknownFields());
    }
  }

  private static final class ProtoAdapter_ResponseWifi extends ProtoAdapter<ResponseWifi> {
    ProtoAdapter_ResponseWifi() {
      super(FieldEncoding.LENGTH_DELIMITED, ResponseWifi.class);
    }

    @Override
    public int encodedSize(ResponseWifi value) {
      // The location term covers its key, its length prefix and ResponseLocation's own
      // encodedSize, so it grows with that record's fields.
      return ProtoAdapter.STRING.encodedSizeWithTag(1, value.mac)
          + ResponseLocation.ADAPTER.encodedSizeWithTag(2, value.location)
          + (value.channel != null ? ProtoAdapter.INT32.encodedSizeWithTag(21, value.channel) : 0)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, ResponseWifi value) throws IOException {
      ProtoAdapter.STRING.encodeWithTag(writer, 1, value.mac);
      ResponseLocation.ADAPTER.encodeWithTag(writer, 2, value.location);
      if (value.channel != null) ProtoAdapter.INT32.encodeWithTag(writer, 21, value.channel);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public ResponseWifi decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: builder.mac(ProtoAdapter.STRING.decode(reader)); break;
          // Decoding the nested record throws if it lacks lat, lng, acc or alt, and that aborts
          // this whole decode.
          case 2: builder.location(ResponseLocation.ADAPTER.decode(reader)); break;
          case 21: builder.channel(ProtoAdapter.INT32.decode(reader)); break;
          default: {
            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
            builder.addUnknownField(tag, fieldEncoding, value);
          }
        }
      }
      reader.endMessage(token);
      return builder.build();
    }

    @Override
    public ResponseWifi redact(ResponseWifi value) {
      Builder builder = value.newBuilder();
      // The nested location is redacted first, which strips its unknown fields, and then this
      // record's own unknown fields are cleared.
      builder.location = ResponseLocation.ADAPTER.redact(builder.location);
      builder.clearUnknownFields();
      return builder.build();
    }
  }
}
