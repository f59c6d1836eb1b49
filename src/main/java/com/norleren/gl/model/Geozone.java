/*
 * A named circular zone given by a centre in degrees and a radius. toString writes it as compact
 * JSON with the keys n, lat, lng and rad, and the nested parser's fromString reads that form back.
 * equals and hashCode both compare that string. Two lazy views turn the centre into a LatLng and
 * an Android Location.
 */
package com.norleren.gl.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.Exclude;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import static com.norleren.gl.session.ExtensionsKt.escapeJson;
import static com.norleren.gl.session.LogHelper.logThrowable;

/**
 * Represents a geofence
 */

public final class Geozone {

	public static final GeozoneParser Companion = new GeozoneParser(null);

	/** Smallest zone radius in metres: the geofence radius Android recommends at least (100-150 m). */
	public static final double minZoneSize = 100.0;

	private double lat;
	private double lng;
	private double radius;
	private String name = "";

	/**
	 * Each Lazy computes its value on first read and then caches it. Changing lat or lng after
	 * getCenter or getLoc has been read does not update what they return.
	 */
	private final Lazy centerDelegate;
	private final Lazy locDelegate;

	@Exclude @NotNull public final LatLng getCenter() {
		return (LatLng) centerDelegate.getValue();
	}

	@Exclude @NotNull public final Location getLoc() {
		return (Location) locDelegate.getValue();
	}

	public static final class GeozoneParser {
	  private GeozoneParser() {}

	  public GeozoneParser(DefaultConstructorMarker marker) {
		  this();
	  }

	  @Nullable
	  public final Geozone fromString(@NotNull String text) {
		  // Malformed JSON or a missing n, lat, lng or rad key is logged and gives null.
		  // {"n":"Home","lat":1.5,"lng":2.0,"rad":150.0} gives a 150 m zone named Home.
		  Geozone result = null;
		  try {
				JSONObject json = new JSONObject(text);
				String name = json.getString("n");
				double lat = json.getDouble("lat");
				double lng = json.getDouble("lng");
				double rad = json.getDouble("rad");
				result = new Geozone(name, new LatLng(lat, lng), rad);
			} catch (Exception e) {
			  logThrowable(e, "Geozone");
		  }
		  return result;
    }
  }

	@Override public String toString() {
		// The name is escaped, and the doubles print through Java's default conversion, for
		// example 150.0, which fromString reads back.
		return "{\"n\":\""+escapeJson(name)+"\",\"lat\":"+lat+",\"lng\":"+ lng +",\"rad\":"+radius+"}";
	}

	@Override public int hashCode() {
		// Zones are equal exactly when name and all three numbers print the same. So 0.0 and -0.0
		// differ here, and so do values that round alike but print differently.
		return toString().hashCode();
	}

	@Override public boolean equals(Object o) {
		return o instanceof Geozone && Intrinsics.areEqual(o.toString(), toString());
	}

	/**
	 * This no-argument constructor only sets up the lazy views. They read the getters at first
	 * use, so they see fields set after construction but before that first read.
	 */
	public Geozone() {
    centerDelegate = LazyKt.lazy(new Function0<LatLng>() {
      @Override
      public final LatLng invoke() {
        return new LatLng(getLat(), getLng());
      }
    });
    locDelegate = LazyKt.lazy(new Function0<Location>() {
      @Override
      public final Location invoke() {
        // The provider string is only a label. Apart from latitude and longitude, the Location
        // keeps its defaults.
        Location location = new Location("gl.kid.alert");
        location.setLatitude(getLat());
        location.setLongitude(getLng());
        return location;
      }
    });
	}

  /**
   * The point center is copied into lat and lng and must not be null.
   */
  public Geozone(String name, LatLng center, double radius) {
	  // this() runs first so that both lazy delegates exist before the fields are set.
	  this();
    this.name = name;
    lat = center.latitude;
    lng = center.longitude;
    this.radius = radius;
  }

	public final double getLat() {
		return lat;
	}
	public final void setLat(double lat) {
		this.lat = lat;
	}

	public final double getLng() {
		return lng;
	}
	public final void setLng(double lng) {
		this.lng = lng;
	}

	public final double getRadius() {
		return radius;
	}
	public final void setRadius(double radius) {
		this.radius = radius;
	}

	public final String getName() {
		return name;
	}
	public final void setName(String name) {
		this.name = name;
	}
}
