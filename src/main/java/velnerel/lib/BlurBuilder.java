/*
 * Makes a blurred, downscaled copy of a bitmap with RenderScript's intrinsic blur. It returns null
 * instead of throwing. Any failure clears the static bBlurEnabled flag, so every later call
 * returns null for the rest of the process, and an out-of-memory failure also records LowMemory
 * through ArmActivity.
 */
package velnerel.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurBuilder
{
	public static boolean bBlurEnabled = true;
	/**
	 * For example, a 1080x1920 image is blurred at 270x480 and is returned at that size.
	 */
	private static final float BITMAP_SCALE = 0.25f;
	private static final float BLUR_RADIUS = 16f;

	public static Bitmap blur(Context context, Bitmap image)
	{
		// A radius of 16 lies within the intrinsic's allowed range of up to 25.
		return blur(context, image, BITMAP_SCALE, BLUR_RADIUS);
	}

	public static Bitmap blur(Context context, Bitmap image, float fScale, float fRadius)
	{
		if (!bBlurEnabled)return null;
		int width = Math.round(image.getWidth() * fScale);
		int height = Math.round(image.getHeight() * fScale);

		Bitmap inputBitmap = null, outputBitmap = null;
		try
		{
			inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
			// A same-size copy serves as the output target.
			outputBitmap = Bitmap.createBitmap(inputBitmap);
			
			RenderScript rs = RenderScript.create(context);

			ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
			Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
			Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
			theIntrinsic.setRadius(fRadius);
			theIntrinsic.setInput(tmpIn);
			theIntrinsic.forEach(tmpOut);
			// The result is copied from the output allocation back into outputBitmap before the
			// allocations are destroyed.
			tmpOut.copyTo(outputBitmap);
			tmpIn.destroy();
			tmpOut.destroy();
			theIntrinsic.destroy();
			rs.destroy();
		}
		catch(OutOfMemoryError e)
		{
			ArmActivity.setLocalParam("LowMemory", 1);
			bBlurEnabled = false;
			return null;
		}
		catch(Exception e)
		{
			bBlurEnabled = false;
			return null;
		}
		
		return outputBitmap;
	}
}
