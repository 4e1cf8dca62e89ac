/*
 * Runs a camera barcode scan and hands the first decoded result back to the calling activity. On
 * creation it checks the camera permission: when granted, initCamera builds the camera manager,
 * capture handler and beep player and registers the activity as surface callback; otherwise it
 * asks for the permission or shows a disabled message. The preview only starts from
 * surfaceCreated, and onResult beeps, tears scanning down and finishes with RESULT_OK and the
 * result intent. onPause releases everything through stopScanning, and onResume rebuilds it when
 * captureHandler is null.
 */
package com.welviro.oetouch.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.welviro.oetouch.IdRegistry;
import com.welviro.oetouch.R;
import com.welviro.oetouch.barcode.BarcodeResult;
import com.welviro.oetouch.barcode.BeepPlayer;
import com.welviro.oetouch.barcode.CameraManager;
import com.welviro.oetouch.barcode.CaptureHandler;
import com.welviro.oetouch.barcode.ViewfinderView;
import com.welviro.oetouch.managers.SessionTimeout;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

public class BarcodeCaptureActivity extends AppCompatActivity
implements SurfaceHolder.Callback, CaptureHandler.ResultCallback
{
	/**
	 * Request code for the camera permission request; onRequestPermissionsResult ignores results
	 * carrying any other code.
	 */
	private static final int PREVIEW_REQ = 0x02;

	@UIOutlet(R.id.previewView)
	private SurfaceView previewSurface;
	@UIOutlet(R.id.viewfinderView)
	private ViewfinderView viewfinder;
	@UIOutlet(R.id.topMessage)
	private TextView topMessage;
	@UIOutlet(R.id.bottomMessage)
	private TextView bottomMessage;

	private CameraManager cameraManager;
	private CaptureHandler captureHandler;
	private BeepPlayer scanFeedback;


	private void configureSurface()
	{
		SurfaceHolder surfaceHolder = this.previewSurface.getHolder();

		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Builds a fresh camera manager, capture handler and beep player on each call; it runs from
	 * onCreate, a granted permission or onResume, and a non-null captureHandler afterwards marks
	 * scanning as set up.
	 */
	private void initCamera()
	{
		this.configureSurface();
		this.cameraManager = new CameraManager(this);
		this.viewfinder.setCameraManager(this.cameraManager);
		this.captureHandler = new CaptureHandler(this);
		this.scanFeedback = new BeepPlayer(this);
	}

	private void showCameraDisabled()
	{
		this.topMessage.setText(R.string.barcode_camera_disabled);
		this.bottomMessage.setText("");
	}

	private void showNoCamera()
	{
		Resources res = this.getResources();

		this.topMessage.setText(res.getString(R.string.barcode_no_camera));
		this.bottomMessage.setText("");
	}

	private void stopScanning()
	{
		// captureHandler is null when initCamera never ran or scanning was already stopped, so there
		// is no camera or callback to release.
		if(this.captureHandler!=null)
		{
			this.captureHandler.stop();
			this.cameraManager.release();
			this.previewSurface.getHolder().removeCallback(this);
			// Clearing the handler makes a repeated call do nothing and lets onResume rebuild the
			// camera objects.
			this.captureHandler = null;
		}
	}

	@Override
	public void onResult(BarcodeResult result)
	{
		this.scanFeedback.play();

		// Camera and surface callback are released before the activity finishes, so no further
		// results arrive after the first.
		this.stopScanning();

		this.setResult(RESULT_OK, result.toIntent());
		this.finish();
	}

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		this.setContentView(R.layout.activity_barcode_capture);

		UIUtils.connectUIOutlets(this);

		// Granted permission starts the camera at once; otherwise the request is only made when
		// IdRegistry.registerId(PREVIEW_REQ) returns true, and the disabled message is shown when
		// it returns false.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED)
			this.initCamera();
		else if(IdRegistry.registerId(PREVIEW_REQ))
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PREVIEW_REQ);
		else
			this.showCameraDisabled();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	protected void onPause()
	{
		this.stopScanning();
		super.onPause();
		SessionTimeout.onUserAction(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		if(requestCode==PREVIEW_REQ)
		{
			// An empty grantResults array is handled as a denial.
			if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
				this.initCamera();
			else
				this.showCameraDisabled();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		SessionTimeout.onActivityResumed(this);
		// captureHandler is null here after onPause stopped scanning, or when permission was
		// granted in settings after a denial, so the camera objects are rebuilt.
		if(this.captureHandler==null && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED)
		{
			this.initCamera();
			SurfaceHolder holder = this.previewSurface.getHolder();
			// Adding a callback to a surface that already exists does not trigger surfaceCreated,
			// so the preview is started by calling it directly.
			if(holder.getSurface()!=null && holder.getSurface().isValid())
				this.surfaceCreated(holder);
		}
	}

	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		SessionTimeout.refreshSession(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// The preview only starts in landscape; in other orientations the surface exists but the
		// camera stays closed.
		if(UIUtils.isLandscape(this))
			this.startPreview(holder);
	}

	private void startPreview(SurfaceHolder holder)
	{
		// A false return from open(0) shows the no-camera message and leaves the capture handler
		// idle.
		if(this.cameraManager.open(0))
			this.captureHandler.start(this.cameraManager, holder);
		else
			this.showNoCamera();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}
}
