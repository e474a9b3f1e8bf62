/*
 * Layout parameters for a child view of a FrameLayout, given in game coordinates and divided by
 * GameView.rX and rY to get view pixels. activate and setVisibility post this object to
 * GameView.mHandler with ADD_WIDGET or REMOVE_WIDGET. getNewInstance builds the View reflectively
 * and keeps it in widget, and OnCreate passes that widget to the registered EventHandler.
 */
package velnerel.lib;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.reflect.Constructor;

public class WidgetLayout extends FrameLayout.LayoutParams
{
	private Class<? extends View> widget_class;	
	public View widget;
	private EventHandler handler;

	public interface EventHandler {
		void OnCreated(View widget);
	}
 
	public WidgetLayout(Class<? extends View> widgetClass, int left, int top, int w, int h) {
		// With rX 2, a 200-unit width becomes 100 view pixels; gravity is 0.
		super((int)(w/GameView.rX), (int)(h/GameView.rY), 0);
		this.widget_class = widgetClass;
		this.leftMargin = (int)(left/GameView.rX);
		this.topMargin = (int)(top/GameView.rY);
	}

	/**
	 * The last two arguments are read as width and height: left 100 and w 200 with rX 2 give a
	 * left margin of 50 and a right margin of 50 + 100 = 150.
	 */
	@Override
	public void setMargins(int left, int top, int w, int h) {
		left = (int) (left/GameView.rX);
		top = (int) (top/GameView.rY);
		super.setMargins(left, top, left+(int)(w/GameView.rX), top+(int)(h/GameView.rY));
	}

	public void activate() {
		// Creation runs wherever GameView.mHandler handles ADD_WIDGET.
		GameView.mHandler.sendMessage(Message.obtain(GameView.mHandler, ArmActivity.ADD_WIDGET, this));
	}
 
	public void deactivate() {
		setVisibility(View.GONE);
	}
 
	/**
	 * Sends the visibility value in arg1 of a REMOVE_WIDGET message; deactivate passes View.GONE.
	 */
	public void setVisibility(int val) {
		Message m = Message.obtain(GameView.mHandler, ArmActivity.REMOVE_WIDGET, this);
		m.arg1 = val;
		GameView.mHandler.sendMessage(m);
	}
 
	/**
	 * Requires a public constructor taking only a Context.
	 */
	public View getNewInstance(Context context) {
		try {
			Constructor<? extends View> constr;
			constr = widget_class.getConstructor(Context.class);
			widget = constr.newInstance(context);
		} catch (Exception e) {
				e.printStackTrace();
		}
		// On failure the stack trace is printed and the previous widget, or null if none was
		// built, is returned.
		return widget;
	}
 
	public void OnCreate() {
		if (handler != null)
			handler.OnCreated(widget);
	}
	
	/**
	 * Replaces any earlier handler and returns this so calls can be chained after the constructor.
	 */
	public WidgetLayout registerEventHandler(EventHandler e) {
		handler = e;
		return this;
	}
 

}
