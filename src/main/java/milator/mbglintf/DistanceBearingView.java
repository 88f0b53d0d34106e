/*
 * Draws a measuring line between two draggable handles over a map and shows the distance and
 * bearing between them in a bubble. Each handle lives in three parallel arrays laid out as [x1,
 * y1, x2, y2]: screen pixels, longitude/latitude, and Mercator pixels at a fixed zoom of 21.
 * Dragging a handle moves its screen point. That point is then converted to longitude/latitude and
 * Mercator, and the distance and both courses are recomputed. When the map changes, the stored
 * Mercator points are projected back to screen pixels, so the handles stay on the same ground
 * positions.
 */
package milator.mbglintf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.mapbox.mapboxsdk.maps.MapView;

import milator.grid.GridPosition;
import milator.grid.WGS84Position;
import milator.map.AbstractMapProvider;
import milator.map.CanvasPoint;
import milator.storage.DeviceContext;
import milator.storage.TrackStorePreferences;
import milator.util.BearingUtil;
import milator.util.MathUtil;
import milator.util.ProjectionUtil;

public class DistanceBearingView extends View implements OverlayViewController {

	private static final int INSET_PADDING = 10;
	private static final int WIDTH_BORDER_LINE = 3;
	private static final int BORDER_LINE_COLOR = Color.BLACK;
	private static final int COLOR_ANGLE_FROM = Color.RED;
	private static final int COLOR_ANGLE_TO = 0xff461b7e;
	private static final int BORDER_FILL_COLOR = 0x32707070;
	private static final int RADIUS_CORNER_BUTTON = 8;
	private static final int POINT_1 = 0;
	private static final int POINT_2 = 1;
	private static final int UNKNOWN_CORNER = -1;
	
	/**
	 * Fixed zoom for the stored Mercator pixels; the conversion to Mercator and the projection
	 * back to screen both pass this same value.
	 */
	private static final int ZOOM_LEVEL_FOR_MERC = 21;
	private int _width;
	private int _height;
	
	protected Paint _bubblePaint = null;
	protected Paint _bubbleBoundaryPaint = null;
	protected Paint _textPaint = null;
	protected Path _bubblePath = null;
	
	
	
	private int _widthBorderLine = UNKNOWN_CORNER;
	private int _radiusCornerButton = UNKNOWN_CORNER;	
	private float _density;
	/**
	 * Index of the handle whose course is shown and which gets the "to" color; it is set to
	 * whichever handle was last grabbed.
	 */
	private int _angleToPoint = POINT_2;
	/**
	 * Course for each handle, indexed by POINT_1 and POINT_2 and filled by updateAngle.
	 */
	private double[] _course = new double[2];
	private double _distance = Double.NaN;
	
	private Paint _borderPaint;
	private Paint _circlePaintFrom;
	private Paint _circlePaintTo;
    /**
     * Longitude then latitude for each handle: [lon1, lat1, lon2, lat2].
     */
    double _lonlats[] = new double[4]; 
    /**
     * Mercator pixels at ZOOM_LEVEL_FOR_MERC for each handle, in the same layout; they are the
     * source used to re-place handles after a map change.
     */
    int _mercxy[] = new int[4];
    /**
     * Screen pixel centers of the handles, in the same layout; they change when a handle is
     * dragged and when the map updates.
     */
    int _circlecenters[] = new int[4];
    
    
    /**
     * Last touch position during a drag; each move applies only the difference from here and then
     * stores the new position.
     */
    private int _lastx = -1;
    private int _lasty = -1;
    /**
     * Index of the handle being dragged, or UNKNOWN_CORNER when no drag is active.
     */
    private int _lastType = UNKNOWN_CORNER;
	/**
	 * Cached half side of the square touch target, computed on first use.
	 */
	private int _halfRectWidth = -1;
	private Context _context;
	private MapViewLayout _mlv;
	public DistanceBearingView(Context context, MapViewLayout mlv) {
		super(context);
		_context = context;
		_mlv = mlv;
		
		int screentlx = 0;
		int screently = 0;
		int screenbrx = mlv.getWidth();
		int screenbry = mlv.getHeight();
		
		// Handle 1 starts at the center of the layout, and handle 2 sits at the same height to its
		// right.
		int centerX = (screentlx + screenbrx)/2;
		int centerY = (screently + screenbry)/2;
		_circlecenters[POINT_1*2] = centerX;
		_circlecenters[POINT_1*2 + 1] = centerY;
		
		int screenWidth = mlv.getWidth();
		// The offset is a third of the width but at least 100 px: a width of 1080 gives 360, and a
		// width of 240 gives 80, which is raised to 100.
		int desiredDx = (int) (screenWidth * 0.3333333333333333);
	
		int minDx = 100;
		if(desiredDx < minDx)
			desiredDx = minDx;
		
		_circlecenters[POINT_2*2] = centerX + desiredDx;
		_circlecenters[POINT_2*2 + 1] = centerY;
		
		// Distance and courses are recomputed after each call, so they describe both real points
		// only after the second call.
		updateLonLatFromScreenCoord(POINT_1);
		updateLonLatFromScreenCoord(POINT_2);
		
			
	    _borderPaint=new Paint();
	    _borderPaint.setColor(BORDER_LINE_COLOR);
	    _borderPaint.setStyle(Paint.Style.STROKE);
	    // Resetting the cache makes the stroke width come from the current density.
	    _widthBorderLine = UNKNOWN_CORNER;
	    _borderPaint.setStrokeWidth(getWidthBorderLine());
	    _borderPaint.setAntiAlias(true);
	    
	    _circlePaintFrom = new Paint();
	    _circlePaintFrom.setColor(COLOR_ANGLE_FROM);
	    _circlePaintFrom.setAntiAlias(true);
	    _circlePaintFrom.setStyle(Paint.Style.FILL);
	    
	    
	    _circlePaintTo = new Paint();
	    _circlePaintTo.setColor(COLOR_ANGLE_TO);
	    _circlePaintTo.setAntiAlias(true);
	    _circlePaintTo.setStyle(Paint.Style.FILL);

		if(_bubblePaint == null){
			_bubblePaint = new Paint();
			_bubblePaint.setAntiAlias(true);
			_bubblePaint.setColor(AbstractMapProvider.BUBBLE_BACKGROUND_COLOR);
			_bubblePaint.setStyle(Paint.Style.FILL);
		}
		
		if(_bubbleBoundaryPaint == null){
			_bubbleBoundaryPaint = new Paint();
			_bubbleBoundaryPaint.setColor(Color.BLACK);
			_bubbleBoundaryPaint.setStyle(Paint.Style.STROKE);
			_bubbleBoundaryPaint.setStrokeWidth(1);
			_bubbleBoundaryPaint.setAntiAlias(true);
		}

		if(_bubblePath == null){
			_bubblePath = new Path();
		}
		if(_textPaint == null){
			_textPaint = new Paint();
			_textPaint.setColor(0xff800517);
			_textPaint.setAntiAlias(true);
			_textPaint.setTextAlign(Paint.Align.LEFT);
			_textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			float origSize = _textPaint.getTextSize();
			// Text size is the default size times density times 1.8; a default of 12 at density 2
			// gives 43.2.
			float newSize = DeviceContext.getDensityScaleFactor()*origSize*1.8f;
			_textPaint.setTextSize(newSize);
		}

		_density = DeviceContext.getDensityScaleFactor();
	}
	
	/**
	 * Scales the 3 px border width by density on first use and caches the result; density 2 gives
	 * 6.
	 */
	private int getWidthBorderLine() {
		if(_widthBorderLine == UNKNOWN_CORNER) {
			_widthBorderLine = (int) (WIDTH_BORDER_LINE * DeviceContext.getDensityScaleFactor()); 
		}
		return _widthBorderLine;
	}
	
	/**
	 * Scales the 8 px handle radius by density on first use and caches the result; density 2 gives
	 * 16, and this radius also sets the touch target size.
	 */
	private int getRadiusCornerButton() {
		if(_radiusCornerButton == UNKNOWN_CORNER) {
			_radiusCornerButton = (int) (RADIUS_CORNER_BUTTON * DeviceContext.getDensityScaleFactor()); 
		}
		return _radiusCornerButton;
	}
	
	
	
	/**
	 * Draws both handles, the line between them, and a bubble at the target handle with the
	 * formatted distance and that handle's course. It reads only the stored values, so all
	 * conversion work happens on touch or map updates.
	 */
	public void onDraw(Canvas c) {

		int x1 = _circlecenters[POINT_1*2];
		int y1 = _circlecenters[POINT_1*2 + 1];
		int x2 = _circlecenters[POINT_2*2];
		int y2 = _circlecenters[POINT_2*2 + 1];
		
		int radiusCornerButton = getRadiusCornerButton();
		
		// The target handle gets the "to" color and the other handle the "from" color.
		c.drawCircle(x1, y1, radiusCornerButton, _angleToPoint == POINT_1 ? _circlePaintTo : _circlePaintFrom);
		c.drawCircle(x2, y2, radiusCornerButton, _angleToPoint == POINT_2 ? _circlePaintTo : _circlePaintFrom);
		c.drawLine(x1, y1, x2, y2, _borderPaint);
		int xcenter;
		int ycenter;
		double course;
		if(_angleToPoint == POINT_2) {
			xcenter = x2;
			ycenter = y2;
			course = _course[POINT_2];
		} else {
			xcenter = x1;
			ycenter = y1;
			course = _course[POINT_1];
		}
		
		// The preferences format the distance with units and the course as bearing text.
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		String distaToTarget = prefs.getDistanceWithUnits(_distance);
		String bearing = prefs.getBearing(course);
		String infoString = distaToTarget + ", " + bearing;
		
		AbstractMapProvider.drawFilledBubble(c, xcenter, ycenter, infoString, 
				_bubblePath, _bubblePaint, _bubbleBoundaryPaint, _textPaint);
	}

	
	
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handledEvent = false;
		int touchx = (int) event.getX();
		int touchy = (int) event.getY();
		
		// Each phase returns whether a handle is involved. Only then is the view redrawn and true
		// returned; other touches are reported as not consumed.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				handledEvent = touch_start(touchx, touchy);
				if(handledEvent)
					invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				handledEvent = touch_move(touchx, touchy);
				if(handledEvent)
					invalidate();
				break;
			case MotionEvent.ACTION_UP:
				handledEvent = touch_up(touchx, touchy);
				if(handledEvent)
					invalidate();
				break;
		}
		return handledEvent;
	}

	
	private void setAngleToPoint(int type) {
		_angleToPoint = type;
	}
	
	private void updateAngle() {
	    // Both courses come from the same call with the points swapped, so each entry belongs to
	    // one end of the line; the Mercator y values are negated before the call.
	    int x1 = _mercxy[0];
	    int y1 = _mercxy[1];
	    int x2 = _mercxy[2];
	    int y2 = _mercxy[3];
	    // The merc y in our cartesian system is the negative, since y increases going up 
	    
	   _course[POINT_1] = BearingUtil.getCourseFromPosition(-y2, x2, -y1, x1);
	   _course[POINT_2] = BearingUtil.getCourseFromPosition(-y1, x1, -y2, x2);
	}
	
	/**
	 * Distance uses the stored latitudes and longitudes, not screen or Mercator pixels.
	 */
	private void updateDistance() {
		double lon1 = _lonlats[0];
	    double lat1 = _lonlats[1];
	    double lon2 = _lonlats[2];
	    double lat2 = _lonlats[3];
	    _distance = MathUtil.distanceLatLongAccurate(lat1, lon1, lat2, lon2);
	}
	
	/**
	 * Converts one handle's screen center to latitude/longitude through the map layout, then to
	 * Mercator pixels at the fixed zoom, and refreshes distance and courses; any index other than
	 * 0 or 1 is ignored.
	 */
	private void updateLonLatFromScreenCoord(int type) {
		if((type < POINT_1) || (type > POINT_2)) {
			return;
		}
		
		int xindex = type * 2; 
		int yindex = type * 2 + 1;
		int xcoord = _circlecenters[xindex];
		int ycoord = _circlecenters[yindex];
		GridPosition pos = _mlv.getLatLonFromPixel(xcoord, ycoord);
		WGS84Position wgs84 = pos.getAsWGS84Position();
		double longitude = wgs84.longitude;
		double latitude = wgs84.latitude;
		_lonlats[xindex] = longitude;
		_lonlats[yindex] = latitude;
		
		// Keeping Mercator pixels lets the handle be re-placed on screen when the map changes.
		CanvasPoint cp = ProjectionUtil.toCanvasPoint(latitude, longitude, ZOOM_LEVEL_FOR_MERC);
		
		_mercxy[xindex] = cp.X;
		_mercxy[yindex] = cp.Y;
		updateDistance();
		updateAngle();
	}
	
	private void setAllUnknown() {
		_lastx = -1;
		_lasty = -1;
		_lastType = UNKNOWN_CORNER;
	}
	
	/**
	 * The touch target's half width is three handle radii: a radius of 16 gives a 96 by 96 square
	 * centered on the handle.
	 */
	private int getHalfRectWidthForTouch() {
		if(_halfRectWidth == -1) {
			_halfRectWidth = getRadiusCornerButton()*3;
		}
		return _halfRectWidth;
	}
	
	/**
	 * Tests the handles in index order and picks the first one whose touch square contains the
	 * point, so handle 1 wins where the squares overlap. The picked handle also becomes the
	 * bearing target.
	 */
	private boolean setLocationIfUnknown(int touchx, int touchy) {
		int numCorners = _circlecenters.length/2;
		
		for(int i = 0; i < numCorners; i++) {
			int xindex = i * 2;
			int yindex = xindex + 1;
			int xcoord = _circlecenters[xindex];
			int ycoord = _circlecenters[yindex];
			int halfRectWidth = getHalfRectWidthForTouch(); 
			boolean touchedInside = MathUtil.getPointInRectangle(xcoord - halfRectWidth, ycoord - halfRectWidth,
					(halfRectWidth << 1), (halfRectWidth << 1),
					touchx, touchy);
			if(touchedInside) {
				_lastx = touchx;
				_lasty = touchy;
				_lastType = i;
				setAngleToPoint(_lastType);
				return true;
			}
			
		} 
		return false;
	}
	
	/**
	 * A new press always forgets any earlier drag before the hit test.
	 */
	private boolean touch_start(int touchx, int touchy) {
		setAllUnknown();
		return setLocationIfUnknown(touchx, touchy);
	}

	private boolean touch_move(int touchx, int touchy) {
		boolean handledEvent = false;
		// If no handle has been grabbed yet, a move that reaches a handle starts dragging it.
		if(_lastType == UNKNOWN_CORNER) {
			setAllUnknown();
			handledEvent = setLocationIfUnknown(touchx, touchy);
    	} else {
			// Moves the handle by the change since the last event: a last position of (100, 200)
			// and a new one of (110, 195) shift it by (10, -5).
			int deltaX = touchx - _lastx;
			int deltaY = touchy - _lasty;
			_circlecenters[_lastType*2] += deltaX;
			_circlecenters[_lastType*2 + 1] += deltaY;
			updateLonLatFromScreenCoord(_lastType);
			_lastx = touchx;
			_lasty = touchy;	
			handledEvent = true;
    	}
		return handledEvent;
	}
	
	/**
	 * Ends a drag and reports the event as handled only if a handle was being dragged.
	 */
	private boolean touch_up(int touchx, int touchy) {
		boolean handledEvent = false;
		if(_lastType != UNKNOWN_CORNER) {
			setAllUnknown();
			handledEvent = true;
		}
		return handledEvent;
	}
	
	
    /**
     * Reusable two-int output buffer filled by getScreenCoordinates.
     */
    private int _tmpints[] = new int[2];
    /**
     * Projects one handle's stored Mercator point back to screen pixels through the map view.
     */
    private void updateScreenCoordinateUsingLonLat(MapView mapView, int type) {
    	int xindex = type * 2; 
		int yindex = type * 2 + 1; 

		int mercx = _mercxy[xindex];
		int mercy = _mercxy[yindex];
		mapView.getScreenCoordinates(mercx, mercy, ZOOM_LEVEL_FOR_MERC, _tmpints);
		_circlecenters[xindex] = _tmpints[0];
		_circlecenters[yindex] = _tmpints[1];
	}
	
    private void updateScreenCoordinates(MapView mapView) {
    	updateScreenCoordinateUsingLonLat(mapView, POINT_1);
    	updateScreenCoordinateUsingLonLat(mapView, POINT_2);
    }
	
    /**
     * On a map change, the handles follow their ground positions and the view is redrawn.
     */
    @Override
	public void mapViewUpdated() {
		MapView mapView = _mlv._mapView;
		updateScreenCoordinates(mapView);
		invalidate();
	}
	
    @Override
	public void mapViewUpdateFinished() {}

	/**
	 * On layout, the handles are re-placed from their ground positions; no redraw is requested
	 * here.
	 */
	@Override
	public void reposition_children(boolean changed, int l, int t, int r, int b) {
		MapView mapView = _mlv._mapView;
		updateScreenCoordinates(mapView);
	}

	/**
	 * Returns false, so this overlay leaves taps and long presses unhandled.
	 */
	@Override
	public boolean handleSingleTap(float xclick, float yclick) {
		return false;
	}

	@Override
	public boolean handleLongTouch(float xclick, float yclick) {
		return false;
	}
	
	
}
