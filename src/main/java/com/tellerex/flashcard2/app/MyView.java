/*
 * Full-screen touch check that tracks each finger by pointer ID, draws a red dot and a larger ring
 * under each one, and outlines two target circles near the top corners. onTouchEvent keeps
 * eventDataMap current and invalidates, and each onDraw recomputes which targets the fingers
 * cover. When every target is covered in the same frame, a faint proof image is drawn, needTest is
 * cleared and okFlag is set. The following draw then calls doRunMain on the hosting wusjpmain
 * context. The attribute constructor casts the context to wusjpmain, so the view must be inflated
 * inside that activity.
 */
package com.tellerex.flashcard2.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MyView extends View {

    /**
     * Finger positions keyed by pointer ID, written by onTouchEvent and read by onDraw.
     */
    private Map<Integer, EventData> eventDataMap;
    /**
     * The two target centers, set only by the attribute constructor; the one-argument constructor
     * leaves them and appState unset.
     */
    private Point[] targets = new Point[2];
	private int screenWidth;
	private int screenHeight;
    private Paint paint = new Paint();
    /**
     * okFlag and needTest form a two-step state: while needTest is true, touches are tested, and
     * once it is false with okFlag true, the next draw launches and resets both.
     */
    private boolean okFlag = false;
    private boolean needTest = true;
	/**
	 * Target radius in dp, converted to pixels in the attribute constructor; Radius2 becomes twice
	 * the converted value.
	 */
	private int Radius = 27 ;
    private int Radius2 = 80;
    /**
     * Set to 1 for a target covered in the current frame, with index matching targets.
     */
    private int[] hitFlags = new int [2];
    private wusjpmain appState;
	float fontScale ;


	public MyView(Context context) {
		super(context);
		eventDataMap = new HashMap<Integer, EventData>();
		okFlag = false;
		needTest = true;
	}

	public MyView(Context context, AttributeSet attrs) {
		super(context, attrs);

		appState = (wusjpmain)context;
		eventDataMap = new HashMap<Integer, EventData>();

		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		fontScale = getResources().getDisplayMetrics().density;

		// At density 2.0, Radius becomes 54 and Radius2 becomes 108.
		Radius = (int)(Radius * fontScale);
		Radius2 = Radius * 2;

		// On a 1080-pixel-wide screen with Radius 54, the targets sit at (1024, 57) and (56, 57).
		targets[0] = new Point (screenWidth - Radius -2, Radius+3);
		targets[1] = new Point (Radius+2, Radius+3);

		okFlag = false;
		needTest = true;
	}
    
  private class EventData {
    public float x;
    public float y;
    public float pressure;
	}
  
  //------------------------------------------------------
	public float getScreenSize(float val) {
		// Treats val as millimetres: 160 dp per inch divided by 25.4 mm per inch, so 10 gives
		// about 63 dp, which is then converted to pixels.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) (val * 160.0F /25.4), getResources().getDisplayMetrics());
	}


  //------------------------------------------------------
  private void drawTarget(Canvas canvas) {
	  int i=0;
	  
	    paint.setColor(Color.RED);
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setAntiAlias(true);
	    paint.setStrokeWidth(3);
	    
	    //-----------------
	    for (i = 0; i < hitFlags.length; i++)
	    	if (hitFlags[i] == 0)
	    		canvas.drawCircle(targets[i].x, targets[i].y, Radius, paint);
	    
	    //-----------------
	    paint.setColor(Color.RED);
	    paint.setStyle(Paint.Style.FILL);
	    paint.setStrokeWidth(2);
	    paint.setTextSize(fontScale * 22.0F + 0.5F);
	    int count = 0;
	    for (i = 0; i < hitFlags.length; i++)
	    	if (hitFlags[i] == 1)
	    		count++;
	    // all targets hit: show the proof image and run the main activity on the next draw
	    if (count == hitFlags.length) {
	    	okFlag = true;
	    	eventDataMap.clear();
	    	drawProof(canvas);
	    	needTest = false;
	    }
	   
  }
  
  
  private void drawProof(Canvas canvas) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.proof);  
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();  
        float scaleWidth = ((float) screenWidth) / width;
        float scaleHeight = ((float) screenHeight) / height; 
        Matrix matrix = new Matrix(); 
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap bm = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false); 
        Paint bmpaint = new Paint();
        bmpaint.setAlpha(50);   // 0 ~255
        canvas.drawBitmap(bm, 0, 0, bmpaint);
  }
  
  private int hit(float x, float y) {
	  for (int i = 0; i <  hitFlags.length; i++) {
		  if (hitFlags[i] != 1) {
			  // The distance is truncated to an int and counts as a hit below Radius + Radius2;
			  // with Radius 54 that is up to 161 pixels. Each touch marks at most the first unhit
			  // target in index order.
			  int hitR = (int) Math.sqrt(((x - targets[i].x) * (x - targets[i].x) + (y - targets[i].y) * (y  - targets[i].y)));
			  if (hitR < Radius + Radius2) {
				  hitFlags[i] = 1;
				  return i;
			  }
		  }
	  }

	  return -1;
  }
 
  //------------------------------------------------------
  @Override
  public void onDraw(Canvas canvas) {

	if (needTest) {
		// Flags are cleared every frame, so both targets count only while fingers cover them at
		// the same time.
		hitFlags[0] = hitFlags[1] = 0;
	    Collection<EventData> eventValues = eventDataMap.values();
	    Iterator<EventData> events = eventValues.iterator();
	    
		while (events.hasNext()) {
			EventData eventData = events.next();

			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(eventData.x, eventData.y, Radius, paint);

			paint.setStyle(Paint.Style.STROKE);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(2);
			canvas.drawCircle(eventData.x, eventData.y, Radius2, paint);

			hit(eventData.x, eventData.y);
		}

		drawTarget(canvas);
	}
	else if (okFlag) {
		// okFlag is cleared before doRunMain so one success launches only once, and needTest
		// restarts testing.
		okFlag = false;
		appState.doRunMain();
		needTest = true;
	}

  }
  
  // **************************************** 
  
@Override
public boolean onTouchEvent(MotionEvent event) {
	int action = event.getActionMasked();
	  int actionIndex = event.getActionIndex();
	  int pointerId = event.getPointerId(actionIndex);

	  switch (action) {
	    case MotionEvent.ACTION_DOWN:
	    case MotionEvent.ACTION_POINTER_DOWN: {

			EventData eventData = new EventData();
			eventData.x = event.getX(actionIndex);
			eventData.y = event.getY(actionIndex);
			eventData.pressure = 5 * event.getPressure(actionIndex);
			// A new finger is stored under its pointer ID; down events reach the invalidate at the
			// end of the method.
			eventDataMap.put(pointerId, eventData);
			
	    	break;
	    }

	    case MotionEvent.ACTION_MOVE: {
			// Updates every tracked pointer's position, ignoring pointer IDs that have no entry.
			for (int size = event.getPointerCount(), i = 0; i < size; i++) {
				// Get the pointer's current position.
				int pointerId2 = event.getPointerId(i);
				if (eventDataMap.containsKey(pointerId2)) {
					EventData eventData = eventDataMap.get(pointerId2);

					eventData.x = event.getX(i);
					eventData.y = event.getY(i);
					eventData.pressure = 5 * event.getPressure(i);
				}
			}
			this.invalidate();
			return true;
	    }
	    
	    case MotionEvent.ACTION_UP:
	    case MotionEvent.ACTION_POINTER_UP: {

			// The pointer ID taken from the action index identifies the lifted finger.
			eventDataMap.remove(pointerId);
			this.invalidate();
			return true;
		}

	    case MotionEvent.ACTION_CANCEL: {
			// The gesture was taken away, so none of its fingers stays tracked.
			eventDataMap.clear();
			this.invalidate();
			return true;
		}
	  }
	  
	  invalidate();
	  return true;
}
}
