package com.bririlin.appstudio.util.download;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

/**
 * A download kept by the {@link DownloadManager}: where from, where to, how
 * far it got and how it ended (one of the DownloadManager.STATUS_* codes).
 */
public class DownloadJob extends ActiveRecord {

    @DbColumn public String uri;
    @DbColumn public String localFilename;
    @DbColumn public Integer status;
    @DbColumn public String reason;
    @DbColumn public Long totalSize;
    @DbColumn public Long bytesSoFar;
}
