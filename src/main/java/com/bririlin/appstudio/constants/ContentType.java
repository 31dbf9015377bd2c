/*
 * Maps each content kind to a lowercase name and an integer code and converts between the three;
 * name lookups use a map filled once at class load, code lookups use a switch.
 */
package com.bririlin.appstudio.constants;

import java.util.HashMap;

public enum ContentType {
	ARTICLE( "article", 0),
	ADVERT( "advert", 1);
	
	private static HashMap<String, ContentType> nameToContentType = new HashMap<String, ContentType>();
	
	static {
		for (ContentType type :  ContentType.values()) {
			nameToContentType.put(type.getName(), type);
		}
	}
	
	private String name;
	private int code;

	ContentType(String name, int code) {
		this.name = name;
		this.code = code;
	}

	public String getName() {
		return name;
	}
	
	public int getCode() {
		return code;
	}

	public static ContentType contentTypeForName(String name) {
		ContentType code = null;
		if (name != null) {
			code = nameToContentType.get(name);
			if (code == null) {
				// Retries with the lowercased name, so "Article" finds ARTICLE; a null or unknown
				// name returns null.
				code = nameToContentType.get(name.toLowerCase());
			}
		}
		return code;
	}
	
	public static ContentType contentTypeForCode(int type) {
		ContentType contentType = null;
		switch(type) {
			case 0:
				contentType = ARTICLE;
				break;
			case 1:
				contentType = ADVERT;
				break;
		}
		return contentType;
	}
	
	/**
	 * The result is boxed so that a null or unknown name can return null instead of a code.
	 */
	public static Integer contentTypeCodeForName(String name) {
		Integer code = null;
		ContentType contentType = contentTypeForName(name);
		if (contentType != null) {
			code = contentType.getCode();
		}
		return code;
	}
}
