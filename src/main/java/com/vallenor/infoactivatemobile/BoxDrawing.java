/*
 * Custom view that draws four L-shaped corner marks on a frame inset by a tenth of the canvas
 * width and height, each arm a tenth long.
 */
package com.vallenor.infoactivatemobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BoxDrawing extends View { 

  private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
  /**
   * The paint is set up once here and reused by every onDraw call: anti-aliased, 3-pixel outline
   * stroke.
   */
  public BoxDrawing(Context context, AttributeSet attrs) {  
    super(context, attrs);
    linePaint.setColor(0xff28f228);
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setStrokeWidth(3f);
  } 

  @Override 
  public void onDraw(Canvas canvas) { 
    
    final int width = canvas.getWidth();
    final int height = canvas.getHeight();
    // Integer division: a 1000x800 canvas gives deltaX 100 and deltaY 80, so the top-left mark
    // runs from (100,80) to (200,80) and down to (100,160).
    final int deltaX =  width / 10;
    final int deltaY =  height / 10;
    
    //Draw top two lines
    canvas.drawLine( deltaX, deltaY, deltaX*2, deltaY, linePaint );
    // Right-side marks mirror the left ones: x runs from width-deltaX inward to width-2*deltaX.
    canvas.drawLine( width - deltaX, deltaY, width - deltaX*2, deltaY, linePaint );
    //Draw bottom two lines
    canvas.drawLine( deltaX, height - deltaY, deltaX*2, height - deltaY, linePaint );
    canvas.drawLine( width - deltaX, height - deltaY, width - deltaX*2, height - deltaY, linePaint );
    //Draw bottom two vertical lines
    canvas.drawLine( deltaX, height - deltaY*2, deltaX, height - deltaY, linePaint );
    canvas.drawLine( width - deltaX, height - deltaY*2, width - deltaX, height - deltaY, linePaint );
    //Draw top two vertical lines
    canvas.drawLine( deltaX, deltaY*2, deltaX, deltaY, linePaint );
    canvas.drawLine( width - deltaX, deltaY*2, width - deltaX, deltaY, linePaint );
   
  }
}
