/*
 * Builds a horizontal bar of two buttons and forwards their taps to listeners that can be set,
 * swapped or cleared at any time; with no listener set, a tap does nothing. Callers add
 * getBidirControls() to their own layout and use the enable setters to grey out a direction, for
 * example at either end of the list.
 */
package milator.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Previous / next buttons for stepping through a list shown on the map. The buttons live in the
 * LinearLayout from getBidirControls(), which is what gets added to a layout; the visibility set
 * on this controller is carried over to that bar.
 */
public class BidirIterController extends View {

    public interface OnClickListener {
        void OnClick(View v);
    }

    private final LinearLayout _bidirControls;
    private final Button _prevButton;
    private final Button _nextButton;
    private OnClickListener _nextListener = null;
    private OnClickListener _prevListener = null;

    public BidirIterController(Context context) {
        super(context);
        _bidirControls = new LinearLayout(context);
        _bidirControls.setOrientation(LinearLayout.HORIZONTAL);
        _prevButton = new Button(context);
        _prevButton.setText("< Prev");
        _nextButton = new Button(context);
        _nextButton.setText("Next >");
        // The listener field is read at tap time, so a listener set after construction still
        // receives taps.
        _prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_prevListener != null) {
                    _prevListener.OnClick(v);
                }
            }
        });
        _nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_nextListener != null) {
                    _nextListener.OnClick(v);
                }
            }
        });
        _bidirControls.addView(_prevButton);
        _bidirControls.addView(_nextButton);
    }

    public void setNextIterClickListener(OnClickListener l) {
        _nextListener = l;
    }

    public void setPrevIterClickListener(OnClickListener l) {
        _prevListener = l;
    }

    public void setNextIterEnabled(boolean b) {
        _nextButton.setEnabled(b);
    }

    public void setPrevIterEnabled(boolean b) {
        _prevButton.setEnabled(b);
    }

    public LinearLayout getBidirControls() {
        return _bidirControls;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The null check covers a call made before the constructor has assigned the bar.
        if (_bidirControls != null) {
            _bidirControls.setVisibility(visibility);
        }
    }
}
