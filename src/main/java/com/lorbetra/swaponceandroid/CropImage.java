/*
 * Decodes a picture file at a reduced size, shows it, and on Crop leaves the largest centred
 * square in the static CommonUtilities.transferDat. The caller reads that bitmap after RESULT_OK.
 * A file that cannot be decoded goes through the same cancel path as the Cancel button and Back:
 * the shared field is cleared and RESULT_CANCELED is returned.
 */
package com.lorbetra.swaponceandroid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorbetra.swaponceandroid.utils.CommonUtilities;

/**
 * Shows the picture at the "imageUri" file path; Crop hands its centred square back through
 * CommonUtilities.transferDat, Cancel (or Back) hands back nothing.
 */
public class CropImage extends Activity {
	Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);
		String path = getIntent().getStringExtra("imageUri");
		// Decode the bounds first, then halve the size until the longer side is at most 1024.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		// The sample size doubles until the longer side fits. Example: a 4000×3000 photo gives
		// 4000, then 2000, then 1000, so inSampleSize ends at 4 and the decode comes out near
		// 1000×750.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1024)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		bitmap = path == null ? null : BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_genric), Toast.LENGTH_LONG).show();
			cancel();
			return;
		}
		((ImageView) findViewById(R.id.imgCrop)).setImageBitmap(bitmap);
		findViewById(R.id.btnCrop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: a 1000×600 bitmap gives a side of 600, cut at x 200 and y 0.
				int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
				CommonUtilities.transferDat = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
						(bitmap.getHeight() - side) / 2, side, side);
				setResult(RESULT_OK);
				finish();
			}
		});
		findViewById(R.id.btnCropCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	private void cancel() {
		// Cleared so the caller cannot pick up a bitmap left over from an earlier crop.
		CommonUtilities.transferDat = null;
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		cancel();
	}
}
