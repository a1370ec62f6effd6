/*
 * Holds an immutable snapshot of one restore record read from a "restore" XML element. fromXml
 * takes every value from the start tag's attributes: numbers go through StringUtil.parseLong,
 * flags through Boolean.parseBoolean and the status through State.fromString. It then skips over
 * any child elements until the parser reports an end tag, and passes all values to the private
 * constructor. The getters return the stored values unchanged, and toString prints every field.
 */
package com.evrinor.android.model;

import com.evrinor.android.utils.StringUtil;
import com.evrinor.android.utils.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Instances can only come from fromXml, because the constructor is private and every field is
 * final.
 */
public class RestoreInfo {
    private final String mInterruptReason;
    private final String mLocale;
    private final State mState;
    private final String mBaseURL;
    private final boolean mMissingChunk;
    private final long mDate;
    private final String mType;
    private final long mZipSize;
    private final String mServerHost;
    private final long mFinishedDate;
    private final boolean mRestoreInProgress;
    private final String mPath;
    private final String mZipFile;
    private final String mLastBackupTime;
    private final String mCarrier;
    private final long mUtf8PathCount;
    private final String mFinishedDateHumanReadable;
    private final String mOS;
    private final long mSelectedSize;
    private final String mHost;
    private final boolean mDisplay;
    private final long mProcessedTimeSeconds;
    private final long mNumFilesCopied;
    private final long mSize;
    private final String mClusterNum;
    private final String mDestination;
    private final long mNumFiles;
    private final String mHguid;
    private final String mRid;
    private final String mDateHumanReadable;
    private final String mDisplayFileName;
    private final boolean mIsMobile;
    private final String mTrackingNumber;
    private final String mMethod;
    private final String mTopLevelDriveName;

    /**
     * The parser must be on a START_TAG named "restore"; otherwise require throws
     * XmlPullParserException before anything is read.
     */
    public static RestoreInfo fromXml(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "restore");

        // getAttributeValue returns null for an absent attribute, so every String field may be
        // null.
        final String interruptReason = parser.getAttributeValue(null, "interrupt_reason");
        final String locale = parser.getAttributeValue(null, "locale");

        // A missing or empty state attribute becomes UNKNOWN rather than null.
        final State state = State.fromString(parser.getAttributeValue(null, "state"));

        final String baseURL = parser.getAttributeValue(null, "baseURL");
        // parseBoolean yields true only for "true" in any letter case; an absent attribute, "1" or
        // "yes" all give false.
        final boolean missingChunk = Boolean.parseBoolean(parser.getAttributeValue(null, "missing_chunk"));
        // Numeric attributes are converted with StringUtil.parseLong, and its handling of absent
        // or non-numeric text decides what these long fields hold.
        final long date = StringUtil.parseLong(parser.getAttributeValue(null, "date"));
        final String type = parser.getAttributeValue(null, "type");
        final long zipSize = StringUtil.parseLong(parser.getAttributeValue(null, "zipsize"));
        final String serverHost = parser.getAttributeValue(null, "serverhost");
        // The numeric finished_date and the text finished_date_hr are read as two separate
        // attributes; nothing here derives one from the other.
        final long finishedDate = StringUtil.parseLong(parser.getAttributeValue(null, "finished_date"));
        final boolean restoreInProgress = Boolean.parseBoolean(parser.getAttributeValue(null, "restore_in_progress"));
        final String path = parser.getAttributeValue(null, "path");
        final String zipFile = parser.getAttributeValue(null, "zipfile");
        // Unlike date, last_backup_time is kept as raw text and not converted.
        final String lastBackupTime = parser.getAttributeValue(null, "last_backup_time");
        final String carrier = parser.getAttributeValue(null, "carrier");

        final long utf8PathCount = StringUtil.parseLong(parser.getAttributeValue(null, "utf8pathcount"));

        final String finishedDateHumanReadable = parser.getAttributeValue(null, "finished_date_hr");
        final String os = parser.getAttributeValue(null, "os");
        final long selectedSize = StringUtil.parseLong(parser.getAttributeValue(null, "selected_size"));
        final String host = parser.getAttributeValue(null, "host");
        final boolean display = Boolean.parseBoolean(parser.getAttributeValue(null, "display"));

        final long processedTimeSeconds = StringUtil.parseLong(parser.getAttributeValue(null, "processed_time_sec"));
        final long numFilesCopied = StringUtil.parseLong(parser.getAttributeValue(null, "num_of_files_copied"));
        final long size = StringUtil.parseLong(parser.getAttributeValue(null, "size"));
        final String clusterNum = parser.getAttributeValue(null, "cluster_num");
        // The XML attribute is named "dest".
        final String destination = parser.getAttributeValue(null, "dest");
        final long numFiles = StringUtil.parseLong(parser.getAttributeValue(null, "num_of_files"));
        final String hguid = parser.getAttributeValue(null, "hguid");
        final String rid = parser.getAttributeValue(null, "rid");
        final String dateHumanReadable = parser.getAttributeValue(null, "date_hr");
        final String displayFileName = parser.getAttributeValue(null, "display_filename");
        final boolean isMobile = Boolean.parseBoolean(parser.getAttributeValue(null, "is_mobile"));
        final String trackingNumber = parser.getAttributeValue(null, "tracking_number");
        final String method = parser.getAttributeValue(null, "method");
        final String topLevelDriveName = parser.getAttributeValue(null, "top_level_drive_name");

        // Only attributes matter, so any nested content is ignored. Non-start events such as text
        // are passed over, and each child start tag is handed to XmlUtil.skipXmlElement. The loop
        // ends when next() returns an END_TAG.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            XmlUtil.skipXmlElement(parser);
        }

        // Arguments are positional and must match the constructor's parameter order exactly. Many
        // neighbours share a type (String or long), so a swap would still compile and silently
        // store values in the wrong fields.
        return new RestoreInfo(
                interruptReason,
                locale,
                state,
                baseURL,
                missingChunk,
                date,
                type,
                zipSize,
                serverHost,
                finishedDate,
                restoreInProgress,
                path,
                zipFile,
                lastBackupTime,
                carrier,
                utf8PathCount,
                finishedDateHumanReadable,
                os,
                selectedSize,
                host,
                display,
                processedTimeSeconds,
                numFilesCopied,
                size,
                clusterNum,
                destination,
                numFiles,
                hguid,
                rid,
                dateHumanReadable,
                displayFileName,
                isMobile,
                trackingNumber,
                method,
                topLevelDriveName
        );
    }

    /**
     * Assigns each parameter to its field one to one, with no validation or defaulting; nulls and
     * zeros from fromXml are stored as given.
     */
    private RestoreInfo(
            String interruptReason, String locale, State state, String baseURL, boolean missingChunk,  long date,
            String type, long zipSize, String serverHost, long finishedDate, boolean restoreInProgress, String path, String zipFile,
            String lastBackupTime, String carrier, long utf8PathCount, String finishedDateHumanReadable, String OS,
            long selectedSize, String host, boolean display, long processedTimeSeconds, long numFilesCopied, long size,
            String clusterNum, String destination, long numFiles, String hguid, String rid, String dateHumanReadable,
            String displayFileName, boolean isMobile, String trackingNumber, String method, String topLevelDriveName) {
        mInterruptReason = interruptReason;
        mLocale = locale;
        mState = state;
        mBaseURL = baseURL;
        mMissingChunk = missingChunk;
        mDate = date;
        mType = type;
        mZipSize = zipSize;
        mServerHost = serverHost;
        mFinishedDate = finishedDate;
        mRestoreInProgress = restoreInProgress;
        mPath = path;
        mZipFile = zipFile;
        mLastBackupTime = lastBackupTime;
        mCarrier = carrier;
        mUtf8PathCount = utf8PathCount;
        mFinishedDateHumanReadable = finishedDateHumanReadable;
        // The parameter named OS is the value fromXml read from the "os" attribute.
        mOS = OS;
        mSelectedSize = selectedSize;
        mHost = host;
        mDisplay = display;
        mProcessedTimeSeconds = processedTimeSeconds;
        mNumFilesCopied = numFilesCopied;
        mSize = size;
        mClusterNum = clusterNum;
        mDestination = destination;
        mNumFiles = numFiles;
        mHguid = hguid;
        mRid = rid;
        mDateHumanReadable = dateHumanReadable;
        mDisplayFileName = displayFileName;
        mIsMobile = isMobile;
        mTrackingNumber = trackingNumber;
        mMethod = method;
        mTopLevelDriveName = topLevelDriveName;
    }

    public String getInterruptReason() {
        return mInterruptReason;
    }

    public String getLocale() {
        return mLocale;
    }

    public State getState() {
        return mState;
    }

    public String getBaseURL() {
        return mBaseURL;
    }

    /**
     * True only when the missing_chunk attribute was "true", ignoring case.
     */
    public boolean getMissingChunk() {
        return mMissingChunk;
    }

    public long getDate() {
        return mDate;
    }

    public String getType() {
        return mType;
    }

    public long getZipSize() {
        return mZipSize;
    }

    public String getServerHost() {
        return mServerHost;
    }

    public long getFinishedDate() {
        return mFinishedDate;
    }

    /**
     * True only when restore_in_progress was "true", ignoring case; it is stored separately from
     * the state.
     */
    public boolean getRestoreInProgress() {
        return mRestoreInProgress;
    }

    public String getPath() {
        return mPath;
    }

    public String getZipFile() {
        return mZipFile;
    }

    /**
     * Returns the attribute text as received, which may be null.
     */
    public String getLastBackupTime() {
        return mLastBackupTime;
    }

    public String getCarrier() {
        return mCarrier;
    }

    public long getUtf8PathCount() {
        return mUtf8PathCount;
    }

    public String getFinishedDateHumanReadable() {
        return mFinishedDateHumanReadable;
    }

    public String getOS() {
        return mOS;
    }

    public long getSelectedSize() {
        return mSelectedSize;
    }

    public String getHost() {
        return mHost;
    }

    public boolean getDisplay() {
        return mDisplay;
    }

    public long getProcessedTimeSeconds() {
        return mProcessedTimeSeconds;
    }

    public long getNumFilesCopied() {
        return mNumFilesCopied;
    }

    public long getSize() {
        return mSize;
    }

    public String getClusterNum() {
        return mClusterNum;
    }

    public String getDestination() {
        return mDestination;
    }

    public long getNumFiles() {
        return mNumFiles;
    }

    public String getHguid() {
        return mHguid;
    }

    public String getRid() {
        return mRid;
    }

    public String getDateHumanReadable() {
        return mDateHumanReadable;
    }

    public String getDisplayFileName() {
        return mDisplayFileName;
    }

    public boolean getIsMobile() {
        return mIsMobile;
    }

    public String getTrackingNumber() {
        return mTrackingNumber;
    }

    public String getMethod() {
        return mMethod;
    }

    public String getTopLevelDriveName() {
        return mTopLevelDriveName;
    }

    /**
     * Lists every field, so its output includes values such as the host, path and tracking number.
     */
    @Override
    public String toString() {
        return "RestoreInfo [mInterruptReason=" + mInterruptReason + ", mLocale=" + mLocale + ", mState=" + mState
                + ", mBaseURL=" + mBaseURL + ", mMissingChunk=" + mMissingChunk + ", mDate=" + mDate + ", mType="
                + mType + ", mZipSize=" + mZipSize + ", mServerHost=" + mServerHost + ", mFinishedDate="
                + mFinishedDate + ", mRestoreInProgress=" + mRestoreInProgress + ", mPath=" + mPath + ", mZipFile="
                + mZipFile + ", mLastBackupTime=" + mLastBackupTime + ", mCarrier=" + mCarrier + ", mUtf8PathCount="
                + mUtf8PathCount + ", mFinishedDateHumanReadable=" + mFinishedDateHumanReadable + ", mOS=" + mOS
                + ", mSelectedSize=" + mSelectedSize + ", mHost=" + mHost + ", mDisplay=" + mDisplay
                + ", mProcessedTimeSeconds=" + mProcessedTimeSeconds + ", mNumFilesCopied=" + mNumFilesCopied
                + ", mSize=" + mSize + ", mClusterNum=" + mClusterNum + ", mDestination=" + mDestination
                + ", mNumFiles=" + mNumFiles + ", mHguid=" + mHguid + ", mRid=" + mRid + ", mDateHumanReadable="
                + mDateHumanReadable + ", mDisplayFileName=" + mDisplayFileName + ", mIsMobile=" + mIsMobile
                + ", mTrackingNumber=" + mTrackingNumber + ", mMethod=" + mMethod + ", mTopLevelDriveName="
                + mTopLevelDriveName + "]";
    }

    /**
     * The known restore statuses, plus UNKNOWN as the fallback for anything fromString does not
     * recognise.
     */
    public enum State {
        AVAILABLE,
        BUILDING,
        SHIPPED,
        DOWNLOADED,
        PREPARING,
        FAILED,
        CANCEL,
        INTERRUPTED,
        QUEUED,
        UNKNOWN;

        /**
         * Compares case-insensitively and never returns null. For example, "Shipped" gives
         * SHIPPED, while "canceled" gives UNKNOWN because only the exact word "cancel" matches
         * CANCEL.
         */
        public static State fromString(String sState) {
            if (sState == null || sState.length() == 0) {
                return UNKNOWN;
            }

            if (sState.equalsIgnoreCase("available")) {
                return AVAILABLE;
            } else if (sState.equalsIgnoreCase("building")) {
                return BUILDING;
            } else if (sState.equalsIgnoreCase("shipped")) {
                return SHIPPED;
            } else if (sState.equalsIgnoreCase("downloaded")) {
                return DOWNLOADED;
            } else if (sState.equalsIgnoreCase("preparing")) {
                return PREPARING;
            } else if (sState.equalsIgnoreCase("failed")) {
                return FAILED;
            } else if (sState.equalsIgnoreCase("cancel")) {
                return CANCEL;
            } else if (sState.equalsIgnoreCase("interrupted")) {
                return INTERRUPTED;
            } else if (sState.equalsIgnoreCase("queued")) {
                return QUEUED;
            } else {
                // Any unlisted text, including surrounding whitespace such as " queued", ends up
                // here.
                return UNKNOWN;
            }
        }
    }
}
