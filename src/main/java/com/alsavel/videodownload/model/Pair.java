/*
 * Holds a name and a URL as two public mutable fields.
 */
package com.alsavel.videodownload.model;

public class Pair{
	public String name;
	public String url;
	
	public Pair(String name, String url) {
		this.name = name;
		this.url = url;
	}
}
