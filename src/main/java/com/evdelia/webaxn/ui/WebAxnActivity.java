/*
 * Hosts one screen: it builds a root frame layout, hands it to a Navigator that loads pages by
 * action name, shows a splash, and then starts either the default start action or an action
 * carried by the launching intent. onCreate wires the layout, a download-complete receiver and the
 * Navigator. Only if the Navigator initializes does initPage post a task that measures the bars,
 * shows the splash and, after an optional delay, calls startApp. Results from camera, gallery,
 * crop, file, contact, video, caption, web chooser and location screens come back through
 * onActivityResult, which decodes images with downsampling and EXIF rotation and routes them to
 * the requesting component through static fields in ShareIntents and singleton handlers.
 * Permission results are stored in AppPreferences and passed once to a callback the Navigator
 * registers through a listener. The lifecycle methods pause, resume, time out or restart the
 * session and release the singleton helpers on destroy.
 */
package com.evdelia.webaxn.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.evdelia.webaxn.R;
import com.evdelia.webaxn.utils.CameraCaptureHandler;
import com.evdelia.webaxn.utils.CaptionMediaHandler;
import com.evdelia.webaxn.utils.ClipboardHandler;
import com.evdelia.webaxn.utils.ContactPicker;
import com.evdelia.webaxn.utils.DownloadReceiver;
import com.evdelia.webaxn.utils.MediaLoader;
import com.evdelia.webaxn.utils.LocationRequest;
import com.evdelia.webaxn.utils.LocationUpdateHandler;
import com.evdelia.webaxn.utils.MiscUtils;
import com.evdelia.webaxn.utils.NotificationHandler;
import com.evdelia.webaxn.utils.ShareHelper;
import com.evdelia.webaxn.utils.ShareIntents;
import com.evdelia.webaxn.utils.VibrationHandler;
import com.evdelia.webaxn.utils.VideoCaptureHandler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import unnamed.Action;
import unnamed.AnalyticsManager;
import unnamed.AppConfig;
import unnamed.AppLockManager;
import unnamed.AppPreferences;
import unnamed.AudioPlayerManager;
import unnamed.AudioRecorderManager;
import unnamed.BackgroundSyncManager;
import unnamed.BitmapCache;
import unnamed.BitmapDecoder;
import unnamed.BluetoothScanManager;
import unnamed.BroadcastManager;
import unnamed.CalendarManager;
import unnamed.Component;
import unnamed.ConfigEntry;
import unnamed.ContactDetailsManager;
import unnamed.ContactReader;
import unnamed.DeepLinkManager;
import unnamed.DisplayMetricsHelper;
import unnamed.DocumentPrintManager;
import unnamed.DownloadQueueManager;
import unnamed.ExternalAppManager;
import unnamed.GestureManager;
import unnamed.HapticManager;
import unnamed.ImageButtonView;
import unnamed.ImageFieldView;
import unnamed.InAppBrowserManager;
import unnamed.KeyboardManager;
import unnamed.LocationRequestRegistry;
import unnamed.MusicPlaybackManager;
import unnamed.Navigator;
import unnamed.NetworkQueue;
import unnamed.OsVersion;
import unnamed.OtpListenerManager;
import unnamed.PermissionHelper;
import unnamed.ResourceDatabase;
import unnamed.RootFrameLayout;
import unnamed.ScanResultManager;
import unnamed.SensorEventManager;
import unnamed.TimerManager;
import unnamed.UpdatePromptManager;
import unnamed.UsageTrace;
import unnamed.VariableStore;
import unnamed.VideoPlayerView;
import unnamed.VoiceInputManager;

/**
 * The public static fields let other classes reach the splash views, the splash progress value and
 * the asset manager while this activity is alive; showSplash and onCreate assign them.
 */
public class WebAxnActivity extends AppCompatActivity
{
    /**
     * The thin determinate splash bar. It is assigned only on the non-Lottie splash path, so code
     * that updates it has to expect it may be unset when the Lottie splash is used.
     */
    public static ProgressBar progressBar;
    public static ProgressBar loadingBar;
    public static ImageView splashImage;
    public static ImageView splashImageOverlay;
    /**
     * Assigned only when AppConfig.lottieSplashEnabled is true; it is the looping animation view
     * taken from the splash layout.
     */
    public static LottieAnimationView lottieSplash;
    public static AssetManager assetManager;
    /**
     * Shared splash progress in the 0..100 range set by progressBar.setMax(100); showSplash resets
     * it to 0 each time the bar is built.
     */
    public static int progressValue;
    /**
     * Created in onCreate before any other method uses it; most handlers below dereference it
     * without a null check, so they rely on onCreate having run first.
     */
    private Navigator pageManager;
    /**
     * Action name collected from the launching intent by handleIntent; when the intent is not
     * dispatched directly, startApp and onNewIntent load it through startPage, and startApp falls
     * back to "StartAppln_Req" if it is empty.
     */
    private String pendingAction;
    /**
     * initPage appends the Navigator here, and startPage loads through element 0, so the list must
     * hold at least one entry before any startPage call.
     */
    private ArrayList<Navigator> pageList = new ArrayList<>();
    private NetworkQueue networkQueue;
    /**
     * Carried across process recreation through onSaveInstanceState and onRestoreInstanceState
     * under the key "file_uri".
     */
    private Uri fileUri;
    private Menu optionsMenu;
    private Vector<Handler> handlers = new Vector<>();
    private OsVersion sessionManager;
    private RootFrameLayout rootLayout;
    private DownloadReceiver downloadReceiver;
    private UsageTrace usageTracker;
    /**
     * True from the moment a crop screen is launched until its result (request 100, 101 or the
     * cropper library code) returns; onResume reads it to decide whether to reset
     * MiscUtils.permissionRequested.
     */
    private boolean cropPending = false;
    /**
     * Launcher for the barcode scanner from the ZXing embedded library; the Navigator or its
     * helpers launch it, and the callback hands non-empty scan text to ScanResultManager.
     */
    public ActivityResultLauncher<ScanOptions> scanLauncher = this.registerForActivityResult(new ScanContract(),
            new ActivityResultCallback<ScanIntentResult>()
    {
        @Override
        public void onActivityResult(ScanIntentResult result)
        {
            // A cancelled scan gives null contents, and empty text is treated the same way, so
            // nothing is delivered in either case.
            if(result != null && !TextUtils.isEmpty(result.getContents()))
            {
                final String contents = result.getContents();
                final ScanResultManager scanManager = ScanResultManager.getInstance(WebAxnActivity.this);

                // The target is checked in a fixed order: a number field gets the trimmed text, an
                // action target runs the raw text as an action, and anything else stores the raw
                // text as a plain result.
                if(scanManager.isNumberField())
                    scanManager.setNumber(contents.trim());
                else if(scanManager.isActionTarget())
                    scanManager.runAction(contents);
                else
                    scanManager.setResult(contents);
            }
        }
    });
    /**
     * Screen metrics helper taken in onCreate; the two bitmap decoders read its width to choose a
     * sample size, and onConfigurationChanged refreshes it.
     */
    private DisplayMetricsHelper screenInfo;
    private final boolean isDebug = false;
    private MiscUtils.PermissionCallback permissionCallback;
    /**
     * Handed to the Navigator's constructor; the Navigator stores a callback here before asking
     * for permissions, and onRequestPermissionsResult calls it once and then clears it.
     */
    private final MiscUtils.PermissionCallbackListener permissionListener =
            new MiscUtils.PermissionCallbackListener()
    {
        @Override
        public void setPermissionCallback(MiscUtils.PermissionCallback cb)
        {
            permissionCallback = cb;
        }
    };
    private final String className = WebAxnActivity.class.getCanonicalName();

    /**
     * Writes a picked phone number into the field whose view id equals requestCode, or, when no
     * such view exists, passes it to the Navigator (2001) or to ContactPicker (2002). A null
     * number marks the field with an error instead of a value.
     */
    private void setPhoneNumber(int requestCode, String phNum, final String name)
    {
        if(phNum != null)
        {
            // Keeps only digits and plus signs, then keeps a single leading plus if the number
            // began with one. Example: " +1 (555) 123-4567" becomes "+15551234567", while "12+34"
            // becomes "1234" because it did not start with a plus.
            phNum = phNum.replaceAll("[^0-9\\+]", "");
            if(phNum.startsWith("+"))
            {
                phNum = "+" + phNum.replaceAll("[\\+]", "");
            } else
            {
                phNum = phNum.replaceAll("[\\+]", "");
            }
        }
        // The request code doubles as a view id: the default branch of onActivityResult forwards
        // the code the picker was started with, so a field that launched the picker with its own
        // id receives the number here.
        final View view = findViewById(requestCode);
        if(view != null)
        {
            // The widget object is found through the view's tag, not the view itself; a ChipWidget
            // gets the value without its second flag set, or an error message when the number is
            // null.
            if(view.getTag() instanceof ChipWidget)
            {
                if(phNum != null)
                    ((ChipWidget) view.getTag()).setValue(phNum, false);
                else
                {
                    ((ChipWidget) view.getTag()).setText(phNum);
                    ((ChipWidget) view.getTag()).showError("Please enter the number");
                }

            } else if(view.getTag() instanceof FieldWidget)
            {
                ((FieldWidget) view.getTag()).setValue(phNum);
                if(phNum == null)
                    ((FieldWidget) view.getTag()).showError("Please enter the number");
            }

        } else if(requestCode == 2001)
        {
            pageManager.setContact(phNum, name);
        } else if(requestCode == 2002)
        {
            // The picker is called only while it still has targets waiting for a number; with
            // none, the result is dropped.
            if(ContactPicker.getInstance(WebAxnActivity.this).getTargets().size() > 0)
                ContactPicker.getInstance(WebAxnActivity.this).onContactSelected(phNum, name);
        }
    }

    /**
     * Decodes an image from a content URI, downsampled to about half the screen width and rotated
     * upright from its EXIF tag. The URI is opened three times: once for bounds, once to decode
     * and once for EXIF. Any exception shows a toast and returns null.
     */
    private Bitmap decodeSampledBitmap(final Uri selectedImage)
    {
        Bitmap selectedImg = null;
        try
        {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            InputStream inputStream;
            // With inJustDecodeBounds set, the first decode reads only the width and height into
            // options and allocates no pixels.
            options.inJustDecodeBounds = true;
            inputStream = this.getContentResolver().openInputStream(selectedImage);
            BitmapFactory.decodeStream(inputStream, new Rect(), options);
            inputStream.close();

            // The sample size doubles while both halved dimensions stay at or above half the
            // screen width. Example: a 1080 px wide screen gives 540; a 4000x3000 image goes 1 to
            // 2 (2000x1500) to 4 (1000x750) and stops, since 500x375 is under 540, so it decodes
            // at about 1000x750.
            final int REQUIRED_SIZE = screenInfo.getMetrics().getWidth() / 2;
            int scale = 1;
            while(options.outWidth / scale / 2 >= REQUIRED_SIZE
                && options.outHeight / scale / 2 >= REQUIRED_SIZE)
            {
                scale *= 2;
            }

            // Decode with inSampleSize
            options.inSampleSize = scale;
            // inScaled is turned off so the decoder does not rescale for screen density on top of
            // the chosen sample size.
            options.inScaled = false;
            options.inJustDecodeBounds = false;
            inputStream = this.getContentResolver().openInputStream(selectedImage);
            final Bitmap decodedImg = BitmapFactory.decodeStream(inputStream, new Rect(), options);
            inputStream.close();

            // If EXIF cannot be read, orientation stays null and the image is used without
            // rotation.
            String orientation = null;
            try
            {
                inputStream = this.getContentResolver().openInputStream(selectedImage);
                final ExifInterface exifReader = new ExifInterface(inputStream);
                orientation = exifReader.getAttribute(ExifInterface.TAG_ORIENTATION);
                inputStream.close();
            } catch(final IOException e)
            {
            }

            int rotation = 0;
            if(orientation != null)
            {
                // A non-numeric tag would throw here, and the outer catch would then return null
                // with the toast instead of an unrotated image.
                final int orientValue = Integer.parseInt(orientation);
                // Only the three plain rotations are mapped; mirrored or transposed EXIF values
                // fall into the default and get no rotation.
                switch(orientValue)
                {
                    case ExifInterface.ORIENTATION_ROTATE_90 :
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270 :
                        rotation = 270;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180 :
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_NORMAL :
                    default :
                        rotation = 0;
                }
            }

            if(decodedImg != null)
            {
                final Matrix rotationMatrix = new Matrix();
                // The matrix rotates about the bitmap's centre, and createBitmap applies it with
                // filtering. After the full decode, options.outWidth and outHeight hold the
                // sampled size, so the whole decoded bitmap is used.
                rotationMatrix.setRotate(rotation, (float) decodedImg.getWidth() / 2f,
                        (float) decodedImg.getHeight() / 2f);
                selectedImg = Bitmap.createBitmap(decodedImg, 0, 0, options.outWidth,
                        options.outHeight, rotationMatrix, true);
            }
            inputStream.close();
        } catch(final Exception e)
        {
            Toast.makeText(this, this.getResources().getString(R.string.crop_image), Toast.LENGTH_SHORT)
                    .show();
        }
        return selectedImg;
    }

    /**
     * Loads the given action on the first Navigator in pageList and returns whatever that
     * Navigator reports; the two false flags go to loadPage unchanged.
     */
    private int startPage(final String mId)
    {
        return pageList.get(0).loadPage(mId, false, false);
    }

    /**
     * Marks a crop as pending and publishes the Navigator in MiscUtils.currentNavigator for
     * CropActivity, then starts it with the "fromCamera" flag under request 100; the cropped
     * bitmap is read back from CameraCaptureHandler when that result arrives.
     */
    private void cropCapturedImage()
    {
        cropPending = true;
        final Intent intCrop = new Intent(WebAxnActivity.this, CropActivity.class);
        MiscUtils.currentNavigator = pageManager;
        intCrop.putExtra("fromCamera", true);
        startActivityForResult(intCrop, 100);
    }

    /**
     * Puts a picked or captured bitmap on the page component that asked for it, then runs the
     * follow-up step: for captures, the "action" parameter held by CameraCaptureHandler; for
     * gallery picks, MediaLoader's own action. The follow-up runs even when the bitmap is null.
     */
    private void applyPickedImage(final Component pageComponent, final Bitmap selectedImageBitmap,
                                  final boolean fromCapture, final boolean endOfAction)
    {
        if(selectedImageBitmap != null)
        {
            // Components of type 28 keep the image as an icon built by MiscUtils instead of a
            // widget image, and none of the preview updates below apply to them.
            if(pageComponent.type == 28)
            {
                pageComponent.iconImage = MiscUtils.createIconImage(WebAxnActivity.this, selectedImageBitmap);
            } else
            {
                if(pageComponent.widgetView != null)
                {
                    // Captured and gallery images are kept in separate fields of the component, so
                    // one source does not overwrite the other.
                    if(fromCapture)
                        pageComponent.capturedImage = selectedImageBitmap;
                    else
                        pageComponent.selectedImage = selectedImageBitmap;
                    // Raised for any widget-backed component that received an image; ShareIntents
                    // reads it elsewhere.
                    ShareIntents.imageUpdated = true;
                    // Only these four widget types get their visible ImageView updated; other
                    // widget types just keep the bitmap on the component.
                    if((pageComponent.widgetView instanceof ImageFieldView) || (pageComponent.widgetView instanceof ImageButtonView))
                    {
                        if(pageComponent.widgetView.getImageView() != null)
                        {
                            pageComponent.widgetView.getImageView().setImageBitmap(selectedImageBitmap);
                        }
                    } else if((pageComponent.widgetView instanceof ImageItemView)
                              || (pageComponent.widgetView instanceof ImageContainer))
                    {
                        if(pageComponent.widgetView.getImageView() != null)
                        {
                            pageComponent.widgetView.getImageView().setImageBitmap(selectedImageBitmap);
                        }
                    }
                }
            }
        }
        // For captures, the follow-up action is first tried as a local action. If that fails, it
        // is parsed into a page action, added to the page and sent as a request tagged with the
        // component or group id.
        if(fromCapture)
        {
            final CameraCaptureHandler dcObj = CameraCaptureHandler.getInstance(WebAxnActivity.this);
            if(dcObj.getParams() != null)
            {
                String action = dcObj.getParams().get("action");
                if(!TextUtils.isEmpty(action))
                {
                    boolean status = pageManager.handleLocalAction(action, false,
                            dcObj.getComponent(), dcObj.getGroup(), dcObj.getPage(), dcObj.getPageContext());
                    if(!status)
                    {
                        Action pageAction = MiscUtils.parseAction(action,
                                dcObj.getPage().getActions());
                        if(pageAction != null)
                            dcObj.getPage().addAction(pageAction);
                        // The source id prefers the component, then the group, and is null when
                        // both are absent. Example: no component and a group with id "g1" gives
                        // "g1".
                        String sPid = dcObj.getComponent() != null ? dcObj.getComponent().id
                                : dcObj.getGroup() != null ? dcObj.getGroup().id : null;
                        status = pageManager.sendRequest(action, false, false, null,
                                false, false, sPid, dcObj.getPageContext()) > 0;
                        // The progress indicator is shown only when a request actually went out
                        // and the caller has not already shown it; the non-zero capture source
                        // passes endOfAction true after showing progress itself.
                        if(status && !endOfAction)
                        {
                            pageManager.showProgress();
                        }
                    }
                }
            }
        } else
        {
            // Gallery picks hand the follow-up to MediaLoader, passing endOfAction through so it
            // can decide whether to show progress.
            final MediaLoader mediaObj = MediaLoader.getInstance(WebAxnActivity.this);
            mediaObj.runAction(endOfAction);
        }
    }

    /**
     * Runs once the Navigator has initialized. It resets the cache and sync flags, gives the
     * Navigator a fresh NetworkQueue and registers it as the first page entry. The remaining setup
     * is posted so that it runs after the root layout is attached and measured.
     */
    private void initPage()
    {
        clearPrefFlags();
        this.networkQueue = new NetworkQueue(this);
        pageManager.setNetworkQueue(networkQueue);
        if(this.pageList != null)
        {
            this.pageList.add(pageManager);
        }
        // Posting to the root layout delays the measuring until the view is laid out; before that,
        // the visible display frame would not yet give a real status bar offset.
        rootLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                final Window window = getWindow();
                final Rect rectangle = new Rect();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                // The top of the visible frame equals the status bar height when the window draws
                // below the status bar.
                final int statusBarHeight = rectangle.top;
                final int versionCode = Build.VERSION.SDK_INT;
                TypedValue tv = new TypedValue();

                int actionBarHeight = 0;
                // The action bar height comes from the theme attribute and stays 0 when the theme
                // does not define it.
                if(getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                {
                    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                            getResources().getDisplayMetrics());
                }

                DisplayMetricsHelper.getInstance(WebAxnActivity.this).getMetrics().setStatusBarHeight(statusBarHeight);
                DisplayMetricsHelper.getInstance(WebAxnActivity.this).getMetrics().setActionBarHeight(actionBarHeight);

                // Notification posting needs a runtime permission from Android 13 (TIRAMISU) on,
                // so the request is made only there.
                if(versionCode >= Build.VERSION_CODES.TIRAMISU)
                    requestNotificationPermission();

                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(AppConfig.statusBarColor);
                // On Android 6 and later, a light status bar colour switches the status bar icons
                // to dark so they stay visible.
                if(MiscUtils.isLightColor(AppConfig.statusBarColor))
                {
                    if(versionCode >= Build.VERSION_CODES.M)
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
                showSplash();
                // Without a splash delay the app starts at once. Otherwise a stored delay of -1
                // means none was saved yet, so the configured default is stored and used. Example:
                // stored -1 and a default of 2000 saves 2000, and startAppDelayed runs 2000 ms
                // later.
                if(!AppConfig.splashDelayEnabled) startAppDelayed();
                else
                {
                    long ms = AppPreferences.getInstance(WebAxnActivity.this)
                            .getSplashDelay();
                    if(ms == -1)
                        AppPreferences.getInstance(WebAxnActivity.this).setSplashDelay(ms = AppConfig.defaultSplashDelay);
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            startAppDelayed();
                        }
                    }, ms);
                }
            }
        });
    }

    /**
     * A launching intent that handleIntent dispatches wins; otherwise the pending action, or
     * "StartAppln_Req" when none was collected, is loaded as the first page.
     */
    private void startApp()
    {
        if(!handleIntent())
        {
            if(TextUtils.isEmpty(pendingAction))
            {
                pendingAction = "StartAppln_Req";
            }
            startPage(pendingAction);
        }
    }

    /**
     * Firebase Analytics is attached only when Play services are usable and analyticsMode is 1. If
     * any step throws, the catch still calls startApp, so a failure in the analytics setup does
     * not block the first page.
     */
    private void startAppDelayed()
    {
        try
        {
            if(checkPlayServices())
            {
                if(AppConfig.analyticsMode == 1)
                    AnalyticsManager.getInstance(WebAxnActivity.this).setFirebaseAnalytics(FirebaseAnalytics.getInstance(WebAxnActivity.this));
            }
            startApp();
        } catch(Exception e)
        {
            startApp();
        }
    }

    /**
     * Builds the splash and adds it to the root layout. It stops background sync if it was marked
     * running, picks a background colour, and then either sets up the default image with a thin
     * progress bar or the Lottie animation, plus an optional startup message and a hidden version
     * label.
     */
    private void showSplash()
    {
        if(AppPreferences.getInstance(getApplicationContext()).getBackgroundSyncState() == 1)
        {
            BackgroundSyncManager.getInstance(getApplicationContext()).setRunning(false);
        }

        // Stored startup image bytes, used below only when no drawable named "splash" is packaged.
        byte[] resBytes = ResourceDatabase.getInstance(WebAxnActivity.this)
                .getResource(null, 1, "startup_images");
        LinearLayout layout = new LinearLayout(this);
        // A negative stored colour means none was set, so the background falls back to white.
        if(AppPreferences.getInstance(WebAxnActivity.this).getSplashBackgroundColor() >= 0)
            layout.setBackgroundColor(WidgetView
                    .toColor(AppPreferences.getInstance(WebAxnActivity.this).getSplashBackgroundColor()));
        else
            layout.setBackgroundColor(Color.WHITE);

        View mainLayout = getLayoutInflater()
                .inflate(R.layout.splash, null);
        final TextView splashDefaultMsg = mainLayout.findViewById(R.id.txtMsg);
        final ImageView splashDefaultImage = mainLayout.findViewById(R.id.splashImageDefault);
        final RelativeLayout splashLottieContainer =
                mainLayout.findViewById(R.id.splashImageContainer);

        final DisplayMetricsHelper screenInfo = DisplayMetricsHelper.getInstance(WebAxnActivity.this);
        final int scrWd = screenInfo.getMetrics().getWidth();
        final int scrHt = screenInfo.getMetrics().getHeight();
        screenInfo.getMetrics().getPreviousHeight();

        if(!AppConfig.lottieSplashEnabled)
        {
            splashDefaultImage.setVisibility(View.VISIBLE);

            progressBar = mainLayout.findViewById(R.id.splashProgressBar);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setMax(100);
            progressBar.setIndeterminate(false);

            // The bar height is forced to 3 pixels, giving a thin line under the splash image.
            ViewGroup.LayoutParams params =
                    progressBar.getLayoutParams();
            params.height = 3;

            int backgroundColor = WidgetView.toColor(AppPreferences.getInstance(this).getProgressBackgroundColor());
            int progressColor = WidgetView.toColor(AppPreferences.getInstance(this).getProgressColor());

            // When both stored colours are the same, the bar would be invisible, so a fixed
            // contrasting pair is used: a fixed opaque progress colour on black.
            if(backgroundColor == progressColor)
            {
                AppConfig.getThemeColor(WebAxnActivity.this);
                AppConfig.getThemeColor(WebAxnActivity.this);
                progressColor = 0xFFFFBE00;
                backgroundColor = Color.BLACK;
            }

            progressBar.setBackgroundColor(backgroundColor);

            try
            {
                // All-zero radii make the rounded-rect shape a plain rectangle. Wrapping it in a
                // left-gravity horizontal ClipDrawable makes the progress level reveal it from the
                // left, and copying the old drawable's bounds keeps the bar's size after the swap.
                float[] outerR = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
                final RoundRectShape rr = new RoundRectShape(outerR, null, null);
                final ShapeDrawable sd = new ShapeDrawable(rr);
                sd.getPaint().setColor(progressColor);

                final ClipDrawable clippedDrawable = new ClipDrawable(sd, Gravity.LEFT, ClipDrawable.HORIZONTAL);
                final Rect originalBounds = progressBar.getProgressDrawable().getBounds();

                progressBar.setProgressDrawable(clippedDrawable);
                progressBar.getProgressDrawable().setBounds(originalBounds);
            } catch(Exception e)
            {
                e.printStackTrace();
            }

            // Starting from 0 here means every new splash begins with an empty bar, whatever value
            // an earlier splash reached.
            progressValue = 0;
            progressBar.setProgress(progressValue);

        } else
        {
            lottieSplash = splashLottieContainer.findViewById(R.id.lottiesplash);
            lottieSplash.setVisibility(View.VISIBLE);
            lottieSplash.setRepeatCount(LottieDrawable.INFINITE);
            // A Lottie file saved in the app's media storage overrides the bundled animation; if
            // the file is missing or empty, the raw resource is used instead.
            String lottieSplashFilePath =
                    MiscUtils.getStoragePath(WebAxnActivity.this, 2,
                            "webaxn_media") + "lottie_splash.json";
            if(!TextUtils.isEmpty(lottieSplashFilePath) && MiscUtils
                    .isFileExists(lottieSplashFilePath))
            {
                String sFileContent = MiscUtils.readFileContent(lottieSplashFilePath);
                if(!TextUtils.isEmpty(sFileContent))
                    lottieSplash.setAnimationFromJson(sFileContent, "lottie_splash.json");
                else
                    lottieSplash.setAnimation(R.raw.lottie_splash);
            } else
            {
                lottieSplash.setAnimation(R.raw.lottie_splash);
            }
        }

        // This block runs when the default image is visible, which the non-Lottie branch above
        // ensures. The source is chosen in order: packaged "splash" drawable, then the stored
        // startup bytes, then an optional text message.
        if(splashDefaultImage.getVisibility() == View.VISIBLE)
        {
            int splashId = getResources().getIdentifier("splash",
                    "drawable", getPackageName());

            // splash image from the drawable resources, else from the stored startup image bytes
            if(splashId > 0)
            {
                try
                {
                    // The decoded splash is cached under the key "splash", so a later splash in
                    // the same process skips decoding. A bitmap with a nine-patch chunk is wrapped
                    // as a NinePatchDrawable so it stretches by its patches instead of scaling as
                    // a whole.
                    Bitmap splashRes = BitmapCache
                            .getInstance(WebAxnActivity.this)
                            .get("splash");
                    if(splashRes == null)
                    {
                        splashRes = BitmapDecoder.decode(getResources(), scrWd, scrHt, true, splashId, null);
                        if(splashRes != null)
                            BitmapCache.getInstance(WebAxnActivity.this).put("splash", splashRes);
                    }
                    final Drawable d = NinePatch.isNinePatchChunk(splashRes
                            .getNinePatchChunk()) ? new NinePatchDrawable(
                            getResources(), splashRes, splashRes.getNinePatchChunk(), new Rect(),
                            null) : new BitmapDrawable(getResources(), splashRes);

                    splashDefaultImage.setBackgroundDrawable(d);
                } catch(OutOfMemoryError e)
                {
                    e.printStackTrace();
                } catch(Exception e)
                {
                    e.printStackTrace();
                }
            } else if(resBytes != null)
            {
                try
                {
                    Bitmap splashRes = BitmapCache
                            .getInstance(WebAxnActivity.this)
                            .get("splash");
                    if(splashRes == null)
                    {
                        // The stored bytes are decoded to fit the screen size; the false flag and
                        // -1 id tell BitmapDecoder to use the byte array instead of a resource id.
                        splashRes = BitmapDecoder
                                .decode(
                                        getResources(),
                                        scrWd,
                                        scrHt,
                                        false,
                                        -1, resBytes);
                        if(splashRes != null)
                            BitmapCache
                                    .getInstance(WebAxnActivity.this)
                                    .put("splash", splashRes);
                    }
                    final Drawable d = NinePatch.isNinePatchChunk(splashRes
                            .getNinePatchChunk()) ? new NinePatchDrawable(splashRes,
                            splashRes.getNinePatchChunk(), new Rect(), null) :
                            new BitmapDrawable(splashRes);
                    splashDefaultImage.setBackgroundDrawable(d);

                } catch(OutOfMemoryError e)
                {
                    e.printStackTrace();
                } catch(Exception e)
                {
                    e.printStackTrace();
                }

                // An image taken from stored bytes replaces the startup message, so the text is
                // hidden.
                splashDefaultMsg.setVisibility(View.GONE);
            } else if(AppConfig.showStartupMessage)
            {
                splashDefaultMsg.setVisibility(View.VISIBLE);
                splashDefaultMsg.setTextColor(Color.BLACK);

                String sMessage = null;
                if(AppConfig.gprsMode)
                    sMessage = AppPreferences.getInstance(this).getLocalizedMessage("msg.startup_gprs");
                else
                    sMessage = AppPreferences.getInstance(this).getLocalizedMessage("msg.startup");

                if(sMessage == null)
                {
                    String sLang = AppPreferences.getInstance(this).getLanguage();

                    if(sLang != null && sLang.trim().equalsIgnoreCase("fa"))
                    {
                        sMessage = AppConfig.gprsMode ? getString(R.string.startup_msg_gprs_fa)
                                : getString(R.string.startup_msg_fa);
                    } else
                    {
                        sMessage = AppConfig.gprsMode ? getString(R.string.startup_msg_gprs)
                                : getString(R.string.startup_msg);
                    }
                }
                splashDefaultMsg.setText(sMessage);
            }
        }
        // The splash container is wrapped in the coloured layout, which is added to the root
        // layout at the end of this method.
        layout.addView(splashLottieContainer);
        TextView viewVersionName = mainLayout.findViewById(R.id.versionTxt);

        // The version label uses a localized prefix when one exists and a bundled prefix
        // otherwise.
        String versionNameStr = AppPreferences.getInstance(WebAxnActivity.this)
                .getLocalizedMessage("msg.version");
        if(TextUtils.isEmpty(versionNameStr))
        {
            versionNameStr = getString(R.string.version_msg);
        }
        viewVersionName.setText(versionNameStr + "2.1.1.11868");

        // A version colour of -1 falls back to the default text colour; if that is also -1, or
        // either gives 0, black is used.
        int col = AppPreferences.getInstance(WebAxnActivity.this).getVersionTextColor();
        if(col == -1)
        {
            col = AppPreferences.getInstance(WebAxnActivity.this).getDefaultTextColor();
        }
        if(col != -1 && col != 0)
        {
            viewVersionName.setTextColor(WidgetView.toColor(col));
        } else
            viewVersionName.setTextColor(Color.BLACK);

        // the version text is kept hidden
        viewVersionName.setVisibility(View.GONE);
        rootLayout.addView(layout);
    }

    /**
     * Returns false only for the "disabled" and "update required" codes, and shows the Play
     * services dialog first when the user can fix the problem. Every other result code, including
     * success, returns true.
     */
    private boolean checkPlayServices()
    {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability
                .getInstance();
        final int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        switch(resultCode)
        {
            case ConnectionResult.SERVICE_DISABLED :
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED :
                if(apiAvailability.isUserResolvableError(resultCode))
                {
                    apiAvailability
                            .getErrorDialog(WebAxnActivity.this, resultCode, 1506).show();
                }
                return false;
        }
        return true;
    }

    /**
     * Works like decodeSampledBitmap but reads from a file path, both for decoding and for EXIF.
     * The camera and crop paths use it below Android 7, and the gallery path uses it for the
     * MediaStore file path. Any exception shows the toast and returns null.
     */
    private Bitmap decodeFileBitmap(String imagePath)
    {
        Bitmap selectedImg = null;
        try
        {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);

            // Same halving rule as the URI decoder. Example: on a 720 px wide screen the target is
            // 360, and a 1600x1200 image gets scale 2 (800x600), then 4 (400x300); 200x150 is
            // below 360, so it decodes at 400x300.
            final int REQUIRED_SIZE = screenInfo.getMetrics().getWidth() / 2;
            int scale = 1;
            while(options.outWidth / scale / 2 >= REQUIRED_SIZE
                  && options.outHeight / scale / 2 >= REQUIRED_SIZE)
            {
                scale *= 2;
            }
            // Decode with inSampleSize
            options.inSampleSize = scale;
            options.inScaled = false;
            options.inJustDecodeBounds = false;
            final Bitmap decodedImg = BitmapFactory.decodeFile(imagePath, options);

            String orientation = null;
            try
            {
                // The EXIF reader opens the same path a second time; if it fails, the image is
                // used without rotation.
                final ExifInterface exifReader = new ExifInterface(imagePath);

                orientation = exifReader.getAttribute(ExifInterface.TAG_ORIENTATION);
            } catch(final IOException e)
            {
            }

            int rotation = 0;
            if(orientation != null)
            {
                final int orientValue = Integer.parseInt(orientation);
                switch(orientValue)
                {
                    case ExifInterface.ORIENTATION_ROTATE_90 :
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270 :
                        rotation = 270;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180 :
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_NORMAL :
                    default :
                        rotation = 0;
                }
            }
            if(decodedImg != null)
            {
                final Matrix rotationMatrix = new Matrix();
                rotationMatrix.setRotate(rotation, (float) decodedImg.getWidth() / 2f,
                        (float) decodedImg.getHeight() / 2f);
                // The rotation is applied to the sampled bitmap, using the sampled size the full
                // decode wrote into options.
                selectedImg = Bitmap.createBitmap(decodedImg, 0, 0, options.outWidth,
                        options.outHeight, rotationMatrix, true);
            }
        } catch(final Exception e)
        {
            Toast.makeText(this, this.getResources().getString(R.string.crop_image), Toast.LENGTH_SHORT)
                    .show();
        }
        return selectedImg;
    }

    /**
     * Reads the whole content of a URI into memory in 1 KB chunks. An IOException returns null
     * after the stream is closed in finally; an empty source returns an empty array.
     */
    public byte[] readUriBytes(final Uri uri)
    {
        final ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
        InputStream inputStream = null;

        try
        {
            inputStream = this.getContentResolver().openInputStream(uri);
            byte data[] = new byte[1024];
            int length;
            while((length = inputStream.read(data)) != -1)
            {
                outputBuffer.write(data, 0, length);
            }
        } catch(final IOException e)
        {
            e.printStackTrace();
            return null;
        } finally
        {
            if(inputStream != null)
            {
                try
                {
                    inputStream.close();
                } catch(final IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return outputBuffer.toByteArray();
    }

    public Menu getMenu()
    {
        return this.optionsMenu;
    }

    public Navigator getPageManager()
    {
        return pageManager;
    }

    /**
     * Dispatches the action carried by the current intent: notification and home-widget actions,
     * geofence actions, links in the app's main scheme and links in the second configured scheme.
     * It returns true when the action was handled here, and false when the caller should load
     * pendingAction through startPage, mostly because no page is loaded yet.
     */
    public boolean handleIntent()
    {
        // Clearing first keeps an action from an earlier intent from being reused when this intent
        // carries none.
        this.pendingAction = null;
        final Intent mIntent = getIntent();

        if(!TextUtils.isEmpty(mIntent.getAction())
           && (mIntent.getAction().equals("com.notify.action")
               || mIntent.getAction().equals("com.notify.lskaction")
               || mIntent.getAction().equals("com.notify.rskaction")
               || mIntent.getAction().equals("com.homewidget.action")))
        {
            // A notification id, when present, cancels that notification before the action runs.
            // The extra key depends on the action: the left or right key action for the two
            // soft-key variants, "hwaction" for the home widget and "push_action" otherwise.
            if(mIntent.getExtras() == null)
                return false;

            if(mIntent.getExtras().getInt("id", -1) != -1)
            {
                MiscUtils.cancelNotification(WebAxnActivity.this, mIntent.getExtras()
                        .getInt("id"), false);
            }

            if(mIntent.getAction().equals("com.notify.lskaction"))
                pendingAction = mIntent.getExtras()
                        .getString("push_lskaction");
            else if(mIntent.getAction().equals("com.notify.rskaction"))
                pendingAction = mIntent.getExtras()
                        .getString("push_rskaction");
            else
                pendingAction = mIntent.getExtras()
                        .getString(mIntent.getAction().equals("com.homewidget.action") ? "hwaction"
                                : "push_action");

            // Without a loaded page the action cannot be run here, so the method returns false
            // with pendingAction set, and startApp or onNewIntent then loads it as a page.
            if(TextUtils.isEmpty(pendingAction) || pageManager.getPage() == null
               || pageManager.getPageView() == null)
                return false;

            // A local action is tried first. If it was not local, it is sent as a request, and a
            // result of 0 or less returns true without showing progress, while a positive result
            // falls through to showProgress at the end.
            if(pageManager.handleLocalAction(pendingAction, false,
                    null, null, pageManager.getPage(),
                    pageManager.getPageView().pageContext))
                return true;
            if(pageManager.sendRequest(pendingAction, false, false, null,
                    false, false, null, pageManager.getPageView().pageContext) <= 0)
                return true;

        } else if(!TextUtils.isEmpty(mIntent.getAction())
                  && mIntent.getAction().equals("com.geofence.action"))
        {
            if(mIntent.getExtras() == null)
                return false;
            pendingAction = mIntent.getExtras()
                    .getString("geofence_action");
            // Geofence intents follow the same rule as notifications: with no page the action is
            // left in pendingAction for the caller to load.
            if(TextUtils.isEmpty(pendingAction) || pageManager.getPage() == null
               || pageManager.getPageView() == null)
                return false;

            if(pageManager.handleLocalAction(pendingAction, false,
                    null, null, pageManager.getPage(),
                    pageManager.getPageView().pageContext))
                return true;
            if(pageManager.sendRequest(pendingAction, false, false, null,
                    false, false, null, pageManager.getPageView().pageContext) <= 0)
                return true;
        } else
        {
            //  case: opened from a link
            if(mIntent.getScheme() == null) return false;
            if(mIntent.getScheme()
                    .equals(this.getString(R.string.mainscheme)))
            {
                if(mIntent.getData() != null)
                {
                    String deepLink = mIntent.getData()
                            .toString();
                    String parameters = null;
                    deepLink = deepLink
                            .substring(this
                                    .getString(R.string.mainscheme)
                                    .length() + 3);
                    deepLink = Uri.decode(deepLink.trim());
                    if(!TextUtils.isEmpty(deepLink))
                    {
                        // When DeepLinkManager is waiting for a link, it receives it and nothing
                        // else runs.
                        if(DeepLinkManager.getInstance(this).isPending())
                        {
                            DeepLinkManager.getInstance(this).handle(deepLink);
                            return true;
                        }
                        // With a page loaded, the link is first run through the page's variable
                        // substitution and then dispatched here; the method returns true whether
                        // or not anything was sent.
                        if(pageManager.getPage() != null && pageManager.getPageView() != null)
                        {
                            final VariableStore variables = pageManager.getPageView().pageContext.getVariables();
                            if(variables != null)
                            {
                                deepLink = MiscUtils
                                        .resolveVariables(WebAxnActivity.this, variables, deepLink, true,
                                                false, pageManager.getPageView());
                                if(deepLink.indexOf("schemeName") != -1)
                                {
                                    // Takes the value after "schemeName=" up to the next "&" or
                                    // the end. Example: "Home?schemeName=abc&y=2" gives
                                    // "schemeName=abc&y=2", and the text between index 11 and the
                                    // "&" at 14 is "abc".
                                    String appName = deepLink.substring(deepLink.indexOf("schemeName"));
                                    appName = appName.substring(appName.indexOf("=") + 1,
                                            (appName + "&").indexOf("&")).trim();
                                    MiscUtils.schemeName = appName;
                                }
                                // While deep links are disabled, only schemeName is picked up; the
                                // flag is then set to true, so a later link is dispatched.
                                if(MiscUtils.deepLinkEnabled)
                                {
                                    String sAction = null;
                                    // Everything after the first "?" is split off, URL-encoded and
                                    // stored as "&" plus the encoded text in
                                    // MiscUtils.deepLinkParams, leaving only the action part in
                                    // deepLink.
                                    if(deepLink.indexOf("?") > -1)
                                    {
                                        sAction = deepLink.substring(deepLink.indexOf("?") + 1);
                                        deepLink = deepLink.substring(0, deepLink.indexOf("?"));
                                    }

                                    if(sAction != null)
                                    {
                                        String sPars = Uri.encode(sAction);
                                        MiscUtils.hasDeepLinkParams = true;
                                        MiscUtils.deepLinkParams = "&" + sPars;
                                    }

                                    if(!TextUtils.isEmpty(deepLink))
                                    {
                                        // Dropping the first 7 characters removes an "action="
                                        // prefix. Example: "action=Pay=" becomes "Pay=", and the
                                        // trailing "=" check then makes it "Pay".
                                        if(deepLink.contains("action="))
                                            deepLink = deepLink.substring(7, deepLink.length());
                                        if(deepLink.endsWith("="))
                                        {
                                            deepLink = deepLink.substring(0, deepLink.length() - 1);
                                        }
                                        this.pendingAction = deepLink;
                                        boolean status = pageManager.handleLocalAction(deepLink, false,
                                                null, null, pageManager.getPage(),
                                                pageManager.getPageView().pageContext);

                                        // A link that is not a local action is parsed into a page
                                        // action, added to the page and sent; progress is shown
                                        // only when the request went out.
                                        if(!status)
                                        {
                                            Action pageAction = MiscUtils.parseAction(deepLink,
                                                    pageManager.getPage().getActions());
                                            if(pageAction != null)
                                                pageManager.getPage().addAction(pageAction);
                                            status = pageManager.sendRequest(deepLink, false, false, null,
                                                    false, false, null, pageManager.getPageView().pageContext) > 0;
                                            if(status)
                                                pageManager.showProgress();
                                        }
                                    }
                                }
                                MiscUtils.deepLinkEnabled = true;
                            }
                            return true;
                        }

                        // No page is loaded yet, so the same query split is done, the "action="
                        // prefix is dropped and the rest is kept in pendingAction; the return
                        // false at the end lets startApp load it as the first page.
                        if(deepLink.indexOf("?") > -1)
                        {
                            parameters = deepLink
                                    .substring(deepLink.indexOf("?") + 1);
                            deepLink = deepLink.substring(0,
                                    deepLink.indexOf("?"));
                        }
                        if(!TextUtils.isEmpty(parameters))
                        {
                            parameters = Uri.encode(parameters);
                            MiscUtils.hasDeepLinkParams = true;
                            MiscUtils.deepLinkParams = "&" + parameters;
                        }

                        if(!TextUtils.isEmpty(deepLink))
                        {
                            if(deepLink.contains("action="))
                                deepLink = deepLink.substring(7, deepLink
                                        .length());
                            this.pendingAction = deepLink;
                        }
                    }
                }
                return false;
            }
            // For the second scheme, the query string is the action. A "target_url" query keeps
            // only the text after its "?", and the result is cut at the first "&". Example:
            // "target_url=x?act=Pay&y=1" becomes "act=Pay&y=1" and then "act=Pay".
            if(!mIntent.getScheme().equals(this.getString(R.string.easykycscheme))
               || mIntent.getData() == null)
                return false;

            this.pendingAction = mIntent.getData().getQuery();
            if(TextUtils.isEmpty(this.pendingAction))
                return false;

            if(this.pendingAction.indexOf("target_url") != -1 &&
               this.pendingAction.indexOf("?") != -1)
            {
                this.pendingAction =
                        this.pendingAction.substring(this.pendingAction.indexOf("?") + 1,
                                this.pendingAction.length());
            }

            if(this.pendingAction.indexOf("&") != -1)
            {
                this.pendingAction =
                        this.pendingAction.substring(0,
                                this.pendingAction.indexOf("&"));
            }

            if(pageManager.getPage() == null || pageManager.getPageView() == null)
                return false;

            if(pageManager.handleLocalAction(this.pendingAction, false,
                    null, null,
                    pageManager.getPage(),
                    pageManager.getPageView().pageContext))
                return true;
            if(pageManager.sendRequest(this.pendingAction, false, false, null,
                    false, false, null, pageManager.getPageView().pageContext) <= 0)
                return true;
        }
        // Reached only after a request was sent with a positive result; the progress indicator is
        // shown while it runs.
        pageManager.showProgress();
        return true;
    }

    /**
     * A stored state of -1 means the notification permission was never asked, so it is requested.
     * When it was asked before and Android will not show its rationale, the app's own rationale
     * message is shown and the method returns without raising permissionRequested. Otherwise it
     * asks again.
     */
    public void requestNotificationPermission()
    {
        if(!PermissionHelper.hasPermissions(this,
                new String[]{android.Manifest.permission.POST_NOTIFICATIONS}))
        {
            if(AppPreferences.getInstance(this)
                    .getPermissionRequestState(android.Manifest.permission.POST_NOTIFICATIONS) == -1)
                PermissionHelper
                        .requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 12);
            else if(!PermissionHelper
                    .shouldShowRationale(this, android.Manifest.permission.POST_NOTIFICATIONS))
            {
                MiscUtils.showPermissionRationale(this, "msg.rpNotif");
                return;
            }else
                PermissionHelper.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 12);

            // Marks that a system permission dialog is up, so onResume does not treat the return
            // from that dialog as coming back from the background.
            MiscUtils.permissionRequested = true;
        }
    }

    /**
     * Resets the cache and sync preference flags to the string "false" before each page setup in
     * initPage.
     */
    public void clearPrefFlags()
    {
        //clear shared preference flag
        AppPreferences.getInstance(WebAxnActivity.this).setCacheFlag("false");
        AppPreferences.getInstance(WebAxnActivity.this).setSyncFlag("false");
    }

    /**
     * Parses a colour string such as "#FF0000" and applies it to the status bar, switching to dark
     * icons on Android 6 and later when the colour is light. A string that Color.parseColor
     * rejects leaves the bar unchanged.
     */
    public void setStatusBarColor(String color)
    {
        final int versionCode = Build.VERSION.SDK_INT;
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        try
        {
            int statusBarColor = Color.parseColor(color);
            window.setStatusBarColor(statusBarColor);
            if(MiscUtils.isLightColor(statusBarColor))
            {
                if(versionCode >= Build.VERSION_CODES.M)
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } catch(IllegalArgumentException e)
        {
            // invalid color strings are ignored
        }
    }

    /**
     * A trace mode of 0 disables usage tracing; any other value starts a new trace with that mode
     * and the configured name.
     */
    public void startUsageTracking()
    {
        if(AppConfig.usageTraceMode != 0)
        {
            usageTracker = new UsageTrace();
            usageTracker.setMode(AppConfig.usageTraceMode);
            usageTracker.start("App Usage Transaction", AppConfig.usageTraceName);
        }
    }

    /**
     * Stopping clears the tracker, so a second call does nothing.
     */
    public void stopUsageTracking()
    {
        if(usageTracker != null)
        {

            usageTracker.stop();
            usageTracker = null;
        }
    }

    /**
     * Routes every activity result. Codes with no action id registered on the page view, other
     * than 1510, go through the switch below; 1510 and registered codes go to the else branch,
     * which only handles cancellation of location requests.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // The base class is called first so fragment and library results still reach their own
        // handlers.
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode != 1510 && (pageManager.getPageView() == null || pageManager.getPageView()
                .getActionId(requestCode) == -1L))
        {
            switch(requestCode)
            {

                // A cancelled 1511 stops and removes the location request registered under that
                // same code.
                case 1511 :
                {
                    if(resultCode == Activity.RESULT_CANCELED)
                    {
                        final LocationRequestRegistry locationMgr = LocationRequestRegistry.getInstance(getApplicationContext());
                        final LocationRequest locReqObj = locationMgr.get(requestCode);

                        if(locReqObj != null)
                        {
                            locReqObj.stop();
                            LocationRequestRegistry.getInstance(getApplicationContext()).remove(requestCode);
                        }
                    }
                    break;
                }
                // Only a cancelled result is reported to UpdatePromptManager; other results are
                // ignored.
                case 404 :
                {
                    if(resultCode == Activity.RESULT_CANCELED)
                        UpdatePromptManager.getInstance(getApplicationContext()).onCancelled();
                }
                break;

                // The shared temporary file is deleted whether the external screen finished or was
                // cancelled. Clearing externalActivityRunning lets onResume resume the page again.
                case 1505 :
                {
                    MiscUtils.externalActivityRunning = false;
                    if(resultCode == Activity.RESULT_OK)
                    {
                        if(ShareIntents.tempFile != null
                           && ShareIntents.tempFile.exists())
                            ShareIntents.tempFile.delete();
                    } else if(resultCode == Activity.RESULT_CANCELED)
                    {
                        if(ShareIntents.tempFile != null
                           && ShareIntents.tempFile.exists())
                            ShareIntents.tempFile.delete();
                    }
                }
                break;
                // Camera result. With capture source 0 the photo is read from
                // ShareIntents.captureUri and then cropped, viewed or applied as the parameters
                // say; with any other source the image comes from the returned data URI.
                case 1500 :
                {
                    MiscUtils.externalActivityRunning = false;
                    if(resultCode == Activity.RESULT_OK)
                    {
                        final CameraCaptureHandler mDCObj = CameraCaptureHandler
                                .getInstance(WebAxnActivity.this);
                        boolean deleteTempFile = mDCObj.isDeleteTempFile();
                        if(mDCObj.getSource() == 0)
                        {
                            Bitmap selectedImg = null;
                            if(ShareIntents.captureComponent != null && ShareIntents.captureUri != null)
                            {
                                try
                                {
                                    // From Android 7 the capture URI is read through the content
                                    // resolver; earlier versions decode its file path directly.
                                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    {
                                        selectedImg = decodeSampledBitmap(ShareIntents.captureUri);
                                    } else
                                    {
                                        selectedImg = decodeFileBitmap(ShareIntents.captureUri.getPath());
                                    }
                                } catch(Exception ex)
                                {
                                }
                            }

                            // The "crop" parameter set to "true", or "croptype" 1, sends the
                            // bitmap to CropActivity; "croptype" 2 opens the photo in a viewer and
                            // keeps the temporary file. A croptype that is not a number stays -1
                            // and leads to applying the image directly.
                            if(mDCObj.getParams() != null && mDCObj.getParams()
                                    .size() > 0)
                            {
                                String cropVal = mDCObj.getParams().get("crop");
                                String cropType = mDCObj.getParams().get("croptype");
                                int type = -1;
                                if(!TextUtils.isEmpty(cropType))
                                {
                                    try
                                    {
                                        type = Integer.parseInt(cropType);
                                    } catch(NumberFormatException e)
                                    {
                                    }
                                }
                                if((!TextUtils.isEmpty(cropVal)
                                    && cropVal.equalsIgnoreCase("true")) || type == 1)
                                {
                                    mDCObj.setBitmap(selectedImg);
                                    cropCapturedImage();
                                } else if(type == 2)
                                {
                                    ShareIntents.viewImage(WebAxnActivity.this, ShareIntents.captureUri);
                                    deleteTempFile = false;
                                } else
                                {
                                    applyPickedImage(ShareIntents.captureComponent, selectedImg, true, false);
                                }
                            } else
                            {
                                applyPickedImage(ShareIntents.captureComponent, selectedImg, true, false);
                            }

                            // A temporary directory has its direct children deleted first, because
                            // File.delete does not remove a non-empty directory; cleanup errors
                            // are ignored.
                            if(deleteTempFile)
                            {
                                try
                                {
                                    if(ShareIntents.tempFile != null
                                       && ShareIntents.tempFile.exists())
                                    {
                                        if(ShareIntents.tempFile.isDirectory())
                                        {
                                            final String[] children = ShareIntents.tempFile.list();
                                            for(int k = 0; k < children.length; k++)
                                                new File(ShareIntents.tempFile, children[k]).delete();
                                        }
                                        ShareIntents.tempFile.delete();
                                    }
                                } catch(final Exception e)
                                {
                                    //Exception Ignored
                                }
                            }
                        } else
                        {
                            // For other capture sources, progress is shown first and endOfAction
                            // is passed as true so applyPickedImage does not show it again; the
                            // returned file is deleted after use.
                            if(data != null && data.getData() != null)
                            {
                                final Uri selectedImage = data.getData();
                                final Bitmap selectedImg = decodeFileBitmap(selectedImage
                                        .getPath());
                                pageManager.showProgress();
                                applyPickedImage(ShareIntents.captureComponent, selectedImg, true, true);
                                MiscUtils.deleteFile(selectedImage.getPath());
                            }
                        }
                    }
                }
                break;

                // CropActivity result for a camera photo. The cropped bitmap is read from
                // CameraCaptureHandler, and cropPending is cleared even when the crop was
                // cancelled.
                case 100 :
                {
                    MiscUtils.externalActivityRunning = false;
                    if(resultCode == Activity.RESULT_OK)
                    {
                        Bitmap cameraBitmap = CameraCaptureHandler
                                .getInstance(WebAxnActivity.this).getBitmap();
                        applyPickedImage(ShareIntents.captureComponent, cameraBitmap, true, false);
                    }
                    cropPending = false;
                }
                break;

                // Result from the image cropper library. On success the cropped file is decoded
                // and applied, even if decoding gave null, so the follow-up action still runs. The
                // temporary capture file is removed in every case.
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE :
                {
                    MiscUtils.externalActivityRunning = false;
                    Bitmap croppedBitmap = null;
                    final CropImageView.CropResult result = CropImage.getActivityResult(data);
                    Uri resultUri = null;
                    if(resultCode == Activity.RESULT_OK)
                    {
                        if(result.getUri() != null)
                            resultUri = result.getUri();
                        if(resultUri != null)
                        {
                            try
                            {
                                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                {
                                    croppedBitmap = decodeSampledBitmap(resultUri);
                                } else
                                {
                                    croppedBitmap = decodeFileBitmap(resultUri.getPath());
                                }
                            } catch(Exception ex)
                            {
                            }
                        }
                        applyPickedImage(ShareIntents.captureComponent, croppedBitmap, true, false);
                    }

                    try
                    {
                        if(ShareIntents.tempFile != null
                           && ShareIntents.tempFile.exists())
                        {
                            if(ShareIntents.tempFile.isDirectory())
                            {
                                final String[] children = ShareIntents.tempFile.list();
                                for(int k = 0; k < children.length; k++)
                                    new File(ShareIntents.tempFile, children[k]).delete();
                            }
                            ShareIntents.tempFile.delete();
                        }
                    } catch(final Exception e)
                    {
                        //Exception Ignored
                    }
                    cropPending = false;
                }
                break;

                // Gallery pick. The file path comes from the MediaStore DATA column of the
                // returned URI. When MediaLoader's "crop" parameter is "true", CropActivity is
                // started with that path under request 101; otherwise the decoded image is applied
                // to the gallery component.
                case 1501 :
                {
                    if(resultCode == Activity.RESULT_OK)
                    {
                        if(data != null)
                        {
                            final Uri selectedImage = data.getData();
                            //  case: get file path and perform operation
                            final String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            // Get the cursor
                            String imgDecodableString = null;
                            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null,
                                    null, null);
                            if(cursor != null)
                            {
                                // Move to first row
                                cursor.moveToFirst();
                                // Only the first row is read; when the provider has no DATA column
                                // or no path, imgDecodableString stays empty and no bitmap is
                                // decoded.
                                final int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                imgDecodableString = cursor.getString(columnIndex);
                                cursor.close();
                            }
                            Bitmap selectedImg = null;
                            if(!TextUtils.isEmpty(imgDecodableString))
                                selectedImg = decodeFileBitmap(imgDecodableString);
                            if(ShareIntents.galleryComponent != null)
                            {
                                final MediaLoader mediaObj = MediaLoader
                                        .getInstance(WebAxnActivity.this);
                                if(mediaObj.getParams() != null && mediaObj.getParams()
                                        .size() > 0)
                                {
                                    String value = mediaObj.getParams()
                                            .get("crop");
                                    if(!TextUtils.isEmpty(value) && value
                                            .equalsIgnoreCase("true"))
                                    {
                                        cropPending = true;
                                        final Intent intCrop = new Intent(WebAxnActivity.this,
                                                CropActivity.class);
                                        MiscUtils.currentNavigator = pageManager;
                                        intCrop.putExtra("imagepath",
                                                imgDecodableString);
                                        startActivityForResult(intCrop, 101);
                                    } else
                                        applyPickedImage(ShareIntents.galleryComponent, selectedImg, false,
                                                false);

                                } else
                                {
                                    applyPickedImage(ShareIntents.galleryComponent, selectedImg, false,
                                            false);
                                }
                            }
                        }
                    }
                    break;
                }
                // CropActivity result for a gallery image; the cropped bitmap is held by
                // MediaLoader, and cropPending is cleared whatever the result.
                case 101 :
                {
                    if(resultCode == Activity.RESULT_OK)
                    {
                        Bitmap croppedBitmap = MediaLoader
                                .getInstance(WebAxnActivity.this).getBitmap();
                        applyPickedImage(ShareIntents.galleryComponent, croppedBitmap, false, false);
                    }
                    // crop finished
                    cropPending = false;
                }
                break;

                // File pick. For content URIs the display name becomes the path label; for other
                // schemes the label stays "". The bytes are read and handed to MediaLoader only
                // when it holds parameters for this request.
                case 1504 :
                {
                    if(resultCode == Activity.RESULT_OK)
                    {
                        if(data != null)
                        {
                            String path = "";
                            if(data.getData().toString()
                                    .startsWith("content://"))
                            {
                                Cursor cursor = null;
                                try
                                {
                                    cursor = getContentResolver().query(data.getData(), null, null,
                                            null, null);
                                    if(cursor != null && cursor.moveToFirst())
                                    {
                                        path = cursor
                                                .getString(cursor
                                                        .getColumnIndex(OpenableColumns.DISPLAY_NAME));
                                    }
                                } finally
                                {
                                    if(cursor != null)
                                        cursor.close();
                                }
                            }
                            final MediaLoader
                                    mediaObj = MediaLoader.getInstance(WebAxnActivity.this);
                            if(mediaObj.getParams() != null && mediaObj.getParams()
                                    .size() > 0)
                            {
                                byte[] fileBytes = readUriBytes(data.getData());
                                if(fileBytes != null)
                                    mediaObj.onDataLoaded(path, fileBytes);
                            }
                        }
                    }
                }
                break;

                // A recorded video is passed by its URI path to VideoCaptureHandler, but only when
                // a capture component is waiting.
                case 1502 :
                {
                    MiscUtils.externalActivityRunning = false;
                    if(resultCode == Activity.RESULT_OK)
                    {
                        if(data != null && data.getData() != null)
                        {
                            final VideoCaptureHandler videoHandler = VideoCaptureHandler
                                    .getInstance(WebAxnActivity.this);
                            if(ShareIntents.captureComponent != null)
                                videoHandler.onVideoRecorded(ShareIntents.captureComponent, data.getData().getPath());
                        }
                    }
                }
                break;

                // A captioned media result is delivered only when it carries both a data URI and a
                // "caption" extra and a media component is waiting.
                case 1503 :
                {
                    MiscUtils.externalActivityRunning = false;
                    if(resultCode == Activity.RESULT_OK)
                    {
                        if(data != null && data.getData() != null && data.getStringExtra("caption") != null)
                        {
                            if(ShareIntents.mediaComponent != null)
                            {
                                final CaptionMediaHandler captionHandler = CaptionMediaHandler.getInstance(WebAxnActivity.this);
                                captionHandler.onMediaCaptioned(ShareIntents.mediaComponent, data.getData().getPath(), data.getStringExtra("caption"));
                            }
                        }
                    }
                }
                break;

                // The contact list screen returns the chosen number in the "picker" extra; no name
                // is passed.
                case 2003 : // SELECT FROM CONTACT LIST
                {
                    if(resultCode == Activity.RESULT_OK)
                    {
                        if(data != null)
                        {
                            String phNum = data.getStringExtra("picker");
                            ContactPicker.getInstance(WebAxnActivity.this).onContactSelected(phNum, null);
                        }
                    }
                }
                break;

                // The whole returned contact is read by ContactReader and handed to
                // ContactDetailsManager.
                case 2004 :
                {
                    if(resultCode == Activity.RESULT_OK)
                    {
                        if(data != null)
                        {
                            ContactDetailsManager.getInstance(WebAxnActivity.this)
                                    .onContactRead(ContactReader.read(WebAxnActivity.this, data));
                        }
                    }
                }
                break;

                // Location settings resolution. Success starts location updates; cancellation
                // reports a denial with false, while 3003 reports its denial with true.
                case 3001 :
                {
                    if(resultCode == Activity.RESULT_OK)
                    {
                        final LocationUpdateHandler locUpdateObj = LocationUpdateHandler.getInstance(this);
                        locUpdateObj.startUpdates(false);
                    } else if(resultCode == Activity.RESULT_CANCELED)
                    {
                        final LocationUpdateHandler locUpdateObj = LocationUpdateHandler.getInstance(this);
                        locUpdateObj.onResolutionDenied(false);
                    }
                }
                break;

                case 3003 :
                {
                    if(resultCode == Activity.RESULT_CANCELED)
                    {
                        final LocationUpdateHandler locUpdateObj = LocationUpdateHandler.getInstance(this);
                        locUpdateObj.onResolutionDenied(true);
                    }
                }
                break;

                // Web file chooser result for a WebView widget. On success it passes the picked
                // URI, or the camera capture URI when no data came back; on cancel it passes null.
                // The callback is cleared afterwards so the WebView can open a new chooser.
                case 2005 :
                    if(ShareIntents.captureComponent != null
                       && ShareIntents.captureComponent.widgetView instanceof WebViewWidget)
                    {
                        WebViewWidget webViewWidget = (WebViewWidget) ShareIntents.captureComponent
                                .widgetView;
                        if(webViewWidget.filePathCallback == null)
                        {
                            super.onActivityResult(requestCode, resultCode, data);
                            return;
                        }
                        Uri[] results = null;
                        if(resultCode == RESULT_OK && data != null
                           && data.getData() != null)
                            results = new Uri[]{data.getData()};
                        else if(resultCode == RESULT_OK)
                            results = new Uri[]{ShareIntents.captureUri};

                        webViewWidget.filePathCallback.onReceiveValue(results);
                        webViewWidget.filePathCallback = null;
                        return;
                    }
                    break;

                // Any other successful code is treated as a phone contact pick. Its code is passed
                // on as the target view id through setPhoneNumber.
                default :
                    if(resultCode == Activity.RESULT_OK)
                    {
                        Cursor cursor = null;
                        try
                        {
                            final String contactId = data.getData().getLastPathSegment();
                            // Selects the phone-number rows of the picked contact, using the last
                            // segment of the returned URI as the contact id.
                            final String where = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                                                 ContactsContract.Data.MIMETYPE + " = ?";
                            String[] params = new String[]{contactId, Phone.CONTENT_ITEM_TYPE};
                            cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                    new String[]{Phone.TYPE,
                                            Phone.NUMBER,
                                            Contacts.DISPLAY_NAME}, where, params,
                                    null);
                            if(cursor != null && cursor.getCount() > 0)
                            {
                                if(cursor.moveToFirst())
                                {
                                    final String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
                                    // One number is used directly. With several, each known phone
                                    // type becomes an entry of the form "Type \n number" in a
                                    // chooser dialog.
                                    if(cursor.getCount() == 1)
                                    {
                                        final int indexPNum = cursor.getColumnIndex(Phone.NUMBER);
                                        String phone = cursor.getString(indexPNum);
                                        setPhoneNumber(requestCode, phone, name);
                                    } else
                                    {
                                        //multiple numbers
                                        final int indexType = cursor.getColumnIndex(Phone.TYPE);
                                        int type;
                                        List<String> strings = new ArrayList<>();
                                        do
                                        {
                                            String item = " ";
                                            type = cursor.getInt(indexType);
                                            switch(type)
                                            {
                                                case Phone.TYPE_MAIN :
                                                    item = "Main \n"
                                                           + cursor
                                                                   .getString(cursor
                                                                           .getColumnIndex(ContactsContract.Data.DATA1));
                                                    break;
                                                case Phone.TYPE_HOME :
                                                    item = "Home \n"
                                                           + cursor
                                                                   .getString(cursor
                                                                           .getColumnIndex(ContactsContract.Data.DATA1));
                                                    break;
                                                case Phone.TYPE_MOBILE :
                                                    item = "Mobile \n"
                                                           + cursor
                                                                   .getString(cursor
                                                                           .getColumnIndex(ContactsContract.Data.DATA1));
                                                    break;
                                                case Phone.TYPE_WORK :
                                                    item = "Work \n"
                                                           + cursor
                                                                   .getString(cursor
                                                                           .getColumnIndex(ContactsContract.Data.DATA1));
                                                    break;
                                                case Phone.TYPE_WORK_MOBILE :
                                                    item = "Work Mobile \n"
                                                           + cursor
                                                                   .getString(cursor
                                                                           .getColumnIndex(ContactsContract.Data.DATA1));
                                                    break;
                                                case Phone.TYPE_PAGER :
                                                    item = "Pager \n"
                                                           + cursor
                                                                   .getString(cursor
                                                                           .getColumnIndex(ContactsContract.Data.DATA1));
                                                    break;
                                                case Phone.TYPE_CALLBACK :
                                                    item = "CallBack \n"
                                                           + cursor
                                                                   .getString(cursor
                                                                           .getColumnIndex(ContactsContract.Data.DATA1));
                                                    break;
                                                case Phone.TYPE_OTHER :
                                                    item = "Other \n"
                                                           + cursor
                                                                   .getString(cursor
                                                                           .getColumnIndex(ContactsContract.Data.DATA1));
                                                    break;
                                                case Phone.TYPE_CUSTOM :
                                                    item = "Custom \n"
                                                           + cursor
                                                                   .getString(cursor
                                                                           .getColumnIndex(ContactsContract.Data.DATA1));
                                                    break;
                                                case Phone.TYPE_FAX_WORK :
                                                    item = "Work Fax \n"
                                                           + cursor
                                                                   .getString(cursor
                                                                           .getColumnIndex(ContactsContract.Data.DATA1));
                                                    break;
                                                // Unknown types are skipped. In a do-while, continue
                                                // jumps to the loop condition, so moveToNext still
                                                // advances the cursor.
                                                default :
                                                    continue;
                                            }
                                            strings.add(item);
                                        } while(cursor.moveToNext());

                                        final CharSequence items[] = new CharSequence[strings.size()];
                                        for(int i = 0; i < strings.size(); i++)
                                        {
                                            items[i] = strings.get(i);
                                        }
                                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                        builder.setTitle("Choose a number").setItems(items, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int which)
                                            {

                                                // The 'which' argument contains the index position of the selected item
                                                String phone = items[which].toString();
                                                // Keeps the text after the label line. Example:
                                                // "Mobile \n5551234" gives "5551234".
                                                phone = phone.substring((phone.indexOf("\n") + 1), phone.length());
                                                setPhoneNumber(requestCode, phone, name);
                                            }
                                        });
                                        builder.create().show();
                                    }
                                }
                            }
                        } catch(final Exception ex)
                        {
                        } finally
                        {
                            // Query or cursor errors are swallowed above, and the cursor is closed
                            // here in every case.
                            if(cursor != null)
                                cursor.close();
                        }
                    }
                    break;
            }
        } else
        {
            // For 1510 and page-registered codes, only cancellation is handled: the action id is
            // looked up and unregistered, and the location request stored under that id is
            // cancelled, stopped and removed.
            if(resultCode == RESULT_CANCELED)
            {
                long mActionId = pageManager.getPageView()
                        .getActionId(requestCode);
                pageManager.getPageView().removeActionId(requestCode);
                final LocationRequestRegistry locationMgr = LocationRequestRegistry.getInstance(getApplicationContext());
                final LocationRequest locReqObj = locationMgr.get(mActionId);

                if(locReqObj != null)
                {
                    locReqObj.cancel();
                    locReqObj.stop();
                    LocationRequestRegistry.getInstance(getApplicationContext()).remove(mActionId);
                }
            }
        }
    }

    /**
     * Passes the new orientation to the root layout and refreshes the cached screen metrics, so
     * later image decoding and layout use the rotated size.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        rootLayout.setPageOrientation(newConfig.orientation);

        screenInfo.refresh();
    }

    /**
     * Startup order: utilities and usage tracing, reset launch state, purge cached resources, load
     * preferences, register the download receiver and then build the view tree. The Navigator is
     * created only after the root layout exists because it renders into it, and initPage runs only
     * if the Navigator reports a successful initialize.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        MiscUtils.init(WebAxnActivity.this);
        startUsageTracking();
        AppPreferences.getInstance(getApplicationContext()).setLaunchState(0);

        // Resources tagged "cached" are dropped on each launch before the database cleanup runs.
        ResourceDatabase.getInstance(this).deleteByTag("cached");
        ResourceDatabase.getInstance(this).cleanup();

        AppPreferences.getInstance(this).load();
        downloadReceiver = new DownloadReceiver();
        final IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The receiver listens for DownloadManager completions and is unregistered in onDestroy.
        registerReceiver(downloadReceiver, downloadFilter);

        MiscUtils.activity = WebAxnActivity.this;

        this.pendingAction = null;
        assetManager = getAssets();

        // Devices with a hardware menu key get no title bar; this has to come before
        // setContentView to take effect.
        if(ViewConfiguration.get(this).hasPermanentMenuKey())
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        rootLayout = new RootFrameLayout(this);
        // When the root layout leaves the window, its animation, focus, background and child views
        // are cleared, releasing the views and bitmaps it held.
        rootLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewDetachedFromWindow(final View v)
            {
                v.clearAnimation();
                v.clearFocus();
                v.setBackgroundDrawable(null);
                ((ViewGroup) v).removeAllViews();
            }

            @Override
            public void onViewAttachedToWindow(final View v)
            {
            }
        });
        final FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(layout);
        this.setContentView(rootLayout);

        sessionManager = new OsVersion(getApplicationContext());
        this.pageManager = new Navigator(WebAxnActivity.this,
                getLayoutInflater(), rootLayout, permissionListener);
        this.screenInfo = DisplayMetricsHelper.getInstance(getApplicationContext());
        pageManager.setDisplayMetrics(screenInfo);

        // If initialize returns false, no page setup runs and the splash is not shown.
        if(pageManager.initialize())
            initPage();
    }

    /**
     * Tears down in order: tracing, the receiver, the device event listener, the resource database
     * and pending requests, then the Navigator, shared statics and the singleton helpers.
     * MiscUtils.activity is cleared near the end.
     */
    @Override
    protected void onDestroy()
    {
        stopUsageTracking();

        unregisterReceiver(downloadReceiver);

        MiscUtils.appInBackground = false;
        if(pageManager.getPageView() != null && pageManager.getPageView().getDeviceEventListener() != null)
        {
            pageManager.getPageView().getDeviceEventListener().release();
            pageManager.getPageView().setDeviceEventListener(null);
        }

        try
        {
            ResourceDatabase.getInstance(this).close();
        } catch(Exception e1)
        {
            e1.printStackTrace();
        }

        int index = 0;
        if(this.handlers != null)
        {
            while(index < this.handlers.size())
            {
                final Handler aHandler = this.handlers.elementAt(index);
                index++;
            }
        }
        try
        {
            this.pageManager.cancelRequests();
        } catch(final Exception e)
        {
            e.printStackTrace();
        }
        this.pendingAction = null;
        // Set before the Navigator is destroyed, so code that checks it sees the activity as gone
        // during teardown.
        MiscUtils.activityDestroyed = true;

        this.pageManager.destroy();
        ShareIntents.clear();
        MiscUtils.release(this);
        MiscUtils.pendingPage = null;
        if(MiscUtils.progressDialog != null)
        {
            MiscUtils.progressDialog.dismiss();
            MiscUtils.progressDialog = null;
        }
        if(MiscUtils.alertDialog != null)
        {
            MiscUtils.alertDialog.dismiss();
            MiscUtils.alertDialog = null;
        }
        OsVersion.release(this);
        AudioPlayerManager.getInstance(this).release();
        CameraCaptureHandler
                .getInstance(this).release();
        MediaLoader
                .getInstance(this).release();
        InAppBrowserManager.getInstance(this).release();
        ExternalAppManager.getInstance(this).release();
        AudioRecorderManager.getInstance(this).release();
        HapticManager.getInstance(this).release();
        DocumentPrintManager.getInstance(this).release();
        DownloadQueueManager.getInstance(this).release();
        LocationUpdateHandler.getInstance(this).release();
        CalendarManager.getInstance(this).release();
        ClipboardHandler.getInstance(this).release();
        BroadcastManager.getInstance(this).release();
        NotificationHandler.getInstance(this).release();
        GestureManager.getInstance(this).release();
        SensorEventManager.getInstance(this).release();
        VoiceInputManager.getInstance(this).release();
        VibrationHandler.getInstance(this).release();
        OtpListenerManager.getInstance(this).release();
        BluetoothScanManager.getInstance(this).release();
        KeyboardManager.getInstance(this).release();
        ContactDetailsManager.getInstance(this).release();
        ScanResultManager.getInstance(this).release();
        TimerManager.getInstance(this).release();
        MusicPlaybackManager.getInstance(this).release();
        CaptionMediaHandler.getInstance(this).release();
        VideoCaptureHandler.getInstance(this).release();
        DeepLinkManager.getInstance(this).release();
        ShareHelper.getInstance(this).release();
        MiscUtils.activity = null;
        // The app lock helper is released only when OsVersion reports support for it on this
        // device.
        if(OsVersion.isSupported(this))
            AppLockManager.getInstance(WebAxnActivity.this).release();

        super.onDestroy();
    }

    /**
     * Back is offered to the open popup first and then to the page view; only when neither
     * consumes it does the default handling run.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(this.pageManager != null && this.pageManager.getPageView() != null)
            {
                if(this.pageManager.getPopupManager() != null
                   && this.pageManager.getPopupManager().handleBack())
                    return true;
                if(this.pageManager.getPageView().handleBack())
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * setIntent makes getIntent return the new intent, which handleIntent reads. A MAIN action or
     * an empty action is ignored; any other intent that handleIntent does not dispatch loads its
     * pendingAction as a page.
     */
    @Override
    protected void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        if(!TextUtils.isEmpty(intent.getAction()))
        {
            if(!intent.getAction().equals(Intent.ACTION_MAIN))
            {
                if(!handleIntent())
                {
                    startPage(pendingAction);
                }
            }
        }
    }

    /**
     * Menu selections are passed to the current page view, and the item is reported as handled
     * even when no page view exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        if(this.pageManager != null && this.pageManager.getPageView() != null)
        {
            this.pageManager.getPageView().onMenuItemSelected(item);
        }
        return true;
    }

    /**
     * Pauses the device event listener and an active video or camera widget before super.onPause.
     * It stores the pause time when a session timeout is configured, marks the app as in the
     * background, and pauses the Navigator unless an external screen opened by the app is in
     * front.
     */
    @Override
    protected void onPause()
    {
        if(pageManager.getPageView() != null)
        {
            if(pageManager.getPageView().getDeviceEventListener() != null)
                pageManager.getPageView().getDeviceEventListener().pause();

            if(pageManager.getPageView().getActiveWidget() != null)
            {
                if(pageManager.getPageView().getActiveWidget() instanceof VideoPlayerView)
                {
                    VideoPlayerView videoPlayer = (VideoPlayerView) pageManager
                            .getPageView().getActiveWidget();
                    videoPlayer.pause();
                } else if(pageManager.getPageView().getActiveWidget() instanceof CameraPreviewWidget)
                {
                    CameraPreviewWidget cameraPreview = (CameraPreviewWidget) pageManager
                            .getPageView().getActiveWidget();
                    cameraPreview.pause();
                }
            }
        }
        super.onPause();

        // The pause time is stored only when the page config has a "sessiontimeout" entry;
        // onResume compares against it.
        if(pageManager.getPageView() != null && pageManager.getPageView().getConfig() != null)
        {
            ConfigEntry cf = pageManager.getPageView()
                    .getConfig().getEntry("sessiontimeout");
            if(cf != null)
            {
                AppPreferences.getInstance(
                        WebAxnActivity.this)
                        .setPauseTime(System.currentTimeMillis());
            }
        }
        MiscUtils.appInBackground = true;
        if(!MiscUtils.externalActivityRunning)
        {
            if(this.pageManager.getPageView() != null)
            {
                this.pageManager.pause(this.pageManager.getPage(), this.pageManager.getPageView().pageContext);
            }
        }

        if(OsVersion.getCurrent() != null)
            OsVersion.getCurrent().onPause();
    }

    /**
     * Keeps the menu for getMenu and lets the current page view fill it in each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        optionsMenu = menu;
        if(this.pageManager != null  && this.pageManager.getPageView() != null)
        {
            this.pageManager.getPageView().prepareMenu(optionsMenu);
        }
        return true;

    }

    /**
     * Stores the outcome of each permission request in AppPreferences and, for several codes,
     * calls the pending Navigator callback once and clears it. An empty grant array, as when the
     * dialog is dismissed, goes straight to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        if(grantResults.length > 0)
        {
            switch(requestCode)
            {
                // For single-permission codes the stored state is the request code itself.
                // Example: notification permission from request 12 is stored with state 12.
                case 12 :
                    AppPreferences.getInstance(this)
                            .setPermissionRequestState(permissions[0], 12);
                    return;

                case 1 :
                    AppPreferences.getInstance(this)
                            .setPermissionRequestState(permissions[0], 1);
                    return;

                // Every camera, storage and audio permission in the request must be granted for
                // success; names not listed are ignored, and a request with none of them counts as
                // granted.
                case 2 :
                {
                    boolean status = true;
                    for(int index = 0; index < permissions.length; index++)
                    {
                        if(permissions[index].equals(Manifest.permission.CAMERA))
                        {
                            status &= grantResults[index] == PackageManager.PERMISSION_GRANTED;
                            AppPreferences.getInstance(this)
                                    .setPermissionRequestState(permissions[index], 2);

                        } else if(permissions[index].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        {
                            status &= grantResults[index] == PackageManager.PERMISSION_GRANTED;
                            AppPreferences.getInstance(this)
                                    .setPermissionRequestState(permissions[index], 9);
                        } else if(permissions[index].equals(Manifest.permission.READ_EXTERNAL_STORAGE))
                        {
                            status &= grantResults[index] == PackageManager.PERMISSION_GRANTED;
                            AppPreferences.getInstance(this)
                                    .setPermissionRequestState(permissions[index], 9);
                        } else if(permissions[index].equals(Manifest.permission.RECORD_AUDIO))
                        {
                            status &= grantResults[index] == PackageManager.PERMISSION_GRANTED;
                            AppPreferences.getInstance(this)
                                    .setPermissionRequestState(permissions[index], 5);
                        }
                    }
                    if(permissionCallback != null)
                    {
                        if(status)
                        {
                            permissionCallback.onResult(true);
                            permissionCallback = null;
                        } else
                        {
                            permissionCallback.onResult(false);
                            permissionCallback = null;
                        }
                    }
                    return;
                }

                case 3 :
                    AppPreferences.getInstance(this)
                            .setPermissionRequestState(permissions[0], 3);
                    if(permissionCallback != null)
                    {
                        if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        {
                            permissionCallback.onResult(true);
                            permissionCallback = null;
                        } else
                        {
                            permissionCallback.onResult(false);
                            permissionCallback = null;
                        }
                    }
                    return;

                // Success follows the last matching location permission in the array. Example:
                // fine granted then background denied gives false, since the background entry is
                // checked last.
                case 4 :
                {
                    boolean status = false;
                    for(int index = 0; index < permissions.length; index++)
                    {
                        if(permissions[index].equals(Manifest.permission.ACCESS_FINE_LOCATION))
                        {
                            status = grantResults[index] == PackageManager.PERMISSION_GRANTED;
                            AppPreferences.getInstance(this)
                                    .setPermissionRequestState(permissions[index], 4);
                        } else if(permissions[index].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                        {
                            status = grantResults[index] == PackageManager.PERMISSION_GRANTED;
                            AppPreferences.getInstance(this)
                                    .setPermissionRequestState(permissions[index], 11);
                        }
                    }
                    if(permissionCallback != null)
                    {
                        if(status)
                        {
                            permissionCallback.onResult(true);
                            permissionCallback = null;
                        } else
                        {
                            permissionCallback.onResult(false);
                            permissionCallback = null;
                        }
                    }
                    return;
                }

                // Audio and storage permissions must both be granted when present, and each is
                // stored with its own state code.
                case 5 :
                {
                    boolean status = true;
                    for(int index = 0; index < permissions.length; index++)
                    {
                        if(permissions[index].equals(Manifest.permission.RECORD_AUDIO))
                        {
                            status &= grantResults[index] == PackageManager.PERMISSION_GRANTED;
                            AppPreferences.getInstance(this)
                                    .setPermissionRequestState(permissions[index], 5);
                        } else if(permissions[index].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        {
                            status &= grantResults[index] == PackageManager.PERMISSION_GRANTED;
                            AppPreferences.getInstance(this)
                                    .setPermissionRequestState(permissions[index], 9);
                        }
                    }
                    if(permissionCallback != null)
                    {
                        if(status)
                        {
                            permissionCallback.onResult(true);
                            permissionCallback = null;
                        } else
                        {
                            permissionCallback.onResult(false);
                            permissionCallback = null;
                        }
                    }
                    return;
                }

                // Nothing is stored for code 6, and it returns without calling super.
                case 6 :
                    return;

                case 7 :
                    AppPreferences.getInstance(this)
                            .setPermissionRequestState(permissions[0], 7);
                    return;

                case 8 :
                    AppPreferences.getInstance(this)
                            .setPermissionRequestState(permissions[0], 8);
                    if(permissionCallback != null)
                    {
                        if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        {
                            permissionCallback.onResult(true);
                            permissionCallback = null;
                        } else
                        {
                            permissionCallback.onResult(false);
                            permissionCallback = null;
                        }
                    }
                    return;

                case 9 :
                    AppPreferences.getInstance(this)
                            .setPermissionRequestState(permissions[0], 9);
                    if(permissionCallback != null)
                    {
                        if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        {
                            permissionCallback.onResult(true);
                            permissionCallback = null;
                        } else
                        {
                            permissionCallback.onResult(false);
                            permissionCallback = null;
                        }
                    }
                    return;

                default :
                    break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Restores the URI saved in onSaveInstanceState, which can be null if none was set.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        fileUri = savedInstanceState.getParcelable("file_uri");
    }

    /**
     * First checks the session timeout. A positive "sessiontimeout" value, in milliseconds, that
     * has passed since the stored pause time restarts the app at "StartAppln_Req" and returns
     * early. Otherwise the pause time is reset to 0. Example: timeout 300000, paused at 1,000,000
     * and resumed at 1,360,000 gives 360000, which restarts.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if(pageManager.getPageView() != null)
        {
            if(pageManager.getPageView().getDeviceEventListener() != null)
                pageManager.getPageView().getDeviceEventListener().resume();

            if(pageManager.getPageView().getConfig() != null)
            {
                ConfigEntry cf = pageManager.getPageView()
                        .getConfig().getEntry("sessiontimeout");

                if(cf != null)
                {
                    //  case 0 no timeout
                    int value = 0;
                    try
                    {
                        // A missing or non-numeric value stays 0, which means no timeout.
                        value = Integer.parseInt(cf.value);
                    } catch(Exception e)
                    {
                    }
                    if(value > 0)
                    {
                        long oldtime = AppPreferences.getInstance(this).getPauseTime();
                        long currentTime = System.currentTimeMillis();
                        // A clock set back before the pause time skips the check, so no restart
                        // happens.
                        if(currentTime > oldtime)
                        {
                            long diff = currentTime - oldtime;
                            if(value <= diff)
                            {
                                startPage("StartAppln_Req");
                                pageManager.showProgress();
                                if(!TextUtils.isEmpty(cf.getAction()))
                                {
                                    // After a timeout restart, the entry's action, if any, is
                                    // opened as a link on the current page view.
                                    ShareIntents.openLink(WebAxnActivity.this, cf.getAction(), pageManager.getPageView(),
                                            null);
                                }
                                return;
                            }
                        }
                    }
                    AppPreferences.getInstance(this)
                            .setPauseTime(0L);
                }
            }
        }

        if(OsVersion.getCurrent() != null)
        {
            OsVersion.getCurrent().onResume(this, 3);
        }
        // A background restart rule applies only to a fixed set of package names; for all others
        // only permissionRequested is reset.
        if(getPackageName().equals("com.example.cpw")
           || getPackageName().equals("com.example.cpwdev")
           || getPackageName().equals("com.example.cpwuat")
           || getPackageName().equals("com.example.cpwselfcare")
           || getPackageName().equals("com.cpw")
           || getPackageName().equals("com.example.cpwcit")
           || getPackageName().equals("com.example.cpwcit1")
           || getPackageName().equals("com.cpwdev2")
           || getPackageName().equals("com.agcpwdev")
           || getPackageName().equals("com.cloudcpw"))
        {
            // A skip request from memory or from preferences lets one resume pass without the
            // background check, and both skip flags are cleared.
            if(MiscUtils.skipResumeCheck || AppPreferences.getInstance(this)
                    .isResumeCheckSkipped())
            {
                MiscUtils.skipResumeCheck = false;
                AppPreferences.getInstance(this).setResumeCheckSkipped(false);
            } else if(!MiscUtils.permissionRequested && MiscUtils.appInBackground)
            {
                if(pageManager.getPageView() != null && pageManager.getPageView().getConfig() != null)
                {
                    ConfigEntry cf = pageManager
                            .getPageView().getConfig().getEntry("onbackground");
                    if(cf != null && !TextUtils.isEmpty(cf.value) && cf.value
                            .equals("1"))
                    {
                        DownloadQueueManager.getInstance(this).cancelAll();
                        MiscUtils.resetSession();
                        MiscUtils.sessionRestarted = true;
                        startPage("StartAppln_Req");
                        pageManager.showProgress();
                        if(!TextUtils.isEmpty(cf.getAction()))
                        {
                            ShareIntents.openLink(this, cf.getAction(), pageManager.getPageView(),
                                    null);
                        }
                    }
                }

            } else if(!cropPending)

            {
                MiscUtils.permissionRequested = false;
            }
        } else
        {
            MiscUtils.permissionRequested = false;
        }

        // The Navigator is resumed unless a session restart was flagged or an external screen
        // opened by the app is still in front; sessionRestarted is not cleared here.
        if(!MiscUtils.sessionRestarted && !MiscUtils.externalActivityRunning &&
           this.pageManager.getPageView() != null)
        {
            this.pageManager
                    .resume(this.pageManager.getPage(),
                            this.pageManager.getPageView().pageContext, true);
        }
        // Cleared at the very end so the background checks above still see the value set in
        // onPause.
        MiscUtils.appInBackground = false;
    }

    /**
     * Saves the file URI so onRestoreInstanceState can bring it back after the activity is
     * recreated.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("file_uri", fileUri);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

}
