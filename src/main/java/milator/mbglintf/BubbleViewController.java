/*
 * Shows one bubble view pinned to a geographic point over the map. showNewBubbleAt converts
 * longitude and latitude to integer map coordinates at a fixed zoom, then to screen pixels.
 * mapViewUpdated recomputes the pixels after each map change and requests layout, and
 * reposition_children places the view so its bottom centre sits on the point. The view is added to
 * the parent layout in the constructor and removed in deallocObject. A single tap on the map hides
 * a visible bubble, and tapping the text calls the listener once one is set.
 */
package milator.mbglintf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mapbox.mapboxsdk.maps.MapView;

import milator.util.ProjectionUtil;
import milator.view.R;

public class BubbleViewController implements OverlayViewController
{

    /**
     * The stored coordinates use this fixed zoom, so they stay valid as the map zooms; only the
     * screen position is recomputed.
     */
    private static int ZOOM_LEVEL_FOR_MERC = 20;
    private MapViewLayout _mlv;
    private MapView _mapView;
    
    private View _topView;

    Button _bubbleTextButton;
    Button _dismissButton;
    
    private int _zoom;
    private int _mercx;
    private int _mercy;
    
    private int _screenx;
    private int _screeny;

    /**
     * Shared output buffer for the projection and screen-coordinate calls. Each result is copied
     * into fields straight away, before the next call overwrites it.
     */
    private int [] _2inttmps;
    
    private BubbleViewTappedListener _listener;

    public BubbleViewController(Context context, MapViewLayout mlv)
    {
        _mlv = mlv;
        _mapView = mlv._mapView;


        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        _topView = inflater.inflate(R.layout.bubble_poi, null);

        _bubbleTextButton = (Button)_topView.findViewById(R.id.bubbletext);
        // Both buttons start out just hiding the bubble. setTapListener later replaces the text
        // button's handler.
        _bubbleTextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setVisibility(View.GONE);
                }
            });
        
        _dismissButton = (Button)_topView.findViewById(R.id.dismissbubble);
        _dismissButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setVisibility(View.GONE);
                }
            });
        
        _zoom = ZOOM_LEVEL_FOR_MERC;
        
        _mercx = -1;
        _mercy = -1;
        _screenx = -1;
        _screeny = -1;

        _2inttmps = new int[2];
        _listener = null;

        // Starts hidden, with -1 coordinates until showNewBubbleAt first runs.
        setVisibility(View.GONE);
        
        RelativeLayout.LayoutParams bubbleViewParams =
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);

        mlv.addView(_topView, bubbleViewParams);

        
    }

    void deallocObject()
    {
        _mlv.removeView(_topView);
    }

    public void setVisibility(int visibility)
    {
        _topView.setVisibility(visibility);
    }

    public int getVisibility()
    {
        return _topView.getVisibility();
    }
    

    public View getTopView() { return _topView ; }


    /**
     * Called again on every map update, because panning or zooming changes the pixel position but
     * not the stored map coordinates.
     */
    private void setupScreenCoordinates()
    {
        _mapView.getScreenCoordinates(_mercx, _mercy, _zoom, _2inttmps);
        _screenx = _2inttmps[0];
        _screeny = _2inttmps[1];
    }
    

    
    
    /**
     * The map coordinates must be stored before setupScreenCoordinates reads them. requestLayout
     * then asks for a layout pass so the view is placed at the new pixels.
     */
    public void showNewBubbleAt(float longitude, float latitude)
    {
        setVisibility(View.VISIBLE);
        
        ProjectionUtil.toMercXYCoords(latitude,
                                      longitude,
                                      _zoom,
                                      _2inttmps);
        
        _mercx = _2inttmps[0];
        _mercy = _2inttmps[1];

        setupScreenCoordinates();
        
        _topView.requestLayout();
    }


    private void move()
    {
        _topView.requestLayout();
    }



    /**
     * Uses the size from the last measure pass. For example, a screen point of (500, 300) with a
     * 200x80 view gives left 400, top 220, right 600 and bottom 300, so the bubble's bottom centre
     * sits on the point.
     */
    protected void onLayoutBubbleView()
    {
        int w = _topView.getMeasuredWidth();
        int h = _topView.getMeasuredHeight();

        
        int bubleft = _screenx - w/2;
        int bubtop  = _screeny - h;
        _topView.layout(bubleft, bubtop, bubleft + w, bubtop + h);
    }



    public void setText(String text)
    {
        _bubbleTextButton.setText(text);
    }

    /**
     * Replaces the constructor's hide handler, so afterwards tapping the text no longer hides the
     * bubble. Only the dismiss button and map taps do.
     */
    public void setTapListener(final BubbleViewTappedListener listener)
    {
        _listener = listener;
        _bubbleTextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (_listener != null)
                    {
                        _listener.bubbleViewTapped();
                    }
                }
            });
    }
    

    
    /**
     * Converts back from the stored integer coordinates, so the result can differ slightly from
     * the floats given to showNewBubbleAt.
     */
    public void getCurrentPositionAsLonLat(float [] res)
    {
        ProjectionUtil.toLonLatPosition(_mercx, _mercy, _zoom, res);
    }




    


    /////////OverlayViewController implementation ////


    public void reposition_children(boolean changed, int left, int top, int right, int bottom)
    {
        // Ignores the given bounds; placement comes only from the bubble's own stored screen
        // coordinates.
        onLayoutBubbleView();
    }

    
    public void mapViewUpdated()
    {
        // Recomputes the position even while the bubble is hidden.
        setupScreenCoordinates();
        move();
    }

    public void mapViewUpdateFinished() {}

    /**
     * Claims the tap only when it hides a visible bubble; otherwise it returns false so the tap is
     * reported as unhandled.
     */
    public boolean handleSingleTap(float xclick, float yclick)
    {
        boolean handled = false;
        if (getVisibility() == View.VISIBLE)
        {
            setVisibility(View.GONE);
            handled = true;
        }
        
        return handled;
    }
    public boolean handleLongTouch(float xclick, float yclick) { return false; }

    

    


    
    
    //////////////////////// Tap Listeners ///////////////////////
    

    
    public interface BubbleViewTappedListener
    {
        /**
         * Called when the bubble text is tapped, but only after setTapListener has installed the
         * listener.
         */
        public void bubbleViewTapped();
    }

}
