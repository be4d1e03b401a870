/*
 * Loads images from a content Uri into bitmaps, makes grayscale copies of bitmaps, and encodes
 * bitmaps as JPEG bytes. getBitmapFromUri and getByteFromUri use the same two-pass decode. A
 * bounds-only pass reads the width, then the Uri is reopened and decoded for real, downsampled by
 * an integer factor when the image is wider than 640. getByteFromUri passes its decoded bitmap on
 * to getByteFromBitmap. Every failure is swallowed and comes back as a null return.
 */
package com.velvarex.velvarex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class BitmapProcessing {
	
	/**
	 * Draws orig onto a new bitmap of the same size through a color filter with saturation 0, so
	 * the result is a grayscale copy and orig is left unchanged. ARGB_4444 stores each channel in
	 * 4 bits, which gives fewer tones than an 8-bit source.
	 */
	public static Bitmap convertToBW (Bitmap orig){
		        Bitmap bwBitmap = Bitmap.createBitmap(orig.getWidth(), orig.getHeight(), Bitmap.Config.ARGB_4444);
		        Canvas canvas = new Canvas(bwBitmap);
		        Paint paint = new Paint();
		        ColorMatrix colorMatrix = new ColorMatrix();
		        colorMatrix.setSaturation(0);
		        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
		        paint.setColorFilter(filter);
		        canvas.drawBitmap(orig, 0, 0, paint);
		        
		        return bwBitmap;
		}

	public static Bitmap getBitmapFromUri(Context context, Uri selectedImage) {
		InputStream input =null;
		Bitmap bitmap = null;
		try {
			input = context.getContentResolver().openInputStream(selectedImage);
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            
            //decode image size
            bmOptions.inJustDecodeBounds = true;            
            // With inJustDecodeBounds set, decodeStream returns null and only fills outWidth and
            // outHeight. The stream is still consumed, which is why it is closed and the Uri
            // reopened for the real decode.
            bitmap = BitmapFactory.decodeStream(input,null, bmOptions);
            input.close();
            int imageSize=640;
            int rescale =1;
            if (bmOptions.outWidth > imageSize && imageSize != -1) {
				// This is integer division: a 2000-pixel-wide image gives rescale 3, while a
				// 1000-pixel-wide one gives 1, so it is not downsampled.
				rescale = bmOptions.outWidth/imageSize;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = rescale;
                input = context.getContentResolver().openInputStream(selectedImage);
                bitmap = BitmapFactory.decodeStream(input, null, options);
                input.close();
            } else if ((bmOptions.outWidth > 0 && bmOptions.outWidth <= imageSize)|| imageSize==-1) {
                // Widths from 1 to 640 decode at full size. A width of 0 or less means the bounds
                // pass could not read the image, so neither branch runs and the null from that
                // pass is returned.
                input = context.getContentResolver().openInputStream(selectedImage);
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
            }


        } catch (Exception e) {
            // Any exception from opening or decoding ends here with a null result instead of
            // propagating.
            e.printStackTrace();
            bitmap = null;
        } finally {
            try {
              if(input!=null)
               input.close(); input = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		return bitmap;
	}
	
	/**
	 * Uses the same two-pass downsampling decode as getBitmapFromUri, then encodes the result as
	 * JPEG. Returns null if the image cannot be opened or decoded.
	 */
	public static byte[] getByteFromUri(Context context, Uri selectedImage){
		byte[] data=null;
		InputStream input =null;
		Bitmap bitmap = null;
		try{
		input = context.getContentResolver().openInputStream(selectedImage);
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        
        //decode image size
        bmOptions.inJustDecodeBounds = true;            
        bitmap = BitmapFactory.decodeStream(input,null, bmOptions);
        input.close();
        int imageSize=640;
        int rescale =1;
        if (bmOptions.outWidth > imageSize && imageSize != -1) {
			rescale = bmOptions.outWidth/imageSize;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = rescale;
            input = context.getContentResolver().openInputStream(selectedImage);
            bitmap = BitmapFactory.decodeStream(input, null, options);
            input.close();
        } else if ((bmOptions.outWidth > 0 && bmOptions.outWidth <= imageSize)|| imageSize==-1) {
            input = context.getContentResolver().openInputStream(selectedImage);
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
        }
        // A null bitmap, from an unreadable width or a failed decode, leaves data null.
        if(bitmap!=null)
        		data= getByteFromBitmap(bitmap);
		}catch (Exception e){
			try {
	            if(input!=null)
	                 input.close();
	            } catch (Exception e2) {
                  }
		}
		finally {
			try {
			        if(input!=null)
			            input.close();
			        } catch (Exception e) {
			             }
        }
		return data;
		
	}
	/**
	 * Compresses to JPEG at quality 70, so any alpha channel is dropped. Returns null for a null
	 * bitmap.
	 */
	public static byte[] getByteFromBitmap(Bitmap bitmap){
		byte[] data = null;
		if(bitmap!=null){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG,70, bos);
		data=bos.toByteArray();
		try {
			bos.close();
		} catch (Exception e) {
		}
		}
	return data;	
	}
	
	
}
