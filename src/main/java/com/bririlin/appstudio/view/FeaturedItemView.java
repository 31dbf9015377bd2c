/*
 * Renders one FeaturedItem as a card with publication name, cover, title, description, progress
 * bar and one action button whose label and click behaviour follow the issue state.
 * setFeaturedItem binds the item in both directions, fills the text, starts the cover download and
 * calls updateViewState, which picks one of the set…State methods. The item's listeners call back
 * into updateViewState and the progress methods as events arrive. User actions go back to the item
 * as request… calls. The preview, delete and update dialogs are shown only while the hosting
 * Activity is not finishing.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.ImageDownloader;

public class FeaturedItemView extends LinearLayout {

protected PageOrientation mOrientation;
protected FeaturedItem mFeaturedItem;
protected ViewGroup mFeaturedContainer;
protected TextView mPublication;
protected FeaturedItemImageView mCover;
protected TextView mTitle;
protected TextView mDescription;
protected ProgressBar mProgressBar;
protected TextView mAction;
protected TextView mProgressText;

public FeaturedItemView(Context context) {
  super(context);
}

public FeaturedItemView(Context context, AttributeSet attrs) {
  super(context, attrs);
}

public FeaturedItemView(Context context, AttributeSet attrs, int defStyle) {
  super(context, attrs, defStyle);
}

/**
 * The casts assume the inflated layout uses these ids with these view types.
 */
@Override
protected void onFinishInflate() {
  super.onFinishInflate();
  mPublication = (TextView)findViewById(R.id.featured_publication);
  mCover = (FeaturedItemImageView)findViewById(R.id.featured_cover);
  mTitle = (TextView)findViewById(R.id.featured_title);
  mDescription = (TextView)findViewById(R.id.featured_description);
  mProgressBar = (ProgressBar)findViewById(R.id.featured_progress_bar);
  mAction = (TextView)findViewById(R.id.featured_action);
  mProgressText = (TextView)findViewById(R.id.featured_progress_text);
  mFeaturedContainer = (ViewGroup)findViewById(R.id.featured_container);
}

/**
 * After this, updateViewState and the click handlers have no item, so setFeaturedItem must run
 * again before they are used.
 */
public void unsetFeaturedItem() {
  mFeaturedItem = null;
}

public void setFeaturedItem(FeaturedItem featuredItem, PageOrientation orientation, boolean showPublication, boolean isEdit, boolean isSmartPhone) {
  // Rebinds only when the item changes; for the same item only the displayed fields are refreshed
  // and the listeners are not touched.
  if (mFeaturedItem != featuredItem) {
    if (mFeaturedItem != null) {
      mFeaturedItem.detachFromView();
    }
    mFeaturedItem = featuredItem;
    featuredItem.setFeaturedItemView(this);
  }
  mOrientation = orientation;
  // The publication label is optional in the layout, hence the null check.
  if ( mPublication != null ) {
    if ( showPublication ) {
      mPublication.setVisibility(View.VISIBLE);
      mPublication.setText(featuredItem.getPublication());
      // Reads mFeaturedItem at click time, so the click goes to whichever item is bound then.
      mPublication.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              mFeaturedItem.requestViewStore();
            }
       });
    }
    else {
      mPublication.setVisibility(View.GONE);
    }
  }
  // Long-press delete applies only in edit mode; it is cleared otherwise so an earlier edit-mode
  // binding does not leave it active.
  if(isEdit) {
    mFeaturedContainer.setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        showDeleteConfirmDialog();
        return true;
      }
    });
  }else{
    mFeaturedContainer.setOnLongClickListener(null);
  }
  mTitle.setText(featuredItem.getTitle());
  mDescription.setText(featuredItem.getDescription());

  mCover.setViewState(orientation, isSmartPhone);

  // Clears the previous cover and installed flag before the new download; setInstalledState sets
  // the flag again for installed issues.
  mCover.setImageResource(0);
  mCover.setIssueIsInstalled(false);
  checkIssueIsNew();

  downloadFeaturedItemImageView();

  updateViewState();
}
public void checkIssueIsNew() {
  mCover.setIssueIsNew(mFeaturedItem.featuredItemIsNew());
}


/**
 * Unzipping, parsing and updating reuse the installing layout and add only different progress
 * text.
 */
public void updateViewState() {
  int state = mFeaturedItem.getIssueState();
  // Issue state codes; any other state is shown as buyable
  switch (state) {
    case Issue.STATE_DOWNLOADABLE:
      setDownloadableState();
      break;
    case Issue.STATE_DOWNLOADING:
      setInstallingState();
      break;
    case Issue.STATE_INSTALLED:
      setInstalledState();
      break;
    case Issue.STATE_UNZIPPING:
      setUnzippingState();
      break;
    case Issue.STATE_PARSING:
      setParsingState();
      break;
    case Issue.STATE_UPDATING:
      setUpdatingState();
      break;
    default:
      setBuyState();
  }
}

/**
 * The cover is fetched again only when its updated flag differs from the issue's isModified. Both
 * the button and the cover then ask for update confirmation when flagged and otherwise open the
 * issue.
 */
public void setInstalledState() {
  mProgressBar.setIndeterminate(false);
  mProgressBar.setProgress(0);
  mProgressText.setVisibility(View.GONE);
  mCover.setIssueIsInstalled(true);
  if ( mCover.isIssueUpdated() != mFeaturedItem.mIssue.isModified() ) {
    mCover.setIssueIsUpdated(mFeaturedItem.mIssue.isModified());
    downloadFeaturedItemImageView();
  }
  mAction.setText(R.string.view);
  mAction.setOnClickListener(new OnClickListener() {
    @Override
    public void onClick(View v) {
      if( mCover.isIssueUpdated() ){
        showUpdateConfirmDialog();
      }else {
        mFeaturedItem.requestViewIssue();
      }
    }
  });

  mCover.setOnClickListener(new OnClickListener() {
    @Override
    public void onClick(View v) {
      if( mCover.isIssueUpdated() ){
        showUpdateConfirmDialog();
      }else {
        mFeaturedItem.requestViewIssue();
      }
    }
  });

}

/**
 * Cancel first clears any updated flag and reloads the cover, then sends the cancel request; the
 * cover click listener from the previous state stays in place.
 */
public void setInstallingState() {
  mProgressBar.setIndeterminate(true);
  mProgressBar.setProgress(0);
  mProgressText.setVisibility(View.GONE);
  mAction.setText(R.string.cancel);
  mAction.setOnClickListener(new OnClickListener() {
    @Override
    public void onClick(View v) {
      if ( mCover.isIssueUpdated() ) {
        mCover.setIssueIsUpdated(false);
        downloadFeaturedItemImageView();
      }
      mFeaturedItem.requestCancelInstall();
    }
  });
}

/**
 * The text is shown after setInstallingState, because that call hides it.
 */
public void setUnzippingState() {
  setInstallingState();
  mProgressText.setVisibility(View.VISIBLE);
  mProgressText.setText(R.string.processing);
}

public void setParsingState() {
  setInstallingState();
  mProgressText.setVisibility(View.VISIBLE);
  mProgressText.setText(R.string.saving);
}

public void setUpdatingState() {
  setInstallingState();
  mProgressText.setVisibility(View.VISIBLE);
  mProgressText.setText(R.string.deleting);
}

/**
 * Shows the price, or the generic buy label when there is none; tapping the cover opens the
 * preview.
 */
public void setBuyState() {
  mProgressBar.setIndeterminate(false);
  mProgressBar.setProgress(0);
  mProgressText.setVisibility(View.GONE);
  String price = mFeaturedItem.getPrice();
  if ( price != null) {
    mAction.setText(price);
  } else {
    mAction.setText(R.string.issue_grid_buy);
  }
  mAction.setOnClickListener(new OnClickListener() {
    @Override
    public void onClick(View v) {
      mFeaturedItem.requestPurchase();
    }
  });
  mCover.setOnClickListener(previewIssueListener);
}

public void setDownloadableState() {
  mProgressBar.setIndeterminate(false);
  mProgressBar.setProgress(0);
  mProgressText.setVisibility(View.GONE);
  mAction.setText(R.string.issue_grid_download);
  mAction.setOnClickListener(new OnClickListener() {
    @Override
    public void onClick(View v) {
      mFeaturedItem.requestInstall();
    }
  });
  mCover.setOnClickListener(previewIssueListener);
}

/**
 * E.g. 524288 of 10485760 bytes is under 1 MB, giving "512 KB / 10 MB" and 5 percent. The
 * "downloading" prefix is added only when there is no progress bar, and the total is truncated, so
 * a total under 1 MB shows "0 MB".
 */
public void notifyDownloadProgress(long totalSoFar, long totalToDownload, boolean showText) {
  mProgressText.setVisibility(View.VISIBLE);
  if(mProgressBar != null){
    mProgressBar.setIndeterminate(false);
  }
  float totalSoFarFloat = totalSoFar;
  float totalToDownloadFloat = totalToDownload;
  long totalMbToDownload = totalToDownload / (1024 * 1024);
  if (showText) {
    String downloading = "";
    if(mProgressBar == null){
      downloading = getResources().getString(R.string.downloading);
    }
    if ((totalSoFar < 1024 * 1024)) {
      float totalKbSoFar = (totalSoFarFloat) / 1024.0f;
      String progressStr = String.format(downloading + "%d KB / %d MB", (int) (totalKbSoFar),
              (int) totalMbToDownload);
      mProgressText.setText(progressStr);
    } else {
      float totalMbSoFar = (totalSoFarFloat) / (1024.0f * 1024.0f);
      String progressStr = String.format(downloading + "%d MB / %d MB", (int) totalMbSoFar,
              (int) totalMbToDownload);
      mProgressText.setText(progressStr);
    }
  }
  // The progress listener calls this only with a positive total, so this division never sees zero
  // from it.
  int percent = (int) (totalSoFarFloat / totalToDownloadFloat * 100.0f);
  if(mProgressBar != null){
    mProgressBar.setProgress(percent);
  }
}

public void notifyDownloadProgressIndeterminate() {
  mProgressBar.setIndeterminate(true);
}
  private View.OnClickListener previewIssueListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      handlePreviewIssue();
    }
  };

  /**
   * A toast replaces the dialog when neither orientation has a preview image.
   */
  public void handlePreviewIssue(){
    String imageUrl = mFeaturedItem.getImagePreviewUrl(mOrientation);
    if (imageUrl == null){
      Toast.makeText(getContext(), R.string.no_preview_image,
          Toast.LENGTH_SHORT).show();
    }else{
      showPreviewDialog(imageUrl);
    }
  }
  public void showPreviewDialog(String preViewImageUrl){
    // Casts the context to Activity, so the view must be hosted in one.
    if ((getContext() != null) && !((Activity) getContext()).isFinishing()) {
      final Dialog dialog = new Dialog(getContext());
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      View view = LayoutInflater.from(getContext()).inflate(R.layout.issue_preview_activity_view, null);
      CustomizedImageView preImageView = (CustomizedImageView) view.findViewById(R.id.preview_image_view);
      preImageView.setProgressBar((ProgressBar)view.findViewById(R.id.preview_spinner));
      // Tapping the preview image closes the dialog.
      preImageView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          dialog.dismiss();
        }
      });
      ImageDownloader imageDownloader = AppStudioCore.getInstance().getImageDownloader();
      imageDownloader.download(preImageView, preViewImageUrl);
      dialog.setContentView(view);
      dialog.show();
    }
  }

public void showDeleteConfirmDialog() {
  if ((getContext() != null) && !((Activity) getContext()).isFinishing()) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setTitle(R.string.issue_manager_confirm_delete_title);
    builder.setMessage(R.string.issue_manager_confirm_delete_message);
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        mFeaturedItem.requestDeleteIssue();
      }
    });
    builder.setNegativeButton(R.string.cancel, null);
    AlertDialog dialog = builder.create();
    dialog.show();
  }
}
/**
 * Both buttons lead on: OK requests the update, and Cancel opens the existing issue.
 */
public void showUpdateConfirmDialog() {
  if ((getContext() != null) && !((Activity) getContext()).isFinishing()) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setTitle(R.string.update_title);
    builder.setMessage(R.string.update_text);
    builder.setPositiveButton(R.string.ok,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            mFeaturedItem.requestUpdateIssue();
          }
        });
    builder.setNegativeButton(R.string.cancel,
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            mFeaturedItem.requestViewIssue();
          }});
    AlertDialog dialog = builder.create();
    dialog.show();
  }
}
/**
 * The cover is hidden before the download starts and stays hidden when no thumbnail URL exists in
 * either orientation.
 */
public void downloadFeaturedItemImageView(){
  String imageUrl = mFeaturedItem.getImageUrl(mOrientation);
  mCover.setVisibility(View.INVISIBLE);
  if( imageUrl != null ){
    ImageDownloader downloader = AppStudioCore.getInstance().getImageDownloader();
    downloader.download(mCover, true, imageUrl);
  } else {
    mCover.setVisibility(View.INVISIBLE);
  }
}
}
