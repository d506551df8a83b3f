package com.vallenor.infoactivatemobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageDrawView extends ImageView
{
	protected enum DragModes
	{
		NONE,
		DRAG,
		ZOOM,
		POINTDRAG
	}
	
	public boolean AllowZoom = true;
	
	private Paint linePaint       = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint pointPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint blackPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint whitePaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mPaint;
	
	private boolean doDrawCorners = true;
	private static final float magGlassScale = 1.0f;
	
	private int cornerScale = 1; // If corner points are not full size (they are larger than the image size) then this is the ratio

	private Canvas currentCanvas;
	
	
	protected Bitmap theDoc = null;
	protected Matrix magGlassViewMatrix = null;
	
	private boolean onDrawCalled = false;
	
	private int _rotate = 0;
	public EditingOnTouchListener editingOnTouchListener = null; 

	public PointF[] corners = null;
	
	private String theFileName = null;
	private Point screensize = new Point(0,0);	// 0 indicates not run yet
	private PointF touchPos = new PointF();
	
	private boolean mShowMagGlass = false;
	
	/**
	 * Fit scale from bitmap pixels to view pixels, set by setMatrix; onDraw reads it for the
	 * centering offset.
	 */
	private float scaler  = 0;
	private float imageOffsetX = 0;
	private float imageOffsetY = 0;

	private float[] convertedCornerPoints = null;

	public ImageDrawView(Context context, AttributeSet attributeSet) 
	{
		super(context,attributeSet);
		
		linePaint.setColor(0xFF28F228);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(3);

		pointPaint.setColor(0xFF28F228);
		pointPaint.setStyle(Paint.Style.STROKE);
		pointPaint.setStrokeWidth(8);
		
		blackPaint.setColor(0x00000000);
		blackPaint.setStyle(Paint.Style.STROKE);
		blackPaint.setStrokeWidth(8);
		
		whitePaint.setColor(0xFFF3F3F3);
		whitePaint.setStyle(Paint.Style.STROKE);
		whitePaint.setStrokeWidth(8);
		
		if(editingOnTouchListener == null)
			editingOnTouchListener  = new EditingOnTouchListener();
		
		editingOnTouchListener.matrix = new Matrix();
		// true makes onDraw recompute the fit once the view has a size.
		editingOnTouchListener.newMatrix = true;
		this.setOnTouchListener(editingOnTouchListener);

		this.setScaleType(ScaleType.MATRIX);
		
		// Calls the ImageView setter directly so the override, which builds a shader from the
		// bitmap, doesn't run.
		super.setImageBitmap(null);
	}

	@Override
	public void setImageBitmap (Bitmap bm)
	{
		theDoc = bm;
		// This shader over the whole bitmap paints the magnifier circle; there is none without a
		// bitmap.
		if (theDoc != null)
		{
			BitmapShader shader = new BitmapShader(theDoc, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		    mPaint = new Paint();
		    mPaint.setShader(shader);
		}
		super.setImageBitmap(bm);
		setMatrix();
	}
	
	public void setFileName(String filename)
	{
		theFileName = filename;
	}
	
	public void rotate(int rotation)
	{
		_rotate = rotation;
		setMatrix();
	}
	
	public void setCornerPoints(PointF[] pts)
	{
		// Reordered so that drawing and the previous/next lookup follow the outline.
		corners = pts;	
		
		if(corners != null)
			corners = sortedCornerPoints();
	}
	
	public void setCornerScale(int scale)
	{
		cornerScale = scale;
	}
	
	public void setMatrix()
	{
		editingOnTouchListener.matrix = new Matrix();
		if (theDoc != null)
		{
			int shiftX = 0;
			int shiftY = 0;
			// Fits to view width, then falls back to height if the result is too tall; 90 and 270
			// swap the bitmap sides. A 1080x1920 view with a 3000x4000 bitmap gives 0.36 at 0
			// degrees and 0.27 at 90.
			scaler = screensize.x / (1.0f * theDoc.getWidth());
			if (_rotate == 90)
			{
				scaler = screensize.x / (1.0f * theDoc.getHeight());
				shiftY = -theDoc.getHeight();
				if (scaler*theDoc.getWidth() > screensize.y)
					scaler = screensize.y/(1.0f * theDoc.getWidth());
				
			}
			else if (_rotate == 180)
			{
				shiftX = -theDoc.getWidth();
				shiftY = -theDoc.getHeight();
				if (scaler*theDoc.getHeight() > screensize.y)
					scaler = screensize.y/(1.0f * theDoc.getHeight());
			}

			else if (_rotate == 270)
			{
				scaler = screensize.x / (1.0f * theDoc.getHeight());
				shiftX = -theDoc.getWidth();
				if (scaler*theDoc.getWidth() > screensize.y)
					scaler = screensize.y/(1.0f * theDoc.getWidth());
			}
			else
			{
				if (scaler*theDoc.getHeight() > screensize.y)
				{
					scaler = screensize.y/(1.0f * theDoc.getHeight());
					// Centers horizontally when height limits the fit. A 1080x1200 view with a
					// 1000x2000 bitmap gives scaler 0.6 and shiftX (1800-1000)/2 = 400 bitmap
					// pixels, which is 240 on screen.
					shiftX = (int) (( screensize.x / scaler - theDoc.getWidth()) / 2);
				}
			}
			
			// Translate runs before scale and rotate, so shifts are in bitmap pixels. At 90
			// degrees, shiftY of -height makes the rotation land the bitmap at x 0 to
			// scaler*height and y 0 to scaler*width rather than off screen.
			if (shiftX != 0 || shiftY!=0)
				editingOnTouchListener.matrix.postTranslate(shiftX, shiftY);
			// Before onDraw has read the canvas size, scaler is 0 and no scale is applied.
			if (scaler != 1.0 && scaler > 0)
				editingOnTouchListener.matrix.postScale(scaler, scaler, 0,0);
			if (_rotate != 0)
				editingOnTouchListener.matrix.postRotate(_rotate);
			editingOnTouchListener.newMatrix = false;
			this.setImageMatrix(editingOnTouchListener.matrix);
		}
		else
		{
			editingOnTouchListener.newMatrix = true;
		}
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		{
			// The canvas size is read on the first draw, and again while the height is under 5,
			// since the view may not be laid out yet.
			if (screensize.x == 0 || screensize.y < 5)
			{
				screensize.x = canvas.getWidth();
				screensize.y = canvas.getHeight();
				setMatrix();
			}
			
			boolean hadToLoadImage = false;
			if (theDoc == null && theFileName != null)
			{
				// Nothing is drawn on the frame that loads the bitmap; the ImageView setter
				// schedules another draw.
				hadToLoadImage = true;
				Util.LoadBitmapParams params = new Util.LoadBitmapParams(theFileName,2);
				theDoc = Util.loadBitmapFromFile(params);
				setImageBitmap(theDoc);
			}
			
			
			if (theDoc != null)
			{
				// newMatrix is set when setMatrix ran with no bitmap, so the fit is redone once
				// one is present.
				if (!onDrawCalled || editingOnTouchListener.newMatrix)
				{
					screensize.x = canvas.getWidth();
					screensize.y = canvas.getHeight();
					setMatrix();
					this.setScaleType(ScaleType.MATRIX);
					onDrawCalled = true;
				}
			if (!hadToLoadImage)
			{ 
				// The bitmap is centered horizontally: view width 1080 and bitmap width 1000 at
				// scaler 0.6 give 240.
				imageOffsetX = (this.getWidth() - this.scaler * theDoc.getWidth())/2.f;
				imageOffsetY = 0.f;
				
				super.onDraw(canvas);
				
				currentCanvas = canvas;
				drawCorners();
			
				if (mShowMagGlass)
				{
					drawMagGlass(canvas);
				}
				// The canvas is only valid during this draw.
				currentCanvas = null;
			}
			}
			}
	}
	
	private void drawMagGlass(Canvas canvas)
 	{
		int radius = screensize.x / 4;
		int Y_size = screensize.y/8;
		if (radius > Y_size)
			radius = Y_size;
		
		// when y could be above top of screen have to add in image Y offset
		// Then adjust center pos to leave enough room for mag glass
		
		float adjusted_centerX = touchPos.x;
		// The circle is raised by its radius plus a tenth of the view height so the finger doesn't
		// cover it. Radius is min(width/4, height/8); 1080x1920 gives 240 and a center 432 above
		// the touch.
		float adjusted_centerY = touchPos.y - radius - screensize.y/10;
		
		// imageOffsetX always half of left over
		
		// if (touchPos.x - radius/2) < (spaceLeftOver - offsetX)
		// magglass would be off image .. covers whitespace and tries to go beyond edge of image.
		
		float adjusted_offsetX =  imageOffsetX;
		// The shader shift matches how far the circle is raised, so the circle shows the pixels
		// under the finger at display scale.
		float adjusted_offsetY =  imageOffsetY - (screensize.y/10 + radius);
		// Near the left or top edge the circle is clamped on screen and the shader offset is
		// changed by the same shift.
		if (adjusted_centerX < (radius/2))
		{
			adjusted_centerX = radius/2;
			adjusted_offsetX = imageOffsetX + adjusted_centerX - touchPos.x;
		}
		
		if(adjusted_centerY < (radius/2))
		{
			adjusted_offsetY = -(1.0f*imageOffsetY + touchPos.y - radius/2);
			adjusted_centerY = radius/2;
		}

	
		// touch position offset from image corner
		// then scale to get pixel in bitmap
		// Then offset to compensate for center of view
		// then shift back and radius center pixels
		float localMatrixScale = magGlassScale * (touchPos.x - 2* imageOffsetX) * scaler;
		float localMatrixOffsetX = localMatrixScale;
		float localMatrixOffsetY = magGlassScale *(touchPos.y + imageOffsetY) * scaler 
									- radius/2 
									- (touchPos.y - adjusted_centerY);
		
		// The view matrix, which holds the fit, pans, zooms and rotation, shifted from the finger to
		// the circle.
		magGlassViewMatrix.set(editingOnTouchListener.getMatrix());
		magGlassViewMatrix.postTranslate(adjusted_offsetX - imageOffsetX, adjusted_offsetY - imageOffsetY);
		mPaint.getShader().setLocalMatrix(magGlassViewMatrix);
		
		canvas.drawCircle(adjusted_centerX,adjusted_centerY,radius,mPaint);
		
		drawMagGlassCorners(canvas, radius, adjusted_centerX, adjusted_centerY, localMatrixOffsetX,localMatrixOffsetY);
		
		// The white ring is drawn last so it sits over the image and the corner lines.
		canvas.drawCircle(adjusted_centerX,adjusted_centerY,radius,whitePaint);
	}
	
	
	public void drawMagGlassCorners(Canvas c, int radius, float adjustedX, float adjustedY, float centerX, float centerY) 
	{
		// Runs only while a corner is being dragged, since cornerIndex is -1 otherwise.
		if (c != null && doDrawCorners && corners != null && corners.length > 0 && convertedCornerPoints != null && editingOnTouchListener.cornerIndex >= 0)
		{
			PointF offset; 
			int prevCorner;
			int nextCorner;
			
			c.drawCircle(adjustedX,adjustedY, 20, pointPaint);
			
			// Corners wrap round: 0's previous is 3 and 3's next is 0, so exactly four corners are
			// assumed.
			if(editingOnTouchListener.cornerIndex > 0)
				prevCorner = editingOnTouchListener.cornerIndex-1;
			else
				prevCorner = 3;
			
			if(editingOnTouchListener.cornerIndex < 3)
				nextCorner = editingOnTouchListener.cornerIndex+1;
			else
				nextCorner = 0;

			//Line towards the previous corner
			offset = getCornerLinePointOnCircle(convertedCornerPoints[editingOnTouchListener.cornerIndex*2], convertedCornerPoints[editingOnTouchListener.cornerIndex*2+1], radius, convertedCornerPoints[prevCorner*2], convertedCornerPoints[prevCorner*2+1]);
			c.drawLine(adjustedX,adjustedY, adjustedX+offset.x,adjustedY+offset.y, linePaint);
			
			//Line towards the next corner
			offset = getCornerLinePointOnCircle(convertedCornerPoints[editingOnTouchListener.cornerIndex*2], convertedCornerPoints[editingOnTouchListener.cornerIndex*2+1], radius, convertedCornerPoints[nextCorner*2], convertedCornerPoints[nextCorner*2+1]);
			c.drawLine(adjustedX,adjustedY, adjustedX+offset.x,adjustedY+offset.y, linePaint);
		}
	}
	   
	private static PointF getCornerLinePointOnCircle(float centerX, float centerY, float radius, float cornerX, float cornerY)
	{
		// The angle is taken in the first quadrant and the signs are restored from the side the
		// corner lies on. Center (0,0), corner (3,-4) and radius 100 give (60,-80). Equal x gives
		// an infinite slope and a vertical line.
		double theta = Math.abs(Math.atan((centerY-(cornerY))/(centerX-cornerX)));
		double px = radius*Math.cos(theta);
		double py = radius*Math.sin(theta);
		
		if(cornerX < centerX) px *= -1;
		if(cornerY < centerY) py *= -1;
		
		return new PointF((float)px,(float)py);
	}

	public void setDoDrawCorners(boolean b)
	{
		doDrawCorners = b;
	}
	
	public void drawCorners()
	{
		if(doDrawCorners && corners != null && corners.length > 0 && currentCanvas != null)
		{

			convertedCornerPoints = getConvertedCornerPoints(editingOnTouchListener.getMatrix());
			
			int len = convertedCornerPoints.length;
			
			
			int i;
			
			if(cornerScale == 1)
			{
				for(i = 0; i < len; i+=2)
				{
					if(i > 0)
					{
						currentCanvas.drawLine(convertedCornerPoints[i-2],convertedCornerPoints[i-1],convertedCornerPoints[i],convertedCornerPoints[i+1],linePaint);
					}

					currentCanvas.drawCircle(convertedCornerPoints[i],convertedCornerPoints[i+1], 20, pointPaint);
				}
				// Closes the outline from the last point back to the first.
				currentCanvas.drawLine(convertedCornerPoints[0],convertedCornerPoints[1],convertedCornerPoints[len-2],convertedCornerPoints[len-1],linePaint);
			}
			else
			{
				for(i = 0; i < len; i+=2)
				{
					if(i > 0)
					{
						// Stored corners are cornerScale times display size, so they are divided
						// back before drawing.
						currentCanvas.drawLine(convertedCornerPoints[i-2]/cornerScale,convertedCornerPoints[i-1]/cornerScale,convertedCornerPoints[i]/cornerScale,convertedCornerPoints[i+1]/cornerScale,linePaint);
					}

					currentCanvas.drawCircle(convertedCornerPoints[i]/cornerScale,convertedCornerPoints[i+1]/cornerScale, 20, pointPaint);
				}
				currentCanvas.drawLine(convertedCornerPoints[0]/cornerScale,convertedCornerPoints[1]/cornerScale,convertedCornerPoints[len-2]/cornerScale,convertedCornerPoints[len-1]/cornerScale,linePaint);
			}
		}
		else if(currentCanvas != null)
			currentCanvas.drawCircle(0, 0, 1, blackPaint);
	}
	
	public float[] getConvertedCornerPoints(Matrix m)
	{
		PointF[] sortedCorners = corners;
		int len = sortedCorners.length*2;
		float[] convertedCornerPoints = new float[len];
		
		int i;
		for(i = 0; i < sortedCorners.length; i++)
		{
			convertedCornerPoints[i*2] = sortedCorners[i].x / cornerScale;
			convertedCornerPoints[i*2+1] = sortedCorners[i].y / cornerScale;
		}
		
		// Maps through the touch matrix, which already holds the centering shift, so pans and
		// zooms move the corners with the image; then scaled up as drawCorners divides by cornerScale.
		m.mapPoints(convertedCornerPoints);

		for(i = 0; i < sortedCorners.length; i++)
		{
			convertedCornerPoints[i*2] *= cornerScale;
			convertedCornerPoints[i*2+1] *= cornerScale;
		}				
		
		return convertedCornerPoints;
	}

	public class EditingOnTouchListener implements View.OnTouchListener 
	{	
		private final String TAG = "EditingOnTouchListener";

		private Matrix matrix = new Matrix();
		private Matrix savedMatrix = new Matrix();
		public boolean newMatrix = true;   // first time in set true to indicate to get new defaults
		
		public float scale = 1f;

		private DragModes mode = DragModes.NONE;

		private PointF start = new PointF();
		private PointF mid = new PointF();
		
		private float oldDist = 1f;

		/**
		 * -1 means no corner is being dragged.
		 */
		private int cornerIndex = -1;

		private long startTime = 0;
		private long stopTime = -1;
		public Matrix getMatrix(){
			return matrix;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			ImageView view = (ImageView) v;
			view.setScaleType(ScaleType.MATRIX);
			float x = event.getX();
			float y = event.getY();	

			boolean doSetImage = false;
			
			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{
				case MotionEvent.ACTION_DOWN:
		            savedMatrix.set(matrix);
		            start.set(x, y);
		            startTime = System.nanoTime();
		            
		            if(doDrawCorners && theDoc != null)
		            {
		            	PointF touch = toCornerSpace(x, y);
		            	// The touch is first brought into the corners' coordinate space, as on a
		            	// move. A corner is picked only when its distance is above 0 and under a
		            	// quarter of the bitmap width, e.g. under 1000 for a 4000-wide bitmap.
		            	Pair<Float, Integer> closestPoint = getClosestPoint(touch.x, touch.y, corners);
		            	if(closestPoint.first > 0 && closestPoint.first < theDoc.getWidth()/4)
		            	{
		            		mode = DragModes.POINTDRAG;
		            		cornerIndex = closestPoint.second;
		            	}
		            }
		            
		            break;
		        case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					savedMatrix.set(matrix);
					midPoint(mid, event);
					startTime = System.nanoTime();
					mode = DragModes.ZOOM;
					break;
		        case MotionEvent.ACTION_UP:
    		    case MotionEvent.ACTION_POINTER_UP:
    		    case MotionEvent.ACTION_CANCEL:
    		    	savedMatrix.set(matrix);
		            
    		    	mShowMagGlass = false;
    		    	cornerIndex = -1;
    		    	
					stopTime = System.nanoTime();
					
					mode = DragModes.NONE;
					break;


				case MotionEvent.ACTION_MOVE:
					switch (mode)
					{
					case POINTDRAG:
						//update position of corner corresponding to cornerIndex using x,y
						if(cornerIndex >= 0)
						{
							corners[cornerIndex].set(toCornerSpace(x, y));
							start.x = x;
							start.y = y;
						}
						// fall through to the magnifier check

					case NONE:
						long p = System.nanoTime();
						// show the magnifier while dragging a corner or when the finger has been held down for over half a second
			            boolean draggingCorner = mode == DragModes.POINTDRAG;
			            // stopTime < startTime means the finger has stayed down since the last
			            // ACTION_DOWN; 500000000 ns is half a second.
			            if(draggingCorner || (stopTime < startTime && p-startTime > 500000000))
			            {
		            		mShowMagGlass = true;
		            		touchPos.x = x;
		            		touchPos.y = y;
		            		// Created here before mShowMagGlass turns on, so drawMagGlass can rely
		            		// on it being non-null.
		            		magGlassViewMatrix = new Matrix(editingOnTouchListener.getMatrix());
		            	}
						break;

					case DRAG:
						// Each move restarts from the matrix saved at gesture start, so x -
						// start.x is the total offset, not the step since the last event.
						matrix.set(savedMatrix);
						if (oneEdgeOnEdge(( ImageDrawView)v,(x-start.x), (y-start.y)))
							matrix.postTranslate(x - start.x, y - start.y);
						doSetImage = true;
						
						break;
						
					case ZOOM:
						if (AllowZoom)
						{
							float newDist = spacing(event);
							matrix.set(savedMatrix);
							// spacing returns -1 when a second pointer can't be read, and newDist
							// > 5 rejects that. Changes of 10 px or less count as panning; past 13
							// px from the start point the gesture becomes a plain drag.
							if (Math.abs(newDist - oldDist) > 10f && newDist > 5f)
							{
								float zoom = newDist / oldDist;
								// Don't shrink it any further if it is already on the screen
								if (!(zoom < 1 && allBitmapCornersIn((ImageDrawView) v)))
								{
									matrix.postScale(zoom, zoom, mid.x, mid.y);
									scale *= zoom;
								}
							} 
							else
							{
								if ((Math.abs(x - start.x) > 3) || (Math.abs(y - start.y) > 3))
								{
									if (oneEdgeOnEdge((ImageDrawView) v,(x - start.x), (y - start.y)))
										matrix.postTranslate(x - start.x, y - start.y);

									if ((Math.abs(x - start.x) > 13) || (Math.abs(y - start.y) > 13))
										mode = DragModes.DRAG;
								}
							}
							doSetImage = true;
						}
						break;
				}
					break;
		    }

			if (doSetImage)
				view.setImageMatrix(matrix);
			view.invalidate();
			
			drawCorners();
			// Returning true consumes ACTION_DOWN, so the later MOVE and UP events reach this
			// listener.
			return true;	
		}
		
		/**
		 * Inverse of the display mapping: the view point through the inverted matrix gives bitmap
		 * pixels, which cornerScale turns into stored corner coordinates.
		 */
		private PointF toCornerSpace(float x, float y)
		{
			float[] point = { x, y };
			Matrix inverse = new Matrix();
			matrix.invert(inverse);
			inverse.mapPoints(point);
			return new PointF(cornerScale*point[0], cornerScale*point[1]);
		}

		//Check if all corners of the bitmap are inside the view
		private boolean allBitmapCornersIn(ImageDrawView v)
		{
			// With no bitmap this counts as fully inside, so shrinking is refused.
			boolean in = true;
			if(theDoc != null)
			{
				float[] corners = { 
						0,0,
						0,theDoc.getHeight(),
						theDoc.getWidth(),0,
						theDoc.getWidth(),theDoc.getHeight()};
				matrix.mapPoints(corners);
				//check if corners are in bounds of view
		        for(int i = 0; in && i < corners.length; i+=2)
		            if(corners[i] < 0 || corners[i+1] < 0 || corners[i] > v.getWidth() || corners[i+1] > v.getHeight())
		            	in = false;
			}
	        return in;
		}

		private boolean oneEdgeOnEdge(ImageDrawView v, float xshift, float yshift)
		{
			// With no bitmap every shift is permitted.
			boolean onEdge = true;
			if(theDoc != null)
			{
				int[] cornerCount = new int[8]; //4 edges with each extra pair for second comparison
				float[] corners = { 0,0,0,theDoc.getHeight(),theDoc.getWidth(),0,theDoc.getWidth(),theDoc.getHeight()};
				matrix.mapPoints(corners);
				
		        for(int i = 0; i < corners.length; i+=2)
		        {
		            // Each counter sums +1 or -1 over the four mapped corners, so it ranges from
		            // -4 to 4 and is 0 when two corners lie on each side of the tested line.
		            if(corners[i] < 0) cornerCount[0]--;
		            else cornerCount[0]++;
		            
		            if(corners[i+1] < 0) cornerCount[1]--;
		            else cornerCount[1]++;
		            
		            if(corners[i] < v.getWidth()) cornerCount[2]--;
		            else cornerCount[2]++;
		            
		            if(corners[i+1] < 0) cornerCount[3]--;
		            else cornerCount[3]++;
		            
		            
		            if(corners[i] < 0) cornerCount[4]--;
		            else cornerCount[4]++;
		            
		            if(corners[i+1] < v.getHeight()) cornerCount[5]--;
		            else cornerCount[5]++;
		            
		            
		            if(corners[i] < v.getWidth()) cornerCount[6]--;
		            else cornerCount[6]++;
		            
		            if(corners[i+1] < v.getHeight()) cornerCount[7]--;
		            else cornerCount[7]++;
		        }
		        
		                
		        // if any of the sums are all equal that means one edge of the rect is entirely on the side of the screen tested
		        for(int i = 0; onEdge && i < cornerCount.length; i++)
	        	{
	        		// Each counter pair is x then y, and the empty statement is the accepting
	        		// branch. A count of 0 (corners on both sides) permits any shift, a negative
	        		// count only a positive shift and a positive count only a negative one. One
	        		// refusing counter refuses the whole move.
	        		if(cornerCount[i] == 0 || (cornerCount[i] < 0 && xshift > 0) || (cornerCount[i] > 0 && xshift < 0));
	    	        else
	    	        	onEdge = false;
	        		// Moves to the y counter of the pair; the loop header's i++ then moves on to
	        		// the next pair.
	        		i++;
	    	        if(onEdge && (cornerCount[i] == 0 || (cornerCount[i] < 0 && yshift > 0) || (cornerCount[i] > 0 && yshift < 0)));
	    	        else
	    	        	onEdge = false;
	        	}
		        
			}
    		return onEdge;

		}

		private float spacing(MotionEvent event)
		{
			float dist = -1;

			try {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				dist = (float)Math.sqrt(x * x + y * y);
			} catch (Throwable e)
			{
				String message = "Error in spacing: " + e.getMessage();
                Log.e(TAG, message);
			}

			return dist;
		}

		private void midPoint(PointF point, MotionEvent event)
		{
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		}
		
		protected Pair<Float, Integer> getClosestPoint(float x, float y, PointF[] points)
		{
			int closestPointIndex = 0;
			float currentDistance = 1000000;
			if(points != null)
				for(int i = 0; i < points.length; i++)
				{
					float distance = computeDistance(x, y, points[i].x, points[i].y);
					if(distance < currentDistance)
					{
						currentDistance = distance;
						closestPointIndex = i;
					}
				}
			// -1 marks that there were no corners; the index then stays 0.
			if(!(currentDistance < 100000)) currentDistance = -1; 
			return new Pair<Float, Integer>(currentDistance, closestPointIndex);
		}
		
		protected float computeDistance(float x1, float y1, float x2, float y2)
		{
			return (float) Math.sqrt(((x1 - x2)*(x1 - x2)) + ((y1 - y2)*(y1 - y2)));
		}
	}
	

	/*
	 * Orders the corners: first the one nearest 0,0, then each next one
	 * is the nearest remaining corner to the previous one
	 * returns array of 4 points
	 * */
	public PointF[] sortedCornerPoints()
	{
		// Needs at least four corners and ignores any past index 3. It starts at the corner
		// nearest the origin and chains nearest neighbours so edges join adjacent corners; ties
		// keep the lower index.
		PointF[] sorted = new PointF[4];
		
		
		int[] shortest = new int[4];
	
		shortest[0] = 0;
		sorted[0] = corners[0];
		
		double l = Math.sqrt(corners[0].x*corners[0].x + corners[0].y*corners[0].y);
		for(int i = 1; i < 4; i++)
		{
			double ll = Math.sqrt(corners[i].x*corners[i].x + corners[i].y*corners[i].y);
			if(ll < l)
			{
				l = ll;
				shortest[0] = i;
				sorted[0] = corners[i];
			}
		}
	
		l = Double.MAX_VALUE;
		for(int i = 0; i < 4; i++)
		{
			if(i != shortest[0])
			{
				float xdiff = corners[i].x-corners[shortest[0]].x;
				float ydiff = corners[i].y-corners[shortest[0]].y;
				double ll = Math.sqrt(xdiff*xdiff + ydiff*ydiff);
				
				if(ll < l)
				{
					l = ll;
					shortest[1] = i;
					sorted[1] = corners[i];
				}
			}
		}
	
		l = Double.MAX_VALUE;
		for(int i = 0; i < 4; i++)
		{
			if(i != shortest[0] && i != shortest[1])
			{
				float xdiff = corners[i].x-corners[shortest[1]].x;
				float ydiff = corners[i].y-corners[shortest[1]].y;
				double ll = Math.sqrt(xdiff*xdiff + ydiff*ydiff);
				
				if(ll < l)
				{
					l = ll;
					shortest[2] = i;
					sorted[2] = corners[i];
				}
			}
		}
	
		for(int i = 0; i < 4; i++)
		{
			if(i != shortest[0] && i != shortest[1] && i != shortest[2])
			{
				sorted[3] = corners[i];
			}
		}

		// Holds the same PointF objects as the input, so dragging edits the caller's points.
		return sorted;
	}
}
