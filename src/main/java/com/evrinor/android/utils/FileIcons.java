/*
 * Turns files on disk into bitmaps. A few image and video extensions get a real thumbnail, and
 * every other extension gets a stock drawable icon. Both paths get the extension from
 * getFileExtension, so matching ignores case: "Photo.JPG" matches ".jpg". A thumbnail that is
 * created is passed to the application's thumbnail cache before it is returned, so a caller gets
 * the bitmap and fills the cache in one call. The icon lookup only maps an extension string to a
 * resource id and falls back to a generic icon.
 */
package com.evrinor.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.evrinor.android.R;
import com.evrinor.android.session.BackblazeApplication;

import java.io.File;

public class FileIcons {
	/**
	 * These values are passed unchanged to extractThumbnail as pixel sizes, so image thumbnails
	 * are 128 by 128 pixels on every screen density.
	 */
	private static final int THUMBNAIL_WIDTH_DP = 128;
	private static final int THUMBNAIL_HEIGHT_DP = 128;

	private static final String TAG = "FileIcons";

	/**
	 * Decodes the whole file only for .jpg, .jpeg, .png or .gif. Any other extension, or no
	 * extension, returns null without reading the file, and decodeFile also returns null when the
	 * data cannot be decoded.
	 */
	private static Bitmap createPreviewForImage(File file) {
		String extension = getFileExtension(file);
		int imgtype = -1;
		// The numeric codes are only checked against the accepted set below and have no other
		// meaning here.
		switch (extension) {
			case ".jpg":
				imgtype = 0;
				break;
			case ".jpeg":
				imgtype = 1;
				break;
			case ".png":
				imgtype = 2;
				break;
			case ".gif":
				imgtype = 3;
				break;
		}

		if (imgtype == 0 || imgtype == 1 || imgtype == 2 || imgtype == 3) {
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		} else {
			return null;
		}
	}

	/**
	 * Creates a thumbnail of the image on disk and stores it in the thumbnail cache.
	 * 
	 * @param pathToImageOnDisk
	 *            - the image file.
	 * @return - Thumbnail of the image, or null if none could be created.
	 */
	public static Bitmap cachePreviewForImage(File pathToImageOnDisk) {
		Bitmap thumbnail = null;
		Bitmap previewImage = createPreviewForImage(pathToImageOnDisk);
		if (previewImage != null) {
			// extractThumbnail scales and center-crops to 128 by 128. OPTIONS_RECYCLE_INPUT lets
			// it recycle the full-size bitmap, so previewImage must not be used after this line.
			thumbnail = ThumbnailUtils.extractThumbnail(previewImage, THUMBNAIL_WIDTH_DP, THUMBNAIL_HEIGHT_DP, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			if ((thumbnail != null) && (pathToImageOnDisk.getAbsoluteFile() != null)) {
				// A failed decode never reaches the cache. Unlike the video method, nothing here
				// catches exceptions, so a failure while decoding or caching goes to the caller.
				BackblazeApplication.get().getThumbnailCache().putThumbnailForFile(pathToImageOnDisk, thumbnail);
			}
		}
		return thumbnail;
	}

	/**
	 * Generates and caches a bit map for video file
	 * 
	 * @param videoFile
	 *            - the video file.
	 * @return - Thumbnail of the video, or null if none could be created.
	 */
	public static Bitmap cachePreviewForVideoFile(File videoFile) {
		Bitmap thumbnail = null;
		try {
			String extension = getFileExtension(videoFile);
			int imgtype = -1;
			// Only .mp4 and .mov lead to createVideoThumbnail below. Other video extensions, such
			// as .mkv, return null and are left to the icon lookup.
			switch (extension) {
				case ".mp4":
				case ".mov":
					imgtype = 1;
					break;
			}
			if (imgtype == 1 || imgtype == 0) {
				// MICRO_KIND asks the platform for its smallest square thumbnail kind. The call
				// returns null when no frame can be pulled from the file.
				thumbnail = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
			}
			if ((thumbnail != null) && (videoFile.getAbsoluteFile() != null)) {
				BackblazeApplication.get().getThumbnailCache().putThumbnailForFile(videoFile, thumbnail);
			}
		} catch (Exception e) {
			// An exception from parsing, frame extraction or the cache is logged and dropped. If
			// only the cache put failed, the thumbnail already made is still returned.
			LogUtils.getInstance().logException(TAG, e);
		}
		return thumbnail;
	}

	/**
	 * Returns the lowercased text from the last dot to the end, with the dot: "Clip.MOV" gives
	 * ".mov", "a.tar.gz" gives ".gz", ".hidden" gives ".hidden", and "README" gives "". The empty
	 * result matches no case in any switch, so such a file gets no preview and the generic icon.
	 */
	private static String getFileExtension(File file) {
		String fileName = file.getName();
		String extension = "";
		int dotIndex = fileName.lastIndexOf('.');
		if (dotIndex >= 0) {
			extension = fileName.toLowerCase().substring(dotIndex);
		}
		return extension;
	}

	public static Bitmap getIconForFileExtension(File file, Context context) {
		String extension = getFileExtension(file);
		// Decodes the resource again on every call, so each call returns a new Bitmap.
		return BitmapFactory.decodeResource(context.getResources(), getIconResIdForFileExtension(extension));
	}

	/**
	 * Expects the lowercased, dot-prefixed form that getFileExtension produces: "pdf" or ".PDF"
	 * falls to the generic icon, and a null extension throws NullPointerException from the switch.
	 * Java forbids duplicate string case labels, so each extension maps to exactly one icon.
	 */
	public static int getIconResIdForFileExtension(String extension) {
		switch (extension) {
			case ".eml":
			case ".emlx":
			case ".emlxpart":
			case ".mapimail":
			case ".ost":
			case ".pst":
			case ".toc":
			case ".dbx":
			case ".mbx":
			case ".msf":
			case ".pce":
			case ".oab":
			case ".wab":
			case ".wab_":
			case ".pab":
				return R.drawable.ic_file_extension_icon_email;
			case ".html":
			case ".htm":
				return R.drawable.ic_file_extension_icon_web;
			case ".txt":
			case ".rwz":
			case ".one":
			case ".dochtml":
			case ".docx":
			case ".docxml":
			case ".docm": // MS Office Word
			case ".docmhtml":
			case ".dot":
			case ".dotx":
			case ".dotxml":
			case ".doc":
			case ".dif":
			case ".dic":
			case ".rtf":
			case ".xml":
			case ".fphtml":
			case ".wtx":
			case ".odt":
			case ".odf":
			case ".sxw":
			case ".fad":
			case ".fdf":
			case ".exc":
			case ".gdb":
			case ".gra":
			case ".grd":
			case ".wpd":
			case ".wps": // Word processor
			case ".dpx":
			case ".nick":
			case ".nkz":
			case ".scp":
			case ".pages": // iWork Pages
				return R.drawable.ic_file_extension_icon_text;
			case ".qif":
			case ".abd":
			case ".hcx":
			case ".npc":
			case ".qba":
			case ".qbb":
			case ".qbw":
			case ".qdf":
			case ".qdt":
			case ".qel":
			case ".qph":
			case ".qsd":
			case ".qtx":
			case ".tdb":
			case ".ibank":
			case ".qmd":
			case ".t04":
			case ".t05":
			case ".t06":
			case ".t07":
			case ".t08":
			case ".t09":
			case ".tax":
				return R.drawable.ic_file_extension_icon_money;
			case ".mdb":
			case ".csv":
			case ".wdb":
			case ".mda":
			case ".mde":
			case ".wks":
			case ".xls":
			case ".qpw":
			case ".sxc":
			case ".ods":
			case ".odb":
			case ".xlw":
			case ".xlr":
			case ".xltx":
			case ".xltm":
			case ".xlt":
			case ".xlsx":
			case ".xlsm":
			case ".xlsb":
			case ".numbers":
				return R.drawable.ic_file_extension_icon_chart;
			case ".mp3":
			case ".wma":
			case ".wav":
			case ".ogg":
			case ".oga":
			case ".aif":
			case ".mid":
			case ".m4a":
			case ".m4p":
			case ".m4b":
			case ".m4r":
			case ".aiff":
			case ".aifc":
			case ".au":
			case ".flac":
			case ".cda":
			case ".rmi":
			case ".snd":
			case ".wm":
			case ".wmx": // Urls to sound tracks
			case ".wvx":
			case ".wpl":
			case ".nmw":
			case ".midi":
				return R.drawable.ic_file_extension_icon_music;
			case ".avi":
			case ".mov":
			case ".m4v":
			case ".mpv2":
			case ".mp2v":
			case ".m2v":
			case ".mp2":
			case ".qt":
			case ".mpg":
			case ".wmv":
			case ".swf":
			case ".asx":
			case ".asf":
			case ".mfp":
			case ".dv":
			case ".vob":
			case ".mpa":
			case ".mpe":
			case ".mpeg":
			case ".mkv":
			case ".rm":
			case ".rmvb":
			case ".mts":
			case ".m2ts":
			case ".mp4":
			case ".spd":
			case ".msdvd":
			case ".mswmm":
			case ".ogv":
			case ".mod":
			case ".ram":
			case ".dvr_ms":
			case ".mlv":
				return R.drawable.ic_file_extension_icon_movie;
			case ".pdf":
				return R.drawable.ic_file_extension_icon_pdf;
			case ".ppt":
			case ".pot":
			case ".pps":
			case ".ppa":
			case ".sxi":
			case ".odp":
			case ".pptx":
			case ".pptm":
			case ".ppsx":
			case ".potx":
			case ".potm":
			case ".keynote":
				return R.drawable.ic_file_extension_icon_presentation;
			case ".odg":
			case ".xcf":
			case ".png":
			case ".pic":
			case ".pct":
			case ".pict":
			case ".wmd":
			case ".wmf":
			case ".jpg":
			case ".jpe":
			case ".wdp":
			case ".jpeg":
			case ".bmp":
			case ".tif":
			case ".tiff":
			case ".gif":
			case ".mac":
			case ".pnt":
			case ".fppiclib":
			case ".rle":
			case ".pntd":
			case ".jfif":
			case ".psd":
			case ".dib":
			case ".dng":
			case ".apdb":
			case ".emf":
			case ".ico":
			case ".qti":
			case ".svg":
			case ".qtif":
			case ".icl": // Icon library
			case ".jp2": // JPEG 2000
			case ".icon":
			case ".img":
			case ".ai":
			case ".cr2":
			case ".nef":
			case ".mrw":
			case ".lrcat":
			case ".icns":
			case ".pcx":
			case ".pdp":
			case ".pef":
			case ".crw":
				return R.drawable.ic_file_extension_icon_illustration;
			case ".zip":
			case ".rar":
			case ".tar":
			case ".gz":
			case ".tgz":
			case ".tz":
			case ".z":
			case ".sit":
			case ".bz2":
			case ".cpgz":
			case ".lightspeedbackup":
				return R.drawable.ic_file_extension_icon_zip;
			// Covers the empty extension, the lone "." from names such as "file.", and every
			// extension not listed above.
			default:
				return R.drawable.ic_file_extension_icon_generic;
		}
	}
}
