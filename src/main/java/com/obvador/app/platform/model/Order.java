/*
 * Serializable order record holding billing and delivery contact fields, voucher details, prices,
 * payment and status ids, and the ordered items. deliverToSameAddress is a plain flag, and nothing
 * here copies the billing fields into the delivery ones.
 */
package com.obvador.app.platform.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Order implements Serializable {

	public String firstName;

	public String lastName;

	public String address;

	public String phone;

	public String address2;

	public String city;

	public String state;

	public String postCode;

	public String country;

	public String email;

	public String countryCode;

	public String deliveryFirstName;

	public String deliveryLastName;

	public String deliveryAddress;

	public String deliveryPhone;

	public String deliveryAddress2;

	public String deliveryCity;

	public String deliveryState;

	public String deliveryPostCode;

	public String deliveryCountry;

	public String deliveryCountryCode;

	public boolean deliverToSameAddress;

	public String voucherCode;

	public float subtotalPrice;

	public float totalPrice;

	public int customerID;

	public int paymentType;

	public String voucherTitle;

	/**
	 * Unlike the list fields in several other model classes, orderItems starts null.
	 */
	public ArrayList<OrderItem> orderItems;

	public int paymentStatusID;

	public String platform;

	public int orderStatusID;

	public String currency;

	public float deliveryCost;

	public float voucherAmount;

	public int id;

	public String orderKey;
	
	public boolean isCompleted;
}
