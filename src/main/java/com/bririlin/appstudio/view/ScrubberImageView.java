/*
 * An image view that marks whether its page is the current selection by swapping its background.
 * setPage records the page and applies the state at once, and onSelectedPage repeats the check on
 * each selection change.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;

public class ScrubberImageView extends ImageView implements ScrubberImageAdapter.OnSelectedPageListener {

   private Page page;

   public ScrubberImageView(Context context) {
      super(context);
   }

   public ScrubberImageView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public void setPage(Page page, Page currentSelection) {
      this.page = page;
      onSelectedPage(currentSelection);
   }

   @Override
   public void onSelectedPage(Page page) {
      if (this.page != null && page != null) {
         // Pages match by identifier, so separate Page objects for the same page still show as
         // selected.
         if (page.getIdentifier().equals(this.page.getIdentifier())) {
            setBackgroundResource(R.drawable.scrubber_selected_border_background);
         } else {
            setBackgroundResource(R.drawable.scrubber_state_list);
         }
      } else {
         // If either page is missing, a plain black background replaces both border drawables.
         setBackgroundColor(Color.BLACK);
      }

   }

}
