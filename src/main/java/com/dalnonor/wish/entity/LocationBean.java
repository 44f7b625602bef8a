/*
 * Serializable holder for a resolved position: two double coordinates (latitude and lontitude), an
 * address and a city name. Fields default to 0.0 and null until they are set, and values are
 * stored without any range checks.
 */
package com.dalnonor.wish.entity;

import java.io.Serializable;

public class LocationBean implements Serializable{
	
	private double latitude;
	
	private double lontitude;
	
	private String addr;
	
	private String cityName;

	public String getAddr() {
		return addr;
	}

	public String getCityName() {
		return cityName;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLontitude() {
		return lontitude;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLontitude(double lontitude) {
		this.lontitude = lontitude;
	}

}
