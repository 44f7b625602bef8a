/*
 * Prepares photos for storage: it picks paths under external storage, scales image files or
 * bitmaps to fit a box capped at 768 by 1024, and writes the result as PNG or JPEG. The two
 * encodeImage methods are the entry points. Each clamps the requested box to the caps, scales
 * through a private compress overload, and then writes to a file whose format comes from the
 * target extension. File-based decoding first reads only the image bounds, then decodes with a
 * sample size from the integer size ratio. Helpers build timestamped names, read the EXIF rotation
 * and rotate bitmaps, and getInstance lazily hands out one shared instance.
 */
package com.dalnonor.wish.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageFactory {

	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static ImageFactory instance;
	/**
	 * Caps on any target box: larger requests are replaced by these, and the file-based methods
	 * also replace zero or negative requests.
	 */
	private final int toHeight=1024;
	private final int toWidth=768;
	private ImageFactory()
	{}
	public static ImageFactory getInstance(){
		if(instance==null){
			instance=new ImageFactory();
		}
		return instance;
	}  
	/**
	 * Returns the images folder under external storage with a trailing slash, creating the whole
	 * folder tree first so callers can create files in it directly.
	 */
	public String getImagePath(){  
		File sdPath=Environment.getExternalStorageDirectory();     
		String imagePath=sdPath.getAbsolutePath()+"/wishort/images/";            
		File path=new File(imagePath);
		if(!path.exists()){
			path.mkdirs();//创建文件夹
		}
		return imagePath;         
	}  
	/**
	 * The local file path of a picked image, from the MediaStore DATA column of the first row. Null
	 * when there is no cursor, no row, no DATA column or no path. The cursor is closed.
	 */
	public String getPicturePath(Context context, Uri uri){
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
		String picturePath = null;
		if (cursor != null && cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			picturePath = columnIndex < 0 ? null : cursor.getString(columnIndex);// 此为图片在本地文件中的路径
		}
		if (cursor != null) {
			cursor.close();
		}
		return picturePath;
	}
	/*
	 * 相机拍摄的临时图像文件
	 */
	public File getTempPhotoFile(){  
		// The name is fixed, so every call returns the same file in the images folder.
		File tempFile = new File(this.getImagePath(), "temp_photo.jpg");   
		if(!tempFile.exists()){ 
			try {
				tempFile.createNewFile();
			} catch (IOException e) {
				// A failed create is only logged; the File is returned anyway.
				e.printStackTrace();
			} 
		}
		return tempFile;               
	}  
	/**任意格式图像编码
	 * @param fromBitmap
	 * @param toWidth 目标尺寸
	 * @param toHeight 目标尺寸
	 * @param toFileName 目标文件名:",dir,filename,.PNG/JEPG,"
	 * @return 全文件名, or null when the file can't be written
	 */
	public String encodeImage(Bitmap fromBitmap,int toWidth,int toHeight,String toFileName)
	{
		Bitmap scbitmap = null;
		FileOutputStream fos=null;
		String fileFormat;
		File path;
		int idx;
		// Only requests above the cap are reduced here: asking for 1000 by 2000 gives 768 by 1024,
		// while 0 is kept as 0.
		int width = toWidth <= this.toWidth ? toWidth : this.toWidth;
		int height = toHeight <= this.toHeight ? toHeight : this.toHeight;

		try {
			File file = new File(toFileName);
			path=file.getParentFile();
			if(!path.exists()){
				// mkdir creates only the immediate parent folder.
				path.mkdir();
			}
			String fileName =file.getName();

			// With no dot the format defaults to JPG; "photo.PNG" gives format "PNG" and base name
			// "photo".
			idx = fileName.lastIndexOf(".");
			if (idx == -1) 
			{
				fileFormat="JPG";
			}
			else  
			{
				fileFormat=fileName.substring(idx+1);
				fileName=fileName.substring(0,idx);    		
			}
			// Always rescales so the image fits the box; see the private compress overload.
			scbitmap = compress(fromBitmap, width, height);
			if("PNG".equalsIgnoreCase(fileFormat))
			{
				fos=new FileOutputStream(toFileName);
				scbitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}else
			{
				// Any format other than PNG is written as JPEG under a .jpg name, so
				// "dir/shot.jpeg" becomes "dir/shot.jpg", and the returned name reflects this.
				toFileName=path.getAbsolutePath()+"/"+fileName+".jpg";
				fos=new FileOutputStream(toFileName);
				scbitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos); 
			}
		} catch (FileNotFoundException e) {
			// Nothing was written, so there is no file to name.
			toFileName = null;
			e.printStackTrace();
		}finally
		{
			try{
				if(fos!=null){
					fos.flush();
					fos.close();
				}
				// createBitmap can return the source object itself, and this check keeps the
				// caller's bitmap from being recycled.
				if(scbitmap!=null && !scbitmap.equals(fromBitmap))
					scbitmap.recycle();
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		return toFileName;
	}		
	/**任意格式图像编码
	 * @param fromFileName 源文件：",dir,filename,.PNG/JEPG,"
	 * @param toFileName 目标文件：",dir,filename,.PNG/JEPG,"
	 * @param toWidth 目标尺寸
	 * @param toHeight 目标尺寸
	 * @return 全目标文件名
	 * @throws FileNotFoundException
	 */
	public String encodeImage(String fromFileName,int toWidth,int toHeight,String toFileName) throws FileNotFoundException
	{
		int idx;
		Bitmap scbitmap = null;
		FileOutputStream fos=null;
		String fileFormat;
		File path;
		// Unlike the bitmap overload, zero or negative sizes also fall back to the caps here.
		if(toWidth>this.toWidth||toWidth<=0){
			toWidth=this.toWidth;
		}
		if(toHeight>this.toHeight||toHeight<=0){
			toHeight=this.toHeight;
		}

		try {
			scbitmap = compress(fromFileName, toWidth, toHeight);
			// compress returns null when the sampled decode produces no bitmap, and this is
			// reported like a missing file.
			if(scbitmap == null)
				throw new FileNotFoundException();
			File file = new File(toFileName);
			path=file.getParentFile();
			if(!path.exists()){
				path.mkdir();
			}
			String fileName =file.getName();
			idx = fileName.lastIndexOf(".");
			if (idx == -1) 
			{
				fileFormat="JPG";
			}
			else  
			{
				fileFormat=fileName.substring(idx+1);
				fileName=fileName.substring(0,idx);    		
			}
			if("PNG".equalsIgnoreCase(fileFormat))
			{
				fos=new FileOutputStream(toFileName);
				scbitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}else
			{
				toFileName=path.getAbsolutePath()+"/"+fileName+".jpg";
				fos=new FileOutputStream(toFileName);
				scbitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos); 
			}
			// The scaled bitmap belongs to this method alone, so it is freed once written.
			scbitmap.recycle();
		} finally
		{
			// Exceptions from decoding or opening the output propagate to the caller, but the
			// stream is still flushed and closed first.
			try{
				if(fos!=null){
					fos.flush();
					fos.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}	
		return toFileName;
	}		
	/**图像缩放
	 * @param fromFileName 源文件：",dir,filename,.PNG/JEPG,"
	 * @param toWidth 目标尺寸
	 * @param toHeight 目标尺寸
	 * @return 缩放后的Bitmap
	 * @throws FileNotFoundException 
	 */
	private Bitmap compress(String fromFileName, int toWidth, int toHeight) throws FileNotFoundException 
	{      
		File f = new File(fromFileName);

		// A missing source raises the same exception type that callers already handle for
		// unreadable images.
		if(!f.exists()) {
			throw new FileNotFoundException();
		}

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fromFileName, opts);
		int fromWidth = opts.outWidth;
		int fromHeight = opts.outHeight;

		// Only an image that overflows the box on either side is sampled and scaled; a fitting one
		// is read at its own size.
		if(fromWidth > toWidth || fromHeight > toHeight) 
		{         	
			opts.inJustDecodeBounds = false;
			float scaleWidth = (float)fromWidth / toWidth;
			float scaleHeight = (float)fromHeight / toHeight; 
			// 按比例大的缩放 
			int be = scaleWidth >= scaleHeight ? fromWidth / toWidth : fromHeight / toHeight; 

			if(be<=0) 
				be = 1; 
			// For a 3264 by 2448 file into 768 by 1024, the width ratio 4.25 beats 2.39, so the
			// sample size is 3264 / 768 = 4.
			opts.inSampleSize = be;//设置缩放比例， 1/be

			Bitmap fromBitmap = BitmapFactory.decodeFile(fromFileName, opts);
			if(fromBitmap!=null){
				// 重新计算比例
				int fwidth = fromBitmap.getWidth();
				int fheight = fromBitmap.getHeight(); 
				// The ratios are recomputed from the size actually decoded, so the final scale
				// lands the dominant side exactly on the box.
				float sw = (float)fwidth / toWidth; 
				float sh = (float)fheight / toHeight; 

				// Continuing the example, an 816 by 612 decode gets 768 / 816 ≈ 0.94, giving 768
				// by 576.
				float endScale = sw >= sh ? (float)toWidth / fwidth : (float)toHeight /fheight;
				if (endScale <= 0) 
					endScale = 1;

				Matrix matrix = new Matrix(); 
				matrix.postScale(endScale, endScale); //按比例缩放
				Bitmap newbmp = Bitmap.createBitmap(fromBitmap, 0, 0, fwidth, fheight, matrix, true); 
				// The sampled intermediate is freed once a distinct scaled copy exists.
				if(fromBitmap!=null && !fromBitmap.equals(newbmp)) 
					fromBitmap.recycle();
				return newbmp;
			}else
				return null;
		} else
		{
			// Passing the file's own size gives a sample size of 1 whenever those sizes are within
			// the caps.
			return readBitmap(fromFileName, fromWidth, fromHeight);
		}   
	}
	public Bitmap readBitmap(String filename, int toWidth, int toHeight) throws FileNotFoundException
	{      
		// A non-positive size, for example from a failed bounds decode, is also replaced by the
		// cap.
		if(toWidth > this.toWidth || toWidth <=0) 	{
			toWidth = this.toWidth;
		}
		if(toHeight > this.toHeight || toHeight <=0) {
			toHeight = this.toHeight;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(filename, opts);
		int fromWidth = opts.outWidth;
		int fromHeight = opts.outHeight;

		float scaleWidth = (float)fromWidth / toWidth;
		float scaleHeight = (float)fromHeight / toHeight; 
		// 按比例大的缩放 
		int be = scaleWidth >= scaleHeight ? fromWidth / toWidth : fromHeight / toHeight; 

		// Images smaller than the box give an integer ratio of 0, for example 400 by 300 into 768
		// by 1024; that is raised to 1, meaning no subsampling.
		if(be<=0) 
			be = 1; 
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = be;//设置缩放比例， 1/be

		Bitmap bm = BitmapFactory.decodeFile(filename, opts);
		// A null decode result means the file could not be read as an image.
		if(bm == null)
			throw new FileNotFoundException();

		return bm;
	}
	/**图像缩放
	 * @param image 源图像
	 * @param toWidth 目标尺寸
	 * @param toHeight 目标尺寸
	 * @return 缩放后的Bitmap
	 */
	private Bitmap compress(Bitmap image, int toWidth, int toHeight){
		// Scales both ways so the dominant side matches the box: 384 by 256 into 768 by 1024 has
		// ratios 0.5 and 0.25, so the scale is 2 and the result is 768 by 512.
		int  w=image.getWidth();
		int  h=image.getHeight();
		float scaleWidth = (float)w / toWidth;
		float scaleHeight = (float)h / toHeight; 
		// 按比例大的缩放
		float endScale = scaleWidth >= scaleHeight ? (float)toWidth / w: (float)toHeight /h;
		if (endScale <= 0) 
			endScale = 1;

		Matrix matrix = new Matrix(); 
		matrix.postScale(endScale, endScale); //按比例缩放
		// Filtering is on (true) for smoother scaled output.
		return Bitmap.createBitmap(image, 0, 0, w, h, matrix, true);
	}
	/*
	 * 生成文件名
	 */
	public String createFileName(String imageFormat){
		//拍照图像
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSS");
		Date curDate = new Date(); 
		// With format "jpg" the result is "IMG_" plus the timestamp digits and ".jpg", using the
		// default time zone.
		String str = formatter.format(curDate); 
		return "IMG_" + str + "."+imageFormat;  
	}
	public int readPictureDegree(String path) {
		int degree  = 0;
		try {            
			// Reads the EXIF orientation tag and treats a missing tag as normal.
			ExifInterface exifInterface = new ExifInterface(path);            
			int orientationParma = exifInterface.getAttributeInt(                           
					ExifInterface.TAG_ORIENTATION,                           
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three pure rotations map to degrees; every other orientation value, and any
			// read failure, yields 0.
			switch (orientationParma) {                     
			case ExifInterface.ORIENTATION_NORMAL:                             
				//default                             
				break;                     
			case ExifInterface.ORIENTATION_ROTATE_90:                             
				degree = 90;                             
				break;                     
			case ExifInterface.ORIENTATION_ROTATE_180:                             
				degree = 180;                             
				break;                     
			case ExifInterface.ORIENTATION_ROTATE_270:                             
				degree = 270;                             
				break;
			}     
		} catch (IOException e) {            
			e.printStackTrace();
		} 
		return degree;
	}
	public Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		//旋转图片 动作  
		Matrix matrix = new Matrix();;  
		// Returns a new rotated bitmap and leaves the source untouched; at 90 or 270 degrees width
		// and height swap.
		matrix.postRotate(angle);
		// 创建新的图片  
		return Bitmap.createBitmap(bitmap, 0, 0, 
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
