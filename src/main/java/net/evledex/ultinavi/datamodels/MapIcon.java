/*
 * Represents one marker on the map: a world position, a screen position supplied by callers, and
 * an optional ImageView placed inside a FrameLayout. setMapPosition converts map coordinates to
 * world coordinates through the native bridge and queues the icon to become visible. The next
 * update call then places the view centred on screenPos, applies any vertical alignment and
 * rotation, and applies that queued visibility. Tapping the image opens a dialog menu whose
 * actions are passed to the owning MapIconsCollection.
 */
package net.evledex.ultinavi.datamodels;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.PopUpMenuItem;
import net.evledex.ultinavi.util.JNIBridge;

public class MapIcon {
    private Context                             mContext;
    public int                                  mImageRes;
    public ImageView                            mImageView;
    private FrameLayout						    mFrameLabels;
    /**
     * Always holds this; the dialog listener passes it to the collection callbacks.
     */
    private MapIcon                             self;
    public final Point2D                        mapPos;
    public final Point2D                        mapMTPos;
    /**
     * X and Y are filled by recalculateWorldPosition; Course is read by update as the icon's
     * heading when rotateWithMap is set.
     */
    public final MapIconPosition				worldPos;
    public final Point2D                        worldPoint;
    /**
     * Pixel point inside the frame that update centres the image on; this class reads it but never
     * writes it.
     */
    public final Point2D                        screenPos;
    public boolean                              rotateWithMap;
    private float                               curMapRotation;
    /**
     * Intrinsic pixel size of the drawable, measured when the view is created; it stays zero when
     * there is no image.
     */
    public final Size2D                         imgSize;
    /**
     * A queued validity value and its pending flag: triggerSetLocationIsValid sets both, and the
     * next update applies the value once and clears the flag.
     */
    private Boolean 							mTriggerLocationIsValidValue;
    private Boolean 							mTriggerLocationIsValidFlag;
    private Boolean                             mLocationIsValid;
    /**
     * Zero centres the image on screenPos; a negative value moves it down by half its height so
     * its top edge sits on the point; a positive value moves it up so its bottom edge sits on the
     * point.
     */
    public int                                  alignVertical;
    public Boolean                              isCurrentLocation;
    public MapIconsCollection                   collection;
    public String                               region;
    public CharSequence                         name;
    public final RouteSegment                   routeSegment;
    public String								title;

    /**
     * Road node and edge nearest the icon; -1 means none, as set by resetRoad.
     */
    public int                                  closestNode_nodeID;
    public int                                  closestNode_edgeID;
    public final Point2D                        closestNode_point;
	
	/**
	 * A resource of 0 or less creates no view, so the icon exists only as data. The x and y
	 * arguments go straight into worldPos, while mapPos stays at zero.
	 */
	public MapIcon(Context contx, FrameLayout fr, int imgres, float x, float y, int closestNode_nodeID, int closestNode_edgeID) {
		mImageRes = 0;
		mImageView = null;
        mapPos = new Point2D();
        mapMTPos = new Point2D();
        worldPos = new MapIconPosition();
        worldPoint = new Point2D();
        screenPos = new Point2D();
        rotateWithMap = false;
        curMapRotation = 0.f;
        imgSize = new Size2D();
        mTriggerLocationIsValidValue = false;
        mTriggerLocationIsValidFlag = false;
        mLocationIsValid = false;
        alignVertical = 0;
        isCurrentLocation = false;
        collection = null;
        self = this;
        routeSegment = new RouteSegment();
        this.closestNode_nodeID = -1;
        this.closestNode_edgeID = -1;
        closestNode_point = new Point2D();

		mContext = contx;
		mFrameLabels = fr;
		mImageRes = imgres;
        worldPos.X = x;
        worldPos.Y = y;

        this.closestNode_nodeID = closestNode_nodeID;
        this.closestNode_edgeID = closestNode_edgeID;


		// Measuring with UNSPECIFIED yields the drawable's natural size, which update needs for
		// centring and as the rotation pivot. The view starts invisible until update applies a
		// valid location.
		if (mImageRes > 0) {
			mImageView = new ImageView(mContext);
			mImageView.setImageResource(mImageRes);
			mImageView.setVisibility(View.INVISIBLE);
			mImageView.measure(View.MeasureSpec.UNSPECIFIED,	View.MeasureSpec.UNSPECIFIED);
            imgSize.Width = mImageView.getMeasuredWidth();
            imgSize.Height = mImageView.getMeasuredHeight();
			// MATRIX scale type is required for the rotation matrix set in update to take effect.
			mImageView.setScaleType(ImageView.ScaleType.MATRIX);
            mImageView.setAlpha(0.7f);
			mFrameLabels.addView(mImageView);	
			mImageView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View peView) {
                	showPopUpMenu();
                }
            });
		}
	}
	
	/**
	 * Moves the view from the old frame to the new one; passing null leaves the view detached.
	 */
	public void setFrameLabels(FrameLayout fr) {
		if (mImageView != null && mFrameLabels != null) {
			mFrameLabels.removeView(mImageView);
		}
		mFrameLabels = fr;
		
        if (mImageView != null && fr != null) {
            fr.addView(mImageView);            
        }
	}
	
	public void removeFromView() {
        if (mImageView != null && mFrameLabels != null) {
            mFrameLabels.removeView(mImageView);    
        }
    }
	
	/**
	 * Detaches and drops the current view before building a new one, so the old view does not stay
	 * in the frame. A resource of 0 or less leaves the icon with no view.
	 */
	public void setImageResource(int res) {
        removeFromView();
        
        mImageView = null;
        mImageRes = res;
        
        if (mImageRes > 0) {
            mImageView = new ImageView(mContext);
            mImageView.setImageResource(mImageRes);
            mImageView.setVisibility(View.INVISIBLE);
            mImageView.measure(View.MeasureSpec.UNSPECIFIED,    View.MeasureSpec.UNSPECIFIED);
            imgSize.Width = mImageView.getMeasuredWidth();
            imgSize.Height = mImageView.getMeasuredHeight();
            mImageView.setScaleType(ImageView.ScaleType.MATRIX);
            mImageView.setAlpha(0.7f);
            if (mFrameLabels != null) {
                mFrameLabels.addView(mImageView);   
            }
            mImageView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View peView) {
                    showPopUpMenu();
                }
            });
            
            // Re-runs layout with the last map rotation so the new view gets its position, matrix
            // and current visibility at once instead of staying invisible.
            update(curMapRotation);
        }
    }
	
	public void resetRoad()
	{
		closestNode_nodeID = -1;
		closestNode_edgeID = -1;
	}
	
	/**
	 * Example: screenPos (100,200) and a 32x48 image give left 100-16=84 and top 200-24=176; with
	 * alignVertical 1, top becomes 176-24=152, so the image's bottom edge touches y 200.
	 */
	public void update(float maprotation) {
		curMapRotation = maprotation;
		
		if (mImageView != null && mFrameLabels != null) {
			// The view was added to a FrameLayout, so its params are FrameLayout.LayoutParams;
			// WRAP_CONTENT keeps the drawable's measured size.
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mImageView.getLayoutParams();
			lp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
			lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
			mImageView.setLayoutParams(lp);
			
			int leftMargin = (int) (screenPos.X - imgSize.Width / 2.0);
			int topMargin = (int) (screenPos.Y - imgSize.Height / 2.0);
					
			if (this.alignVertical < 0) {
                topMargin = (int) (topMargin + (imgSize.Height / 2.0));                         
            }
            else if (this.alignVertical > 0) {
                topMargin = (int) (topMargin - (imgSize.Height / 2.0));
            }
			
			// Views before Honeycomb have no translation properties, so margins are used instead,
			// and they are reassigned only when they differ to avoid needless relayouts.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) mImageView.getLayoutParams();
				
				if ((lp2.leftMargin != leftMargin) || (lp2.topMargin != topMargin)) 
	            {
	            	lp2.leftMargin = leftMargin;
	                lp2.topMargin = topMargin;
	                lp2.gravity = Gravity.TOP;
	                mImageView.setLayoutParams(lp2);
	            }
            } else {
                mImageView.setTranslationX(leftMargin);
                mImageView.setTranslationY(topMargin);
            }
			
			if (rotateWithMap) {
				Matrix matrix = new Matrix();
				// Turns the image by the heading relative to the map around its centre; for
				// example, Course 90 on a map rotated 30 gives 60 degrees.
				matrix.postRotate(worldPos.Course - curMapRotation, imgSize.Width/2.0f, imgSize.Height/2.0f);
				mImageView.setImageMatrix(matrix);
            }
			
			// The queued validity must be applied before the visibility below is chosen from
			// mLocationIsValid.
			checkTriggerSetLocationIsValid();
            if (mLocationIsValid) {
                mImageView.setVisibility(View.VISIBLE);
            } else {
                mImageView.setVisibility(View.INVISIBLE);
            }
            
            mImageView.invalidate();
            // Each updated icon is raised above the frame's other children, so the icon updated
            // last ends up on top.
            mImageView.bringToFront();
		}
	}
	
	/**
	 * Applies the queued value at most once per trigger by clearing the flag first.
	 */
	private void checkTriggerSetLocationIsValid() {
        if (mTriggerLocationIsValidFlag) {
            mTriggerLocationIsValidFlag = false;
            setLocationIsValid(mTriggerLocationIsValidValue);
        }
    }
	
	/**
	 * Defers the change to the next update, so a newly positioned icon appears only after update
	 * has moved it to its new screen position.
	 */
	public void triggerSetLocationIsValid(Boolean newval) {
        mTriggerLocationIsValidValue = newval;
        mTriggerLocationIsValidFlag = true;
    }
	
	/**
	 * Changes visibility at once, unlike triggerSetLocationIsValid, and returns this so calls can
	 * be chained.
	 */
	public MapIcon setLocationIsValid(Boolean valid) {
        mLocationIsValid = valid;
        
        if (mImageView != null) {
            if (valid) {
                mImageView.setVisibility(View.VISIBLE);
            } else {
                mImageView.setVisibility(View.INVISIBLE);
            }
        }
        
        return this;
    }
	
    /**
     * The native bridge converts mapPos into worldPoint; only X and Y are copied, so Course is
     * kept.
     */
    public void recalculateWorldPosition()
    {
        JNIBridge.computeGlobalWorldPosition(this.mapPos, this.worldPoint);
        this.worldPos.X = this.worldPoint.X;
        this.worldPos.Y = this.worldPoint.Y;
    }
    
	/**
	 * Stores the map coordinates, derives the world position, and then queues the icon to become
	 * visible on the next update.
	 */
	public MapIcon setMapPosition(float x, float y) {
        this.mapPos.X = x;
        this.mapPos.Y = y;
        this.recalculateWorldPosition();
        triggerSetLocationIsValid(true);
        
        return this;
    }
    
    /**
     * An icon without a collection can always be removed; otherwise the collection, and through it
     * the delegate, decides.
     */
    private boolean pinCanBeRemoved()
    {
        if (this.collection != null) {
            return this.collection.OnPinCanBeRemoved(this.self);
        }
        return true;
    }
    
    /**
     * Builds a dialog titled with the icon's name; it is shown only when the icon belongs to a
     * collection.
     */
    private void showPopUpMenu()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        
        TextView title = new TextView(mContext);
        title.setText(this.name);
        title.setTextSize(16);
        title.setBackgroundColor(0xFFE0E0E0);
        title.setTextColor(Color.BLACK);
        title.setPadding(10, 10, 10, 10);
        
        builder.setCustomTitle(title); 
        builder.setCancelable(true);
        
        List<PopUpMenuItem> items = new ArrayList<PopUpMenuItem>();
        // A grey entry marks a pin that cannot be removed, but the entry stays selectable and the
        // choice is checked again below.
        int itemColorCanBeRemoved;
        if (this.pinCanBeRemoved()) {
            itemColorCanBeRemoved = Color.RED;
        } else {
            itemColorCanBeRemoved = 0xFFBBBBBB;
        }

        if (this.collection != null) {
            if (this.collection.isWayPoints) {
                items.add(new PopUpMenuItem("Remove WayPoint", itemColorCanBeRemoved, R.drawable.pinicon_delete));
            } else {
                items.add(new PopUpMenuItem("Remove Pin", itemColorCanBeRemoved, R.drawable.pinicon_delete));
                items.add(new PopUpMenuItem("Route to here", Color.BLUE, R.drawable.pinicon_finish_flag));
                items.add(new PopUpMenuItem("Route from here", Color.BLUE, R.drawable.pinicon_departure));
                items.add(new PopUpMenuItem("Add to Way-Points List", Color.BLUE, R.drawable.pinicon_waypoint));
                items.add(new PopUpMenuItem("Add to Favourites", Color.BLUE, R.drawable.pinicon_favourite));
                items.add(new PopUpMenuItem("Add EVLEDEX info here", Color.BLUE, R.drawable.pinicon_evledex_data));
                items.add(new PopUpMenuItem("Share this point", Color.BLUE, R.drawable.icon_share_pin));
            }
            // -1 preselects no entry, so every tap reaches the listener.
            builder.setSingleChoiceItems(PopUpMenuItem.getListAdapter(mContext, items), -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // menu entries are numbered from 1
                    which++;
                    // The case numbers follow the order in which items were added above; for
                    // example, tapping "Route from here" gives list position 2, which becomes 3.
                    if (MapIcon.this.collection.isWayPoints) {
                        switch (which) {
                            case 1:
                                // Removability is checked again at tap time because the delegate's
                                // answer can change while the dialog is open.
                                if (MapIcon.this.self.pinCanBeRemoved()) {
                                    MapIcon.this.collection.remove(MapIcon.this.self); 
                                } else {
                                    Toast.makeText(sbNaviApplication.getAppContext(),String.format("pin cannot be removed"), Toast.LENGTH_LONG).show();
                                }
                                break;
                            default:
                                Toast.makeText(sbNaviApplication.getAppContext(),String.format("not implemented yet"), Toast.LENGTH_LONG).show();
                            break;
                        }
                    } else {
                        switch (which) {
                            case 1:
                                if (MapIcon.this.self.pinCanBeRemoved()) {
                                    MapIcon.this.collection.remove(MapIcon.this.self); 
                                } else {
                                    Toast.makeText(sbNaviApplication.getAppContext(),String.format("pin cannot be removed"), Toast.LENGTH_LONG).show();
                                }
                                break;
                            case 2:
                                MapIcon.this.collection.OnRouteToHere(MapIcon.this.self);
                                break;
                            case 3:
                                MapIcon.this.collection.OnRouteFromHere(MapIcon.this.self);
                                break;
                            case 4:
                                MapIcon.this.collection.OnAddPinToWayPointsList(MapIcon.this.self);
                                break;
                            case 5:
                                MapIcon.this.collection.OnAddPinToFavourites(MapIcon.this.self);
                                break;
                            case 6:
                                MapIcon.this.collection.OnAddPinToEvledexData(MapIcon.this.self);
                                break;
                            case 7:
                                MapIcon.this.collection.OnSharePinSocial(MapIcon.this.self);
                                break;
                            default:
                                Toast.makeText(sbNaviApplication.getAppContext(),String.format("not implemented yet"), Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                    // The dialog closes after every choice, including the entries that only show a
                    // toast.
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            // Tapping outside the dialog also cancels it, matching setCancelable above.
            alert.setCanceledOnTouchOutside(true);
            alert.show();
        }
    }
}
