/*
 * Hosts app widgets for HomeActivity. A finished widget pick comes to handlePickResult, which
 * either adds the widget at once or starts the widget's configuration activity, whose result then
 * comes to handleConfigResult. The picked id is kept in widgetId between those two calls, so a
 * configuration result must follow the pick it belongs to. Views are built as WidgetHostView,
 * which draws the edit-mode focus frame and sends touches to the activity's listener.
 */
package app.overlay;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class WidgetHost extends AppWidgetHost {
	HomeActivity activity;
	AppWidgetManager widgetManager;
	int widgetId;

	public WidgetHost(Context context, int id) {
		super(context, id);
		// The context must be a HomeActivity, or this cast throws ClassCastException.
		activity = (HomeActivity)context;
		widgetManager = AppWidgetManager.getInstance(context);
	}
	
	@Override
	protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
		WidgetHostView result = new WidgetHostView(context);
		result.setAppWidget(appWidgetId, appWidget);
		return result;
	}

	/**
	 * Returns false only when a configuration activity was started and the widget is not added
	 * yet; otherwise the pick is complete.
	 */
	boolean handlePickResult(boolean success, Intent data) {
        Bundle extras = data.getExtras();
        widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        if (success) {
            AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(widgetId); 
            if (info.configure != null) {
            	// R.id.i2 is passed as the request code for the configuration activity's result.
            	configureAppWidget(R.id.i2, widgetId, info.configure);
            	return false;
            } else {
            	activity.addWidget(HomeActivity.instance, widgetId);
            }
        } else {
            // A cancelled pick releases the allocated id so it is not left bound to this host.
            deleteAppWidgetId(widgetId);
        } 
		return true;
	}
	
    void configureAppWidget(int requestCode, int appWidgetId, ComponentName component) {
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configure.setComponent(component); 
        configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        activity.startActivityForResult(configure, requestCode);
    }
    
    void handleConfigResult(boolean success, Intent data) {
    	// Acts only when the stored id is not negative.
    	if (widgetId >= 0) {
	        if (success) {
	        	activity.addWidget(HomeActivity.instance, widgetId);
	        } else {
	            deleteAppWidgetId(widgetId);
	        }
    	}
    }
    
    public void removeHostView(View view) {
    	if (view instanceof AppWidgetHostView) {
    		AppWidgetHostView hostView = (AppWidgetHostView)view;
    		// Only the widget id is deleted; the view itself is not detached from its parent here.
    		deleteAppWidgetId(hostView.getAppWidgetId());
    	}
    }
	
	class WidgetHostView extends AppWidgetHostView {
        public WidgetHostView(Context context) {
            super(context);
            // Keeps the view's own drawing, including the focus frame in onDrawForeground, from
            // being skipped.
            setWillNotDraw(false);
    		setFocusable(true);
        }
       
        @Override
        public void setOnTouchListener(View.OnTouchListener l) {
        	// Listeners set from outside are dropped and logged; touch handling goes through
        	// activity.touchListener instead.
        	Diagnostics.err("obsolete");
        }
        
        @Override
        public void onDrawForeground(Canvas canvas) {
        	super.onDrawForeground(canvas);
    		if (activity.editMode) {
        		activity.drawFocusFrame(canvas, getWidth(), getHeight(), this == activity.selectedView);
    		}
        }
               
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) { 
			super.onInterceptTouchEvent(event);
			// In edit mode, or while gestureTracker.direction is not -1, this view takes the touch stream
			// from the widget's children. Otherwise the event also goes to the activity's
			// listener.
			boolean consume = activity.editMode || activity.gestureTracker.direction != -1;
			if (!consume) 
				activity.touchListener.onTouch(this, event);
			
			event.getAction();
			return consume;
		}

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
			// The activity listener's return value decides whether this view consumes the event.
			return activity.touchListener.onTouch(this, event);
		}
        
        /**
         * Puts "__" between entries and writes a null entry as empty, so {"a", null, "c"} gives
         * "a____c".
         */
        public String joinParts() {
        	StringBuilder buf = new StringBuilder();
        	for (int i = 0; i < parts.length; i++) {
        		if (parts[i] != null) {
        			buf.append(parts[i]);
        		}
        		if (i < parts.length - 1) {
        			buf.append("__");
        		}
        	}
        	return buf.toString();
        }

        void setParts(String parts) {
        	// String.split drops trailing empty strings, so "a__" yields {"a"}, not {"a", ""}.
        	this.parts = parts.split("__");
        }
        String[] parts;
    }
}
