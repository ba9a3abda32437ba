/*
 * Holds a point as latitude and longitude plus a radius around it. All three fields carry @Expose,
 * so JSON limited to exposed fields still includes them.
 */
package com.quarovik.library.domain;

import com.google.gson.annotations.Expose;

public class Location {

	@Expose
	private double latitude;
	@Expose
	private double longitude;
	@Expose
	private double radius;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}
}
