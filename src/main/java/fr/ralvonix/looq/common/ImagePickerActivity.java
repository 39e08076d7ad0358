/*
 * Base activity that obtains an image from the camera or the gallery, normalises it, and hands the
 * file and bitmap to the onImageReady hook. showImageSourceDialog routes the choice to openCamera
 * or openGallery. If storage permission is missing, the chosen action is remembered in
 * pendingRequestCode, permission is requested, and onRequestPermissionsResult retries that action
 * once it is granted. onActivityResult handles request codes 100 and 101. It decodes the image
 * within 1024 by 1024, rotates it by its EXIF data and saves the resized result over the working
 * file. The copied temp file is deleted in onDestroy.
 */
package fr.ralvonix.looq.common;

import kotlin.jvm.internal.Intrinsics;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import fr.ralvonix.looq.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class ImagePickerActivity extends BillingActivity {
	// Action to retry once the storage permission is granted: 10 camera, 11 gallery
	private int pendingRequestCode = -1;
	/**
	 * Copy of a picked image, created in onActivityResult and deleted in onDestroy.
	 */
	private File tempFile;
	private final int maxWidth = 1024;
	private final int maxHeight = 1024;
	private final boolean shouldResize = true;
	private Uri photoUri;
	/**
	 * Path of the camera's output file, kept with a "file:" prefix that onActivityResult strips.
	 */
	private String tempFilePath;
	private HashMap viewCache2;

	/**
	 * Creates the target file first and passes it to the camera through a FileProvider URI whose
	 * authority is the package name plus ".provider". If the provider rejects the file on a Huawei
	 * device, the raw path is sent instead. On other devices that error ends the attempt silently.
	 * If the file cannot be created, no camera is launched.
	 */
	private final void openCamera() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			this.pendingRequestCode = 10;
			this.requestStoragePermission();
		} else {
			Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			if (captureIntent.resolveActivity(this.getPackageManager()) != null) {
				File pictureFile = null;

				try {
					pictureFile = BitmapUtils.INSTANCE.createPictureFile(this);
					this.tempFilePath = "file:" + pictureFile.getAbsolutePath();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (pictureFile != null) {
					this.log(pictureFile.getAbsolutePath());

					try {
						Uri contentUri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", pictureFile);
						captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
						this.startActivityForResult(captureIntent, 100);
					} catch (IllegalArgumentException e) {
						if (kotlin.text.StringsKt.equals(Build.MANUFACTURER, "Huawei", true)) {
							captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureFile.getAbsolutePath());
							this.startActivityForResult(captureIntent, 100);
						}
					}
				}
			}
		}
	}

	private final void openGallery() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			this.pendingRequestCode = 11;
			this.requestStoragePermission();
		} else {
			Intent galleryIntent = new Intent();
			galleryIntent.setType("image/*");
			galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
			this.startActivityForResult(galleryIntent, 101);
		}
	}

	/**
	 * Asks for write-storage permission with request code 201, unless it is already granted.
	 */
	private final void requestStoragePermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
			ActivityCompat.requestPermissions(this, permissions, 201);
		}
	}

	/**
	 * Hook for subclasses, given the processed file and its decoded bitmap.
	 */
	public void onImageReady(File imageFile, Bitmap imageBitmap) {
	}

	/**
	 * Same memoizing lookup as the parent, but kept in a separate map.
	 */
	@Override
	public View findCachedView(int id) {
		if (this.viewCache2 == null) {
			this.viewCache2 = new HashMap();
		}

		View view = (View)this.viewCache2.get(id);
		if (view == null) {
			view = this.findViewById(id);
			this.viewCache2.put(id, view);
		}
		return view;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean fromCamera = false;
		Uri imageUri = null;

		// 100: camera, 101: gallery
		if (resultCode == Activity.RESULT_OK) {
			// An image counts as coming from the camera when there is no result intent, or when
			// the intent's action is the capture action. Otherwise its URI is taken from the
			// intent data.
			if (requestCode == 101 || requestCode == 100) {
				if (data == null) {
					fromCamera = true;
				} else {
					String action = data.getAction();
					if (action != null) {
						fromCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
					}
				}

				if (fromCamera) {
					imageUri = this.photoUri;
				} else {
					imageUri = data != null ? data.getData() : null;
				}

				if (imageUri != null) {
					// Copies the content into a fresh image file, then decodes, rotates and
					// resizes that copy, so the source content is never written. Any failure in
					// these steps shows the error toast instead of calling onImageReady.
					try {
						InputStream stream = this.getContentResolver().openInputStream(imageUri);
						this.tempFile = BitmapUtils.INSTANCE.createImageFile(this);
						if (stream == null) {
							Intrinsics.throwNpe();
						}

						BitmapUtils.INSTANCE.copyStreamToFile(stream, this.tempFile);
						String path = this.tempFile.getPath();
						Bitmap bitmap = BitmapUtils.INSTANCE.decodeSampledBitmap(path, this.maxWidth, this.maxHeight);
						bitmap = BitmapUtils.INSTANCE.rotateBitmapByExif(path, bitmap, true);
						if (this.shouldResize) {
							BitmapUtils.INSTANCE.resizeAndSave(path, bitmap, this.maxWidth, this.maxHeight);
						}

						this.onImageReady(this.tempFile, bitmap);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(this, this.getString(R.string.error), Toast.LENGTH_SHORT).show();
					}
				} else if (this.tempFilePath != null) {
					// The camera wrote the picture to the file created in openCamera
					this.tempFilePath = kotlin.text.StringsKt.replace(this.tempFilePath, "file:", "", false);
					// Works on the camera file in place and then asks the media scanner to index
					// it, so the photo appears in the device gallery.
					String path = this.tempFilePath;
					Bitmap bitmap = BitmapUtils.INSTANCE.decodeSampledBitmap(path, this.maxWidth, this.maxHeight);
					bitmap = BitmapUtils.INSTANCE.rotateBitmapByExif(path, bitmap, true);
					if (this.shouldResize) {
						BitmapUtils.INSTANCE.resizeAndSave(path, bitmap, this.maxWidth, this.maxHeight);
					}

					this.onImageReady(new File(path), bitmap);
					BitmapUtils.INSTANCE.notifyMediaScanner(this, path);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.tempFile != null) {
			this.tempFile.delete();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Intrinsics.checkParameterIsNotNull(permissions, "permissions");
		Intrinsics.checkParameterIsNotNull(grantResults, "grantResults");
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array means the request was interrupted, so nothing is retried. Any
		// single denial shows an error and drops the pending action. The request code is not
		// checked, so every permission result goes through this handling.
		if (grantResults.length != 0) {
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, this.getString(R.string.error), Toast.LENGTH_SHORT).show();
					this.pendingRequestCode = -1;
					return;
				}
			}

			switch (this.pendingRequestCode) {
				case 10:
					this.log("openImageCaptureIntent");
					this.openCamera();
					break;
				case 11:
					this.log("openImageGalleryIntent");
					this.openGallery();
					break;
				default:
					break;
			}
		}

		// Cleared on every path, so each pending action is retried at most once.
		this.pendingRequestCode = -1;
	}

	/**
	 * Shows a two-item chooser. Index 0 opens the camera and index 1 opens the gallery, matching
	 * the order of items.
	 */
	public final void showImageSourceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] items = new CharSequence[] {this.getString(R.string.take_a_photo),
			this.getString(R.string.choose_photo_from_gallery)};
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						openCameraFor(ImagePickerActivity.this);
						break;
					case 1:
						openGalleryFor(ImagePickerActivity.this);
						break;
					default:
						break;
				}
			}
		});
		builder.show();
	}

	public static final Companion Companion = new Companion(null);

	/**
	 * Static bridges that let the dialog listener reach the private openers.
	 */
	public static final void openCameraFor(ImagePickerActivity activity) {
		activity.openCamera();
	}

	public static final void openGalleryFor(ImagePickerActivity activity) {
		activity.openGallery();
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
			this();
		}
	}
}
