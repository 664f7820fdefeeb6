/*
 * Serializable bookmark value passed between activities as an intent extra, holding float
 * coordinates, a title and the database rowid. Constructors without an id set it to -1, marking a
 * record not yet stored. toLocation builds a Location carrying only latitude and longitude.
 */
package com.telrorix.compass.bookmarks;

import android.location.Location;

import com.telrorix.compass.jni.Bookmark;

import java.io.Serializable;

public class PlaceRecord implements Serializable {
	
	public float lat, lon;
	public String title;	
	public int id;
	
	public PlaceRecord(float lat, float lon, String title, int id) {
		this.id = id;
		this.lat = lat;
		this.lon = lon;
		this.title = title;
	}
	
	public PlaceRecord(float lat, float lon, String title) {
		id = -1;
		
		this.lat = lat;
		this.lon = lon;
		this.title = title;
	}
	
	public PlaceRecord(Location location, String title) {
		id = -1;
		
		lat = (float)location.getLatitude();
		lon = (float)location.getLongitude();
		this.title = title;
	}
	
	/**
	 * A null Bookmark maps to null; otherwise the result has id -1.
	 */
	public static PlaceRecord fromBookmark(Bookmark poi) {
		if (poi == null)
			return null;
		
		return new PlaceRecord(poi.getLatitude(), poi.getLongitude(), poi.getTitle());
	}
	
	public Location toLocation() {
		Location location = new Location("noone");
		
		location.setLatitude(lat);
		location.setLongitude(lon);
		
		return location;
	}

}
