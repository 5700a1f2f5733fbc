/*
 * Serializable bundle of banner, size, store and page lists, using the same element types as
 * BaseConfig's shared lists; each list stays null until assigned.
 */
package com.obvador.app.platform.model;

import java.io.Serializable;
import java.util.List;

public class SplashScreen  implements Serializable {
	
	public List<HomeBanner> banners;
	public List<MySize> mySizes;	
	public List<Store> stores;
	public  List<Page> pages;
}
