/*
 * Lets the player take an image from the gallery or the camera, then decodes it, resizes it or
 * crops it square, and compresses it into an in-memory buffer that the game reads back. startPick
 * stores the target size and output format, then either shows a chooser dialog on the UI thread or
 * starts the only available source at once. AppActivity passes the result to onActivityResult,
 * which loads and scales the bitmap, fills the buffer and sends IMAGE_PICKER_DONE, or sends
 * IMAGE_PICKER_CANCELED. targetSize and outputFormat are shared between the two calls, so a new
 * pick overwrites them. getImageData returns a copy of the last compressed bytes.
 */
package com.pelsaro.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.selnevex.macau.sea.R;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.cocos2dx.javascript.AppActivity;

@SuppressLint("FloatMath")
public class ImagePicker implements AppActivity.IntentRequestHandler
{
	/**
	 * Request codes sent with each intent and compared in onActivityResult to tell a gallery
	 * result from a camera result.
	 */
	public static final int IntentRequestPhotoLibrary		= 1;
	public static final int IntentRequestCapureImage 		= 2;
	public static final int IntentRequestChinaTelcomPay	    = 3;
	
	/**
	 * -1 keeps the decoded size. Above 192 the longest side is fitted to this value, keeping the
	 * aspect ratio. From 8 to 192 the image is cropped square and scaled to size by size.
	 */
	private int targetSize;
	/**
	 * Starts at 64 KiB and is doubled whenever compression overflows. The grown value is kept for
	 * later picks.
	 */
	private int curBufferSize = 64 * 1024;
	private Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.PNG;
	private ByteArrayOutputStream outputStream = new ByteArrayOutputStream(curBufferSize);

	/**
	 * Static and set only once, with a timestamp, so the path handed to the camera is the same
	 * path read back when the result arrives.
	 */
	public static String pathtmpPic = null;

	/**
	 * Returns true once a dialog is shown or a request is started. Returns false for a rejected
	 * size or when no source is left, e.g. bCamera true on a device without a camera and bLibrary
	 * false. PNG is used unless bJpg is true, whatever bPng is.
	 */
	public boolean startPick(boolean bLibrary, boolean bCamera, int size, boolean bPng, boolean bJpg)
	{
		boolean bStart = false;
		targetSize = size;
		
		// A size of 4 is logged and refused, while -1 passes as "no resize".
		if(targetSize < 8 && targetSize != -1)
			Log.w("ImagePicker", "Too small image size " + targetSize + ", can't pick!");
		else
		{
			if(bCamera)
			{
				if(!checkCameraHardware(AppActivity.context))
				{
					Log.w("ImagePicker", "No camera in this device!");
					bCamera = false;
				}
			}
			
			if(bJpg)
				outputFormat = Bitmap.CompressFormat.JPEG;
			else
				outputFormat = Bitmap.CompressFormat.PNG;
			
			// The button indexes follow the chooser list order: 0 gallery, 1 camera, 2 cancel. The
			// single-source branch also calls this listener directly, with a null dialog.
			final DialogInterface.OnClickListener onChoose = new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						Intent intent = null;
	
						switch(whichButton)
						{
							case 0:
							{
								intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								if(intent != null)
									AppActivity.activity.requestIntent(intent, IntentRequestPhotoLibrary, ImagePicker.this);
								break;
							}
							case 1:
							{
								intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// Only large targets ask the camera to write a full-size file.
								// Smaller targets end up cropped to at most 192 pixels, so the
								// bitmap returned in the result extras is enough.
								if(targetSize > 192)
								{// 大尺寸时让相机把图片保存到文件
									File imageFile = new File(getCapureImageFilePath());
									Uri imageFileUri = Uri.fromFile(imageFile);// 获取文件的Uri
									intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
								}
								
								if(intent != null)
									AppActivity.activity.requestIntent(intent, IntentRequestCapureImage, ImagePicker.this);
	
								break;
							}
							case 2:
							{
								// The dialog cannot be dismissed with Back, so this item is the
								// only way out, and it still tells the game that the pick ended.
								GameEvent.send(GameEvent.IMAGE_PICKER_CANCELED);
								break;
							}
						}
					}
				};

			if(bLibrary && bCamera)
			{
				String[] chooseList = new String[] 
				{
					AppActivity.context.getResources().getString(R.string.photo),		
					AppActivity.context.getResources().getString(R.string.camera),	
					AppActivity.context.getResources().getString(R.string.cancel)		
				};
	
				final AlertDialog.Builder dlg = new AlertDialog.Builder(AppActivity.activity).setTitle(R.string.choose).setItems(chooseList, onChoose);
	
				dlg.setCancelable(false);
				// Dialogs must be shown on the UI thread, so showing the dialog is posted there
				// instead of being called directly.
				AppActivity.activity.runOnUiThread(new Runnable() 
				{
					public void run()
					{
						dlg.show();
					}
				});
	
				bStart = true;
			}
			else if(bLibrary || bCamera)
			{
				// A single source starts its request at once, as its chooser item would.
				onChoose.onClick(null, bLibrary ? 0 : 1);
				bStart = true;
			}
		}
		
		return bStart;
	}
	
	public byte[] getImageData()
	{
		return outputStream.toByteArray();
	}


	private boolean checkCameraHardware(Context context) 
	{
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	/**
	 * On external storage this creates the Images folder if needed and reuses the cached
	 * pathtmpPic. Otherwise it returns a fixed temp.jpg in the app cache.
	 */
	private String getCapureImageFilePath()
	{
		// 若SD卡已挂载，则保存在手机SDcard目录；否则保存到系统的缓存目录。
		String pathtmp = null;
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
		{
            // 在sdcard中创建文件夹
            File dir = new File(Environment.getExternalStorageDirectory() + "/Images");
            if (!dir.exists()) 
            {
                dir.mkdir();
            }
            
            if(pathtmpPic == null)
            	pathtmpPic = Environment.getExternalStorageDirectory() + "/Images/cameraImg" + String.valueOf(System.currentTimeMillis()) + ".jpg";	           
            Log.w("getCapureImageFilePath", pathtmpPic);
    		pathtmp = pathtmpPic;
        } 
        else 
        {
        	pathtmp = AppActivity.context.getCacheDir().getAbsolutePath() + "/temp.jpg";
        }

		return pathtmp;
	}
	
	/**
	 * Decodes in two passes: a bounds-only pass reads the dimensions, then a real decode with
	 * inSampleSize. For 3000x2000 and target 500 the factors are 4 and 6, so inSampleSize is 6.
	 * For 1000x400 the factors are 2 and 1, so there is no subsampling, because both factors must
	 * exceed 1.
	 */
	private Bitmap loadFromFile(String filePath)
	{
		Bitmap bmp = null;
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options(); 
		
		if(targetSize != -1)
		{
			bmpFactoryOptions.inJustDecodeBounds = true;
			bmp = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);

			int subSampleHeight = (int)Math.ceil((float)bmpFactoryOptions.outHeight / targetSize);
			int subSampleWidth = (int)Math.ceil((float)bmpFactoryOptions.outWidth / targetSize);
			if(subSampleHeight > 1 && subSampleWidth > 1)
			{
				if(subSampleHeight > subSampleWidth)
					bmpFactoryOptions.inSampleSize = subSampleHeight;
				else
					bmpFactoryOptions.inSampleSize = subSampleWidth;
			}
		}
		
		// Must be cleared before the real decode, because a bounds-only decode returns no bitmap.
		// With targetSize -1 this is the only pass, and it runs at full size.
		bmpFactoryOptions.inJustDecodeBounds = false;  
		bmp = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);  
	
		return bmp;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			Bitmap headImg = null;
			
			// 如果是直接从相册获取
			if(requestCode == IntentRequestPhotoLibrary)
			{
				if (data != null && data.getData() != null) 
				{
					Cursor cursor = null;
					try
					{
						Uri uri = data.getData();
						// Resolves the picked content URI to a file path through the MediaStore
						// DATA column. Any exception, such as a missing column, leaves headImg
						// null, which ends as a cancel event.
						cursor = AppActivity.activity.getContentResolver().query(uri, null, null, null, null);
						if(cursor != null)
						{
							cursor.moveToFirst();
							String imgPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
							
							headImg = loadFromFile(imgPath);
						}
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					finally
					{
						if(cursor != null)
							cursor.close();
					}
				}
			}
			else if(requestCode == IntentRequestCapureImage)
			{
				// 相机拍摄：优先取返回的缩略图，否则从保存的文件加载
				if(data != null && data.getExtras() != null) 
				{
					headImg = (Bitmap)data.getExtras().get("data");
				}

				if(headImg == null)
				{
					// Reached when no thumbnail came back, e.g. when the camera wrote to the
					// EXTRA_OUTPUT file instead. It reads the same cached path passed at launch.
					headImg = loadFromFile(getCapureImageFilePath());
				}
			}
				
			if (headImg != null) 
			{
				if(targetSize != -1)
				{
					// Example: 1200x800 with target 600 gives width 600 and height 800*600/1200 =
					// 400. An image already within the target keeps its size, but it is still
					// passed through createScaledBitmap.
					if(targetSize > 192)
					{// 缩放成大图，保持图片的比例处理
						int width;
						int height;

						if (headImg.getWidth() > headImg.getHeight()) 
						{
							if (headImg.getWidth() > targetSize) 
							{
								width = targetSize;
								height = (headImg.getHeight() * width) / headImg.getWidth();
							}
							else 
							{
								width = headImg.getWidth();
								height = headImg.getHeight();
							}
						} 
						else 
						{
							if (headImg.getHeight() > targetSize) 
							{
								height = targetSize;
								width = (headImg.getWidth() * height) / headImg.getHeight();
							}
							else 
							{
								width = headImg.getWidth();
								height = headImg.getHeight();
							}
						}
						headImg = Bitmap.createScaledBitmap(headImg, width, height, true);
					}
					else
					{// 剪裁成正方形
						// Example: 800x600 gives x = 100, y = 0 and rect = 600, a centred 600x600
						// crop, which is then scaled to target by target.
						if (headImg.getWidth() != headImg.getHeight()) 
						{
							int x, y, rect;
							if (headImg.getWidth() > headImg.getHeight()) 
							{
								x = (headImg.getWidth() - headImg.getHeight()) / 2;
								y = 0;
								rect = headImg.getHeight();
							} 
							else 
							{
								x = 0;
								y = (headImg.getHeight() - headImg.getWidth()) / 2;
								rect = headImg.getWidth();
							}
							headImg = Bitmap.createBitmap(headImg, x, y, rect, rect);
						}
						headImg = Bitmap.createScaledBitmap(headImg, targetSize, targetSize, true);
					}	
				}

				// reset drops any partial output from a failed attempt. On
				// IndexOutOfBoundsException the capacity doubles (64 KiB to 128 KiB and so on), a
				// fresh stream replaces the old one, and compression retries until it completes.
				do
				{
					try
					{
						outputStream.reset();
						headImg.compress(outputFormat, 100, outputStream);
					}
					catch(IndexOutOfBoundsException e)
					{
						curBufferSize *= 2;
						Log.w("ImagePicker", "Buffer is not enough, resize to " + curBufferSize);
						
						outputStream = new ByteArrayOutputStream(curBufferSize);
						continue;
					}
					break;
				}while(true);
				
				// Sent only after the buffer is filled, so getImageData reads complete data once
				// this event arrives.
				GameEvent.send(GameEvent.IMAGE_PICKER_DONE);
			}
			else
			{
				GameEvent.send(GameEvent.IMAGE_PICKER_CANCELED);
			}
		}
		else if(resultCode != Activity.RESULT_OK)
		{
			// Any non-OK result, such as the user backing out of the gallery or camera, reports a
			// cancel.
			GameEvent.send(GameEvent.IMAGE_PICKER_CANCELED);
		}
	} 
}
