/*
 * Converts page orientation between lowercase names, integer codes, enum constants and Android
 * display or configuration state. Name lookups use a map filled at class load and retry in lower
 * case, while code lookups use a switch. Unknown names and codes give null rather than a default.
 * getAppOrientation reads the resources of the context held by AppStudioCore, so that context must
 * be set before it is called.
 */
package com.bririlin.appstudio.constants;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import com.bririlin.appstudio.AppStudioCore;

import java.util.HashMap;

public enum PageOrientation {
	PORTRAIT( "portrait", 0),
	LANDSCAPE( "landscape", 1);
	
	private static HashMap<String, PageOrientation> nameToOrientation = new HashMap<String, PageOrientation>();
	
	static {
		for (PageOrientation ornt :  PageOrientation.values()) {
			nameToOrientation.put(ornt.getName(), ornt);
		}
	}
	
	private String name;
	private int code;

	PageOrientation(String name, int code) {
		this.name = name;
		this.code = code;
	}

	public String getName() {
		return name;
	}
	
	public int getCode() {
		return code;
	}

	public static PageOrientation orientationForName(String name) {
		PageOrientation ornt = null;
		if (name != null) {
			ornt = nameToOrientation.get(name);
			if (ornt == null) {
				ornt = nameToOrientation.get(name.toLowerCase());
			}
		}
		return ornt;
	}
	
    /**
     * Quarter turns of 90 or 270 degrees count as landscape, while 0 and 180 keep the PORTRAIT
     * default.
     */
    public static PageOrientation getPageOrientation(Display disp) {
        PageOrientation or = PORTRAIT;
    	
        int orientation = disp.getOrientation();
        if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270)
            or = LANDSCAPE;
        
        return or;
    }
    
    public static PageOrientation getPageOrientation(int orientation) {
        PageOrientation or = PORTRAIT;
        
        if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180)
            or = LANDSCAPE;
        
        return or;
    }
    
    public static PageOrientation getPageOrientation(View view) {
        Context context = view.getContext();
        return getPageOrientation(context.getResources().getConfiguration().orientation);
    }

    /**
     * Codes other than 0 and 1 match no case and return null.
     */
    public static PageOrientation orientationForCode(int orn) {
    	PageOrientation orientation = null;
        switch (orn)
        {
            case 0:
            	orientation = PORTRAIT;
                break;
            case 1:
            	orientation = LANDSCAPE;
                break;
        }
        return orientation;
    }
    
	/**
	 * Returns null when the name is null or unknown, otherwise the boxed code; for example
	 * "Landscape" gives 1 after the lowercase retry.
	 */
	public static Integer orientationCodeForName(String name) {
		Integer code = null;
		PageOrientation oriantation = orientationForName(name);
		if (oriantation != null) {
			code = oriantation.getCode();
		}
		return code;
	}
	
	public static PageOrientation getAppOrientation() {
        Resources res = AppStudioCore.getAppContext().getResources();
	    Configuration config = res.getConfiguration();
        int orientation = config.orientation;
        // Any configuration value other than ORIENTATION_PORTRAIT, including an undefined one,
        // gives LANDSCAPE.
        return (orientation == Configuration.ORIENTATION_PORTRAIT ? PORTRAIT : LANDSCAPE);
	}
}
