package com.evrinor.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.evrinor.android.R;
import com.evrinor.android.api.BzAPI;
import com.evrinor.android.api.BzAPIException;
import com.evrinor.android.api.BzError;
import com.evrinor.android.b2upload.UploadIntentViewModel;
import com.evrinor.android.fragment.B2BucketsFragment;
import com.evrinor.android.fragment.B2FileVersionsFragment;
import com.evrinor.android.fragment.B2FilesAndFoldersFragment;
import com.evrinor.android.fragment.B2UploadFragmentSort;
import com.evrinor.android.model.B2DownloadPricing;
import com.evrinor.android.model.DisplayableFile;
import com.evrinor.android.model.DisplayableFileVersion;
import com.evrinor.android.model.DisplayableFolder;
import com.evrinor.android.model.HostsAndBucketsViewModel;
import com.evrinor.android.model.ParcelableB2FileVersion;
import com.evrinor.android.service.B2Service;
import com.evrinor.android.session.BackblazeApplication;
import com.evrinor.android.session.SessionManager;
import com.evrinor.android.utils.DialogUtils;
import com.evrinor.android.utils.FileUtil;
import com.evrinor.android.utils.NetworkUtils;
import com.evrinor.android.utils.PreferencesUtil;
import com.evrinor.b2.client.exceptions.B2UnauthorizedException;
import com.evrinor.b2.client.structures.B2Bucket;

/**
 * This Activity is responsible for managing the main B2-related view set, coordinating between
 * bucket, folder, file, and file version view hierarchy, as well as facilitating a smooth download experience.
 */

public class B2Activity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, B2BucketsFragment.OnBucketSelectedListener, B2FilesAndFoldersFragment.OnFileOrFolderSelectedListener, B2FileVersionsFragment.OnB2FileVersionSelectedListener, DialogUtils.AlertDialogFragment.AlertDialogFragmentListener {

  /**
   * The bucket, file or file version picked last. Error dialogs use it as context, and a granted
   * write permission uses it to resume a pending download.
   */
  private Object selection;
  private Menu menu;

  /**
   * Static so other components can reach the upload view model without this activity. It is null
   * before the first onCreate and then holds the instance from the most recently created
   * B2Activity.
   */
  public static UploadIntentViewModel getUploadViewModel() {
    return uploadViewModel;
  }

  /**
   * Keys under which the charges dialog's bundle carries the pending download, so onPositive can
   * start it after the user confirms.
   */
  enum PosBundleKeys {
    DISPLAYABLE_FILE,
    USER_ID
  }

  private static UploadIntentViewModel uploadViewModel;

  /**
   * Value of "upload_warning" that marks the upload charges dialog. The download dialog stores an
   * empty string there instead.
   */
  private static final String UPLOAD_WARNING_FLAG = "upload";
  private static final String TAG = B2Activity.class.getSimpleName();

  private static final String BACK_STACK_ROOT_TAG = "file_list_fragment";

  static boolean running = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Add the initial fragment
    if (savedInstanceState == null) {
      // On recreation the fragment manager restores the existing stack, so adding the buckets
      // fragment only without saved state avoids stacking a second one.
      getSupportFragmentManager()
              .beginTransaction()
              .replace(R.id.content_frame, B2BucketsFragment.newInstance())
              .commit();
    }

    // A provider scoped to this activity returns the same view model across configuration changes.
    // The static field is reassigned to it on every create.
    uploadViewModel = new ViewModelProvider(this).get(UploadIntentViewModel.class);

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    this.menu = menu;
    super.onCreateOptionsMenu(this.menu);
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.uploads_menu, this.menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    switch (id) {
      case R.id.menu_item_upload:
        showUploadJobs();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * When the upload list is already on screen, no second upload fragment is added.
   */
  private void showUploadJobs() {

    final FragmentManager fm = getSupportFragmentManager();
    Fragment currentFragment = fm.findFragmentById(R.id.content_frame);
    B2UploadFragmentSort uploadFragment = new B2UploadFragmentSort();

    if (currentFragment != null && currentFragment instanceof B2UploadFragmentSort) {
      if (uploadFragment.isShowFilter()) {
        uploadFragment.setShowFilter(false);
      } else {
        uploadFragment.setShowFilter(true);
      }
      return;
    }

    runOnUiThread(new Runnable() {
      public void run() {
        FragmentTransaction ft = fm.beginTransaction();

        // Adding instead of replacing keeps the current fragment beneath the upload list, and the
        // back stack entry lets Back remove it.
        ft.addToBackStack(BACK_STACK_ROOT_TAG)
                .setCustomAnimations(R.anim.right_in, R.anim.left_out)
                .add(R.id.content_frame, uploadFragment);

        ft.commit();
      }

    });
  }

  /**
   * Fired from the B2BucketsFragment, this will show a new fragment with information about the
   * provided B2Bucket.
   * @param bucket The bucket containing folders and files for the new level.
   */
  @Override
  public void onBucketSelected(final B2Bucket bucket) {
    // An empty prefix opens the bucket at its root.
    addFragmentOnTop(B2FilesAndFoldersFragment.newInstance(bucket.getBucketType(), bucket.getBucketName(), bucket.getBucketId(), ""));
    selection = bucket;
  }

  @Override
  public void onBucketAPIError(BzAPI.Result<HostsAndBucketsViewModel.HostsAndBuckets> result) {
    handleAPIError(result, null);
  }

  /**
   * Fired from the B2FilesAndFolders, this will show a new fragment with information about the
   * provided Folder
   * @param folder The folder containing subfolders and subfiles for the new level.
   */
  @Override
  public void onFolderSelected(DisplayableFolder folder, String bucketType,  String bucketName, String bucketID) {
    // The folder path becomes the prefix listed by the new level.
    addFragmentOnTop(B2FilesAndFoldersFragment.newInstance(bucketType, bucketName, bucketID, folder.path));
  }

  /**
   * Fired from the B2FilesAndFolders, this will work in one of two ways:
   * 1) If there is only one version of this file, open it if it is already downloaded, otherwise
   *    begin a download of this file to device.
   * 2) If there are multiple versions of this file, show a new fragment with information about
   *    the file's versions.
   * @param file The DisplayableFile to act on.
   * @param bucketName The name of the bucket associated with this file.
   * @param bucketId The id of the bucket associated with this file.
   */
  @Override
  public void onFileSelected(DisplayableFile file, String bucketType, String bucketName, String bucketId) {
    // Stored before branching so a later permission result or API error can refer to this file.
    selection = file;
    String userId = SessionManager.getAuthorization(this).getUserId();
    boolean isDownloaded =
            BackblazeApplication.getDownloadMonitor().isDownloaded(file, userId);
    boolean multipleVersions = file.getVersions().size() > 1;

    // More than one version always opens the version list, even when a version is already on the
    // device. A single downloaded version opens the downloads screen instead of downloading again.
    if (multipleVersions || !isDownloaded) {
      if (multipleVersions) {
        addFragmentOnTop(B2FileVersionsFragment.newInstance(file, bucketName, bucketId));
      } else {
        doDownload(file);
      }
    } else {
      DownloadActivity.start(this);
    }
  }

  @Override
  public void onFileAPIError(BzAPI.Result result) {
    // The dialog names the last selection, and popping leaves the level whose listing failed.
    handleAPIError(result, selection);
    getSupportFragmentManager().popBackStack();
  }

  @Override
  public void onDownloadAPIError(Intent bzAPIErrorIntent) {
    // These extra keys must match the ones the sender of the error intent used.
    BzError bzError = bzAPIErrorIntent.getParcelableExtra("bzerror");
    DisplayableFile displayableFile = bzAPIErrorIntent.getParcelableExtra("displayable");
    BzAPI.Result result = new BzAPI.Result(bzError);
    handleAPIError(result, displayableFile);
  }

  /**
   * Downloads the given file, after checking the write permission and warning about
   * download charges if needed.
   * @param file The Displayable file to act on.
   */
  private void doDownload(DisplayableFile file) {
    // Nothing happens here without write permission. A later grant resumes through
    // onRequestPermissionsResult using selection.
    if (handleWritePermissionGrant()) {
      String userId = SessionManager.getAuthorization(this).getUserId();

      // A file already on the device skips the charges warning, and a file still downloading is
      // not started twice.
      if (BackblazeApplication.getDownloadMonitor().isDownloaded(file, userId)) {
        startDownload(this, file, userId);
      } else if (BackblazeApplication.getDownloadMonitor().isDownloading(file)) {
        Toast.makeText(this, "Already downloading this file", Toast.LENGTH_LONG).show();
      } else {
        warnUserAboutB2DownloadChargesAndDownload(file, userId);
      }
    }
  }

  private void warnUserAboutB2DownloadChargesAndDownload(DisplayableFile displayableFile, String userId) {
    // A null file does nothing.
    if (displayableFile != null) {
      boolean needB2DownloadChargesWarning = PreferencesUtil.getNeedB2DownloadChargesWarning(this);
      if (needB2DownloadChargesWarning) {
        B2DownloadPricing b2DownloadPricing = PreferencesUtil.getB2DownloadPricing(this);
        Bundle bundle = new Bundle();
        // The empty value sends onPositive to the download branch, which reads the file and user
        // id from this bundle.
        bundle.putString("upload_warning", "");
        bundle.putParcelable(PosBundleKeys.DISPLAYABLE_FILE.name(), displayableFile);
        bundle.putString(PosBundleKeys.USER_ID.name(), userId);
        DialogUtils.AlertDialogFragmentWithHref alertDialogFragmentWithHref = DialogUtils.AlertDialogFragmentWithHref.newInstance(
                R.drawable.ic_alert,
                getString(R.string.b2_download_charges_dialog_title),
                String.format(getString(R.string.b2_download_charges), b2DownloadPricing.b2DownloadCostPerGB, b2DownloadPricing.b2FreeDownloadGBPerDay),
                getString(R.string.b2_download_charges_web_link),
                getString(R.string.b2_download_charges_web_link_label),
                getString(R.string.b2_download_ok),
                bundle,
                getString(R.string.cancel),
                null
        );
        alertDialogFragmentWithHref.show(getSupportFragmentManager(), "AlertDialogFragmentWithHref");
      } else {
        startDownload(this, displayableFile, userId);
      }
    }
  }

  /**
   * Returns true only when upload charges were accepted before, so the caller may continue.
   * Otherwise it shows the dialog and returns false, and OK later stores the acceptance in
   * onPositive.
   */
  public boolean warnUserAboutB2UploadCharges() {

    // A stored value of 1 means the user already accepted the upload charges.
    boolean needB2UploadChargesWarning = PreferencesUtil.getNeedB2UploadChargesWarning(this) != 1;
    if (needB2UploadChargesWarning) {
      B2DownloadPricing b2DownloadPricing = PreferencesUtil.getB2DownloadPricing(this);
      Bundle bundle = new Bundle();
      // This tells onPositive that the upload dialog was confirmed.
      bundle.putString("upload_warning", UPLOAD_WARNING_FLAG);
      DialogUtils.AlertDialogFragmentWithHref alertDialogFragmentWithHref = DialogUtils.AlertDialogFragmentWithHref.newInstance(
              R.drawable.ic_alert,
              getString(R.string.b2_upload_charges_dialog_title),
              String.format(getString(R.string.b2_upload_charges), b2DownloadPricing.b2StorageCostPerGBPerMonth, b2DownloadPricing.b2FreeStorageGBPerMonth),
              getString(R.string.b2_upload_charges_web_link),
              getString(R.string.b2_upload_charges_web_link_label),
              getString(R.string.b2_upload_ok),
              bundle,
              getString(R.string.cancel),
              null
      );
      alertDialogFragmentWithHref.show(getSupportFragmentManager(), "AlertDialogFragmentWithHref");

    } else {
      return true;
    }
    return false;
  }

  @Override
  public void onNegative(Bundle bundle) {
    // Cancelling either charges dialog turns the download warning back on.
    PreferencesUtil.setPreferenceNeedB2DownloadChargesWarning(this, true);
  }

  @Override
  public void onPositive(Bundle bundle) {
    if (bundle != null) {
      bundle.getString("upload_warning");
     // Accepting upload charges is stored so later uploads skip the dialog. Accepting download
     // charges starts the download carried in the bundle.
     if (bundle.getString("upload_warning").equals(UPLOAD_WARNING_FLAG)) {
        PreferencesUtil.setNeedB2UploadChargesWarning(this);
      } else {
       String userId = bundle.getString(PosBundleKeys.USER_ID.name());
       DisplayableFile displayableFile = bundle.getParcelable(PosBundleKeys.DISPLAYABLE_FILE.name());
       startDownload(this, displayableFile, userId);
       // The download warning is switched off only after a confirmed download.
       PreferencesUtil.setPreferenceNeedB2DownloadChargesWarning(this, false);
     }
    }
  }

  /**
   * Fired from the B2FileVersions, this opens the file version if it is already downloaded,
   * otherwise it starts downloading it.
   * @param file The Displayable file version to act on.
   * @param bucketName The name of the bucket associated with this file.
   * @param bucketId The id of the bucket associated with this file.
   */
  @Override
  public void onFileVersionSelected(DisplayableFileVersion file, String bucketName, String bucketId) {
    selection = file;
    String userId = SessionManager.getAuthorization(this).getUserId();
    boolean isDownloaded =
            BackblazeApplication.getDownloadMonitor().isDownloaded(file, userId);
    if (isDownloaded) {
      DownloadActivity.start(this);
    } else {
      doDownload(file);
    }
  }

  @Override
  public void onFileVersionDownloadAPIError(Intent bzAPIErrorIntent) {
    BzError bzError = bzAPIErrorIntent.getParcelableExtra("bzerror");
    BzAPI.Result result = new BzAPI.Result(bzError);
    handleAPIError(result, selection);
    // Leaves the version level after the error is shown.
    getSupportFragmentManager().popBackStack();
  }

  /**
   * Handle the storage permission grant.  A granted write permission continues the pending
   * download, a granted read permission continues the upload, otherwise the user is told
   * that access is needed.
   *
   * @param requestCode request code
   * @param permissions permissions
   * @param grantResponse grant response
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResponse) {
    if (permissions == null || grantResponse == null || permissions.length < 1 || grantResponse.length < 1) {
      // guard against a malformed request permission result.
      return;
    }
    // Only the first permission and result are checked. Write permission resumes the stored file's
    // download, and read permission reruns the upload charges check.
    if (permissions[0].endsWith("WRITE_EXTERNAL_STORAGE") && grantResponse[0] == PackageManager.PERMISSION_GRANTED && selection instanceof DisplayableFile) {
      String userId = SessionManager.getAuthorization(this).getUserId();
      warnUserAboutB2DownloadChargesAndDownload((DisplayableFile) selection, userId);
    } else if (permissions[0].endsWith("READ_EXTERNAL_STORAGE") && grantResponse[0] == PackageManager.PERMISSION_GRANTED) {
      warnUserAboutB2UploadCharges();
    } else {
      // Request code 2 reports missing read access, and any other code reports missing write
      // access.
      if (requestCode == 2) {
        FileUtil.reportReadExternalAccessNeeded(B2Activity.this);
      } else {
        FileUtil.reportWriteExternalAccessNeeded(B2Activity.this);
      }
    }
  }

  /**
   * Downloads the given file version, after checking the write permission and warning about
   * download charges if needed.
   * @param file The file version to act on.
   */
  private void doDownload(ParcelableB2FileVersion file) {
    if (handleWritePermissionGrant()) {

      // The version is rebuilt as a DisplayableFile from its bucket name, path, id and size, so
      // the download monitor and service receive the same type as for plain files.
      DisplayableFile displayableFile = new DisplayableFile(file.getBucketName(), file.getPath(), file.getID(), file.getSize());
      String userId = SessionManager.getAuthorization(this).getUserId();

      if (BackblazeApplication.getDownloadMonitor().isDownloaded(displayableFile, userId)) {
        DownloadActivity.start(this);
      } else if (BackblazeApplication.getDownloadMonitor().isDownloading(displayableFile)) {
        Toast.makeText(this, "Already downloading this file", Toast.LENGTH_LONG).show();
      } else {
        warnUserAboutB2DownloadChargesAndDownload(displayableFile, userId);
      }
    }
  }

  /**
   * Always shows exactly one dialog. A BzError is mapped through the selection, and a 401 restarts
   * authorization on dismiss. A BzAPIException or B2UnauthorizedException also restarts
   * authorization, while any other throwable or an empty result shows a generic server error.
   */
  private void handleAPIError(BzAPI.Result result, Object selection) {
    AlertDialog alertDialog;
    if (result != null && result.error != null) {
      alertDialog = result.error.getCorrespondingBzApiException(selection).getAlertDialog(this);

      // If we've just gotten a 401 we should get a new auth token.
      if (result.error.status == 401) {
        DialogUtils.restartAuthOnDismiss(alertDialog, this);
      }

    } else if (result != null && result.throwable != null) {
      if (result.throwable instanceof BzAPIException) {
        alertDialog = ((BzAPIException) result.throwable).getAlertDialog(this);
        DialogUtils.restartAuthOnDismiss(alertDialog, this);
      } else if (result.throwable instanceof B2UnauthorizedException) {
        alertDialog = new BzAPIException(BzAPIException.ExceptionType.B2_UNAUTHORIZED_401).getAlertDialog(this);
        DialogUtils.restartAuthOnDismiss(alertDialog, this);
      } else {
        alertDialog = new BzAPIException(BzAPIException.ExceptionType.SERVER_ERROR).getAlertDialog(this);
      }
    } else {
      alertDialog = new BzAPIException(BzAPIException.ExceptionType.SERVER_ERROR).getAlertDialog(this);
    }

    alertDialog.show();
  }

  /**
   * Puts a new fragment onto the backstack.  This should be used for flows from
   * bucket page to files and folders.
   *
   * @param fragment new fragment to display
   */
  private void addFragmentOnTop(Fragment fragment) {
    // Replacing with a back stack entry lets Back restore the previous level.
    getSupportFragmentManager().beginTransaction()
                               .replace(R.id.content_frame, fragment)
                               .addToBackStack(null)
                               .commit();

  }

  private void startDownload(final Context context, final DisplayableFile file, final String userID) {
    // On cellular without the always-allow preference the user is asked first. On any other
    // network type the download starts at once.
    if (NetworkUtils.identifyNetwork() == NetworkUtils.NetworkType.CELLULAR && !PreferencesUtil.getAlwaysAllowCellDownloads(context)) {
      View checkBoxView = View.inflate(context, R.layout.checkbox_alert, null);
      CheckBox checkBox = checkBoxView.findViewById(R.id.checkbox);

      // The preference is written as soon as the box changes, even if the user then answers No.
      checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
        if (isChecked) {
          PreferencesUtil.setAlwaysAllowCellDownloads(context, true);
        } else {
          PreferencesUtil.setAlwaysAllowCellDownloads(context, false);
        }
      });
      checkBox.setText(R.string.b2_always_cellular_transfer);

      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(R.string.b2_cellular_transfer).setMessage(R.string.b2_allow_cellular_transfer);
      builder.setView(checkBoxView);
      builder.setCancelable(true);
      builder.setIcon(R.drawable.ic_alert);

      // Only Yes starts the download, while No and cancelling the dialog drop it.
      builder.setPositiveButton("Yes", (dialog, id) -> {
        B2Service.startDownload(context, file, userID);
        dialog.cancel();
      });

      builder.setNegativeButton("No", (dialog, id) -> {
        dialog.cancel();
      });

      AlertDialog alertDialog = builder.create();
      alertDialog.show();

    } else {
      B2Service.startDownload(context, file, userID);
    }
  }
}
