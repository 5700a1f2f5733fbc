/*
 * Serializable store record with address and contact fields, coordinates, opening and closing time
 * strings for each weekday, and a distance value.
 */
package com.obvador.app.platform.model;

import java.io.Serializable;

public class Store implements Serializable {


	private static final long serialVersionUID = 1L;

	public int id;

	public int appId;

	public String name;

	public String address;

	public String address2;

	public String phone;

	public String city;

	public String county;

	public String postCode;

	public String country;

	/**
	 * Coordinates are held twice, as strings here and as nullable Double lat and lng below, and
	 * nothing in this class keeps the two in step.
	 */
	public String latitude;

	public String longitude;

	public String notes;

	public Double lat;

	public Double lng;

	public String mondayOpenTime;

	public String tuesdayOpenTime;

	public String wednesdayOpenTime;

	public String thursdayOpenTime;

	public String fridayOpenTime;

	public String saturdayOpenTime;

	public String sundayOpenTime;

	public String mondayCloseTime;

	public String tuesdayCloseTime;

	public String wednesdayCloseTime;

	public String thursdayCloseTime;

	public String fridayCloseTime;

	public String saturdayCloseTime;

	public String sundayCloseTime;

	/**
	 * distance is a primitive double, so it reads 0 until it is set.
	 */
	public double distance;
}
