/*
 * Framework fragment base that adds a typed view lookup and a portrait check. The lookup searches
 * the whole host activity, so the fragment must be attached. Orientation comes from the
 * application context's configuration.
 */
package com.bririlin.appstudio.activities;

import android.app.Fragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;

public class AppStudioFragment extends Fragment
{
	@SuppressWarnings("unchecked")
	public <T extends View> T findViewById(int aViewId)
	{
		// The caller's target type is trusted by the unchecked cast; a mismatch fails at the
		// assignment site.
		return (T) getActivity().findViewById(aViewId);
	}

	

	protected PageOrientation getOrientation() {
		Context context = AppStudioCore.getAppContext();
		
		int lOrientation = context.getResources().getConfiguration().orientation;

		return PageOrientation.getPageOrientation(lOrientation);
	}
	
	public boolean isPortrait() {
		return (this.getOrientation() == PageOrientation.PORTRAIT);
	}
}
