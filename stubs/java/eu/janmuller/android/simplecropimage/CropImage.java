// Stand-in for the simple-crop-image library's CropImage screen: crops the image at IMAGE_PATH to
// ASPECT_X:ASPECT_Y around its centre, saves it beside the app's files and returns RESULT_OK with
// its path under "image-path". No crop frame is shown.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {
	public static final String IMAGE_PATH = "image-path";
	public static final String SCALE = "scale";
	public static final String ASPECT_X = "aspectX";
	public static final String ASPECT_Y = "aspectY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bitmap source = BitmapFactory.decodeFile(getIntent().getStringExtra(IMAGE_PATH));
		if (source == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		int aspectX = getIntent().getIntExtra(ASPECT_X, 1), aspectY = getIntent().getIntExtra(ASPECT_Y, 1);
		int width = source.getWidth(), height = width * aspectY / aspectX;
		if (height > source.getHeight()) {
			height = source.getHeight();
			width = height * aspectX / aspectY;
		}
		Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
		File out = new File(getFilesDir(), "cropped.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			cropped.compress(Bitmap.CompressFormat.PNG, 100, stream);
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, out.getAbsolutePath()));
		finish();
	}
}
