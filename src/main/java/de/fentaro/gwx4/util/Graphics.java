package de.fentaro.gwx4.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.XRMApplication;

public class Graphics
{
    /**
     * Create a round-cropped thumbnail with border of the given image
     *
     */
    public static Bitmap createThumbnail(Bitmap bitmap)
    {
        Resources resources = XRMApplication.getAppContext().getResources();
        int borderColor = resources.getColor(R.color.thumbnail_border);
        int thumbnail_size =Math.round(resources.getDimension(R.dimen.thumbnail_size));
        int roundRadius = Math.round(resources.getDimension(R.dimen.thumbnail_rounding));
        int border = Math.round(resources.getDimension(R.dimen.thumbnail_border));

        //scale
        Bitmap scaled = resize(bitmap, thumbnail_size - border * 2, thumbnail_size - border * 2);
        //round
        Bitmap decorated = getRoundedCornerBitmapWithBorder(scaled, roundRadius, border, borderColor);

        if (scaled != bitmap) {
            scaled.recycle();
        }

        //crop
        Bitmap cropped = crop(decorated, thumbnail_size, thumbnail_size);

        decorated.recycle();

        return cropped;
    }

    public static Bitmap loadBitmapFromView(View v, int width, int height) {
        // RGB_565 has no alpha channel, so transparent parts of the view come out opaque.
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        // The view must be laid out before draw, or it has no size to render.
        v.layout(0, 0, width, height);
        v.draw(c);
        return b;
    }

    public static Bitmap createThumbnailForUpload(Bitmap bitmap){
        int thumbnail_size = XRMApplication.getAppContext().getResources().getInteger(R.integer.image_thumbnail_size_for_upload_in_px);
        return resize(bitmap, thumbnail_size, thumbnail_size);
    }

    /**
     * resize an image
     *
     * @param bitmap original image
     * @param maxWidth final maximum width
     * @param maxHeight final maximum height
     * @return
     */
    public static Bitmap resize(Bitmap bitmap, int maxWidth, int maxHeight)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        //compute actual scaling
        float scale = calculateScale(width, height, maxWidth, maxHeight);

        // Keeps the aspect ratio and truncates to whole pixels. For example, 400 x 200 into 92 x
        // 92 gives scale 0.23 and a size of 92 x 46. A scale above 1 enlarges the image.
        return Bitmap.createScaledBitmap(bitmap, (int)(width*scale), (int)(height*scale), true);
    }

    /**
     * 'kind' of ... cropping - it's rather some translation
     *
     * @param bitmap
     * @param width
     * @param height
     * @return
     */
    private static Bitmap crop(Bitmap bitmap, int width, int height){
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        // A positive offset centres a smaller image with transparent margins; a negative one cuts
        // equal amounts from both edges.
        float dx = (width - originalWidth) / 2f;
        float dy = (height - originalHeight) /2f;

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        canvas.drawBitmap(bitmap, dx, dy, paint);

        return output;

    }


    /**
     * Converting from density-independent pixels(Dp) to pixels (px)
     * and vice versa for fonts, reserved-padding-margin - everything that is defined in dp!
     *
     * @param dp
     * @return
     */
    public static float convertDpToPixel(float dp)
    {
        Resources resources = XRMApplication.getAppContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline density. For example, 10 dp at 320 dpi gives 20 px. The float
        // divisor avoids integer division.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Converting from pixels (px) to density-independent pixels(Dp)
     *
     * @param px
     * @return
     */
    public static float convertPixelsToDp(float px)
    {
        Resources resources = XRMApplication.getAppContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Round the corners of a bitmap
     *
     * @param bitmap
     * @param pixelRadius
     * @param pixelBorder
     * @param borderColor
     * @return image with rounded corners
     */
    private static Bitmap getRoundedCornerBitmapWithBorder(Bitmap bitmap, int pixelRadius, int pixelBorder, int borderColor)
    {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap roundedImage = Bitmap.createBitmap(pixelBorder* 2 + width, pixelBorder * 2 + height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(roundedImage);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The rounded rectangle acts only as an alpha mask, so its colour is irrelevant. SRC_IN
        // then keeps the bitmap only inside it. With a radius of 0, the bitmap is drawn unmasked.
        if(pixelRadius>0) {
            paint.setColor(Color.RED);
            RectF rect = new RectF(pixelBorder, pixelBorder, width + pixelBorder, height + pixelBorder);
            canvas.drawRoundRect(rect, pixelRadius, pixelRadius, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }
        canvas.drawBitmap(bitmap, pixelBorder, pixelBorder, paint);
        if(pixelBorder>0) {
            // DST_ATOP keeps the image on top and shows the border colour only where the image is
            // transparent, cutting everything outside the outer rounded rectangle. The outer
            // radius adds the border width so the corners stay concentric.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
            paint.setColor(borderColor);
            RectF rect2 = new RectF(0, 0, pixelBorder * 2 + width, pixelBorder * 2 + height);
            canvas.drawRoundRect(rect2, pixelRadius + pixelBorder, pixelRadius + pixelBorder, paint);
        }

        return roundedImage;
    }

    private static float calculateScale( int width, int height, int reqMaxWidth, int reqMaxHeight) {
        float horizontalScale = ((float) reqMaxWidth) / width; // scale Factor for horizontal direction
        float verticalScale = ((float) reqMaxHeight) / height; // scale Factor for vertical direction
        return Math.min(horizontalScale, verticalScale);
    }


    private static int calculateNearestIntDownScale(int width, int height, int reqMaxWidth, int reqMaxHeight)
    {
        float horizontalScaleDown = ((float) width) / reqMaxWidth; // scale down Factor for horizontal direction
        float verticalScaleDown = ((float) height) / reqMaxHeight; // scale down Factor for vertical direction
        // The ratio is rounded to the nearest integer, so the result can fall short of the limits.
        // For example, 3000 x 2000 into 800 x 800 gives ratios 3.75 and 2.5, and 3.75 rounds to 4.
        // A ratio of 1.4 rounds to 1, and the image is decoded at full size.
        return Math.round(Math.max(horizontalScaleDown, verticalScaleDown));
    }

    /**
     * Load and scale a image from the SD to the required maximum width and height
     *
     * @param imagePath
     * @param reqMaxWidth
     * @param reqMaxHeight
     * @return
     */
    public static Bitmap decodeSampledBitmapFromFile(String imagePath, int reqMaxWidth, int reqMaxHeight)
    {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no pixels are decoded; only outWidth and outHeight are
        // filled.
        BitmapFactory.decodeFile(imagePath, options);

        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        options.inJustDecodeBounds = false;
        // BitmapFactory treats values below 1 as 1 and may round the sample size down to a power
        // of 2.
        options.inSampleSize = calculateNearestIntDownScale(imageWidth, imageHeight, reqMaxWidth, reqMaxHeight);
        return BitmapFactory.decodeFile(imagePath, options);
    }



}
