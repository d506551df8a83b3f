/*
 * Shows the images in the device's external MediaStore as a grid of square thumbnails, newest
 * first, and turns the tapped one into a new JPEG file for editing. ImageAdapter loads the image
 * rows once, when it is built, and serves them to the GridView. GalleryGridListener reads the
 * tapped row back through that same adapter, then copies or converts the file. It passes the new
 * path to ImageEditingActivity through a static field and starts that screen.
 */
package com.vallenor.infoactivatemobile;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.vallenor.documentimaging.sdk;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class GalleryActivity extends KIAMActivity
{
	private static final String TAG = "GalleryActivity";
	/**
	 * Side in pixels of each grid cell, and also the bound for the halving loop in onCreate.
	 */
	protected static final int squareSide = 400;
	protected int scale = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_gallery);

		// Put this page on the Back navigation stack.
		KIAMApplication.backButtonStack.push(GalleryActivity.class);

		GridView gridview;
        gridview = (GridView) findViewById(R.id.galleryGridview);
        ImageAdapter imageAdapter = new ImageAdapter(this);
        gridview.setAdapter(imageAdapter);
        // The listener holds the same adapter, so a tapped position maps to the same row list the
        // grid shows.
        GalleryGridListener gridListener = new GalleryGridListener(imageAdapter);
        gridview.setOnItemClickListener(gridListener);
        int width = gridview.getWidth();
        int height = gridview.getHeight();
        // Halves both dimensions and doubles scale while each half is still above squareSide. A
        // 1800 by 1700 grid goes to 900 by 850, then to 450 by 425, and stops with scale at 4,
        // because 225 is not above 400.
        while (((width/2) > squareSide) && ((height/2) > squareSide))
        {
            width >>= 1;
            height >>= 1;
            scale <<= 1;
        }
		
	}
	
	public class GalleryGridListener implements AdapterView.OnItemClickListener
	{
		private ImageAdapter imageAdapter;
		
		//Custom Grid listner for the gallery
		public GalleryGridListener(ImageAdapter ia)
		{
			imageAdapter = ia;
		}
		
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
        	try
        	{
        		ImageAdapter.ImageInfo imageInfo = (ImageAdapter.ImageInfo)imageAdapter.getItem(position);
        		String filename = imageInfo.Path;
        		
        		//Get the new filename with jpg extension
        		String ext = filename.substring(filename.lastIndexOf('.'));
            	// The target name always ends in .jpg, because the other branch converts the
            	// source to JPEG.
            	String newFilename = Util.getNewFileName(".jpg",GalleryActivity.this);
            	
            	//Copy file if the image selected is of jpg type
            	if(ext.equalsIgnoreCase(".jpg"))
            	{
        		InputStream in = new FileInputStream(filename);
                OutputStream out = new FileOutputStream(newFilename);
                byte[] buf = new byte[4096];
                int len;
                // Copies up to 4096 bytes per pass; read returns -1 at end of file, which ends the
                // loop.
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            	}
            	else //Convert to Jpeg using sdk provided component
            	{
    	          	sdk documentSdk = new sdk();
                	documentSdk.ConvertToJpg(filename, newFilename);
            	}
                
                // automatically start the next screen.
                ImageEditingActivity.theFileName = newFilename;
                Intent i = new Intent(GalleryActivity.this, ImageEditingActivity.class);
                startActivity(i);
                finish();
			}
			catch (Throwable e)
			{
				Log.e(TAG, "MoveFile Error:" + e.getMessage());
			}
        }
		
	}

	public class ImageAdapter extends BaseAdapter
    {
        //Custom image adapter for gallery grid view
		private final ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
        private Context mContext;

    	
        /**
         * The MediaStore is queried only here, so the grid shows the images that existed when the
         * adapter was built.
         */
        public ImageAdapter(Context c)
        {
        	mContext = c;
           
            String[] projection = new String[] 
                    {
                        MediaStore.Images.Media._ID,
                         MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media.DATE_TAKEN,
                        MediaStore.Images.Media.MIME_TYPE
                    };
            
            // Rows are sorted by DATE_TAKEN descending, so position 0 is the newest photo. A null
            // cursor leaves the list empty and the grid blank.
            final Cursor cursor = GalleryActivity.this.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,  MediaStore.Images.Media.DATE_TAKEN + " DESC");
            if (cursor != null)
            {
            	cursor.moveToFirst();
            	for (int i = 0; i < cursor.getCount(); i++)
            	{
            		// Column indexes 0 to 4 follow the projection order, so ID, path, bucket name,
            		// date taken and MIME type land in the matching ImageInfo fields.
            		cursor.moveToPosition(i);
            		images.add
            		(
            			new ImageInfo
            				(
            					cursor.getString(0),
            					cursor.getString(1),
            					cursor.getString(2),
            					cursor.getString(3),
            					cursor.getString(4)
            				)
            		);
            	}
            }
        }
        public int getCount()
        {
            return images.size();
        }

        public Object getItem(int position)
        {
            return images.get(position);
        }

        public long getItemId(int position)
        {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
        	ImageView imageView = null;
        	try
        	{
        		// A recycled view is reused as it is; only a new view gets the square size, center
        		// crop and padding.
        		if (convertView == null)
        		{
        			imageView = new ImageView(mContext);
        			imageView.setLayoutParams(new AbsListView.LayoutParams(squareSide, squareSide));
        			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setPadding(8, 8, 8, 8);
        		} 
        		else
        			imageView = (ImageView) convertView;
          	
        		// Each call decodes the file again from its path with a fixed scale of 8, and
        		// nothing is cached between calls.
        		final Util.LoadBitmapParams params = new Util.LoadBitmapParams(images.get(position).Path);
        		
        		params.scale = 8;
        		
                final Bitmap bm = Util.loadBitmapFromFile(params); 
                
                imageView.setImageBitmap(bm);
            
        	}
        	catch (Throwable e)
        	{
        		// A failed decode is only logged and the view is still returned, so a recycled
        		// cell keeps its previous bitmap.
        		String message = "Error: " + e.getMessage() + " : " + e.getClass().getCanonicalName();
        		Log.e(TAG, message);
        	}
	        return imageView;
        }

        //Custom class to store image details to be used in grid view
        public class ImageInfo
        {
            public String ID;
            public String Path;
            public String Name;
            public String Date;
            public String MimeType;
            
            public ImageInfo(String id, String path, String name, String date, String mime)
            {
            	ID = id;
            	Path = path;
            	Name = name;
            	Date = date;
            	MimeType = mime;
            }
        }
    }
	
}
