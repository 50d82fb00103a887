/*
 * Shows the map on an OpenGL ES 2.0 surface and turns touch input into camera moves on a native
 * map engine reached through JNIBridge. The view sets up the EGL context and config choosers, then
 * hands frames to its nested Renderer on the GLSurfaceView render thread. Each frame the Renderer
 * draws, reads camera values back into the shared static model fields, projects icons, pins and
 * waypoints to screen positions, and may switch between world and local maps as the zoom level
 * changes. Touch handlers call pan, zoom, tilt and rotate on JNIBridge and record timing and
 * deltas so an inertial flag can be raised on release. Notices for the activity are posted through
 * runOnUiThread, and world reloads run through a WorldAsyncLoader that fills labelsInfo and
 * retInts before the renderer is flagged to transfer the world.
 */
package net.evledex.ultinavi;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import net.evledex.gltext.GLText;
import net.evledex.lda.LDAsourcesCollection;
import net.evledex.ultinavi.datamodels.DrawLabel;
import net.evledex.ultinavi.datamodels.DrawLabelInfo;
import net.evledex.ultinavi.datamodels.DrawLabelsCollection;
import net.evledex.ultinavi.datamodels.MapConfig;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.MapIconPosition;
import net.evledex.ultinavi.datamodels.MapIconsCollection;
import net.evledex.ultinavi.datamodels.MapLabelsCollection;
import net.evledex.ultinavi.datamodels.MapSettings;
import net.evledex.ultinavi.datamodels.Point2D;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.datamodels.stMapPoint;
import net.evledex.ultinavi.util.JNIBridge;
import net.evledex.ultinavi.util.MapPerformanceResult;

public class OpenGLView extends GLSurfaceView implements MultiTouchSupport.MultiTouchGestureListener, WorldAsyncLoaderListener
{
    private static final boolean DEBUG = false;
    private static String TAG = "OpenGLView";
    
    /**
     * Shared across instances: sizeOfLabels sets the length of labelsInfo, and numOfIcons is the
     * bound of the per-frame icon projection loop in Renderer.onDrawFrame. The main constructor
     * sets all of these from the arrays it is given.
     */
    static int sizeOfLabels = 1;
    static int sizeOfIcons;
    static int numOfLabels = 1;
    static int numOfIcons = 1;

    public Renderer renderer;
    private MainActivity mActivity;
    /**
     * Lets the anonymous gesture listener reach the private onLongPress and onDoubleTap handlers
     * of this view.
     */
    private OpenGLView self = this;
    /**
     * startTouch is moved to the latest finger position on every ACTION_MOVE, so each pan step is
     * relative to the previous event. downTouch keeps the ACTION_DOWN position, so the distance
     * that ends track state is measured from where the drag began.
     */
    private float startTouchX = 0f;
    private float startTouchY = 0f;
    private float downTouchX = 0f;
    private float downTouchY = 0f;    
    private MultiTouchSupport multiTouch;
    
    /**
     * Passed to JNIBridge.updateFrame on every frame and copied into icon 0 right after, so writes
     * to it show on the next frame.
     */
    public MapIconPosition mapIconPosition = new MapIconPosition();
    public Point2D tmpMapPos = new Point2D();
    /**
     * When true, single-finger drags do not pan, no inertial pan starts on release, and icon 0 is
     * snapped to the screen center when it lands within 3 pixels of it.
     */
    public Boolean trackState = false;
    public Boolean inSmoothScrolling = false;
    public float smoothScrollingTimeframe = 1.0f;
    public MapIconPosition smoothDeriv = new MapIconPosition();
    public float smoothRotDeriv = 0;
    public float smoothTime = 0;
    
    private Context mContext;
    private MapLabelsCollection mMapLabels;
    private FrameLayout mLabelsFrame;
    private DrawLabel[] mLabels;
    private DrawLabelsCollection mLabelsToDelete;
    private MapIcon[] mIcons;
    private MapIconsCollection mPins, mWaypoints;
    
    private float mDensity;
    
    /**
     * Frame timing on the render thread. mRenderTime is the time in seconds from the start of the
     * previous onDrawFrame to the start of the current one.
     */
    public long mLastRenderTime = System.currentTimeMillis();
    public long mCurRenderTime = System.currentTimeMillis();
    public float mRenderTime = 0.0f;

    public Boolean hasLoadedWorld = false;
 
    /* Model attributes */
    public static float[] curModelValues = new float[12];
    /**
     * These statics are overwritten on every frame from the twelve floats that
     * JNIBridge.getCurrentValues puts into curModelValues, so any reader sees the camera as of the
     * last drawn frame.
     */
    public static float modelCenterX, modelCenterY;
    public static float mapCenterX, mapCenterY;
    public static float mapMtCenterX, mapMtCenterY;
    public static float modelZoomScale;
    public static int modelZoomLevel;
    public static int modelCurrentZoom;
    /**
     * Holds the zoom level of the previous frame. onDrawFrame runs the automatic map switch only
     * when the current level differs from it.
     */
    public static int prevModelZoomLevel;
    public static int modelLoadedZoom;
    public static float modelRotation;
    public static float modelTilt;
    public static float modelDistance;
    public static float modelViewDistanceCoefficient;
    public static float modelScreenCenterX, modelScreenCenterY;
    private static float screenW, screenH, screenAspectRatio;
    public static float tiltFraction;
    
    /*
     * Gestures
     */
    public static Boolean enableInertialGestures = Boolean.valueOf(true);

    /**
     * During a drag, inertialPanDelta holds the pixel offset of the last move and mMouseTime holds
     * the seconds since the move before it. On release the delta is divided by that time, which
     * turns it into pixels per second.
     */
    public Boolean inInertialPan = false;
    public Point2D inertialPanDelta = new Point2D();
    public long mLastMouseTime = System.currentTimeMillis();
    public long mCurMouseTime = System.currentTimeMillis();
    public float mMouseTime = 0.0f;
    
    /**
     * Tilt inertia: OnTilt fills the per-step delta and interval, and onGestureEnd turns the delta
     * into a rate.
     */
    public Boolean inInertialTilt = false;
    public Point2D inertialTiltDelta = new Point2D();
    public long mLastTiltTime = System.currentTimeMillis();
    public long mCurTiltTime = System.currentTimeMillis();
    public float mTiltTime = 0.0f;
    
    /**
     * Zoom inertia: inertialZoomDelta.Y holds the scale factor of the last onZooming step, and
     * mZoomTime holds the seconds between the last two steps.
     */
    public Boolean inInertialZoom = false;
    public Point2D inertialZoomDelta = new Point2D();
    public long mLastZoomTime = System.currentTimeMillis();
    public long mCurZoomTime = System.currentTimeMillis();
    public float mZoomTime = 0.0f;
    
    /**
     * Rotate inertia: inertialRotateDelta.X is the total angle of the gesture and .Y is the last
     * step. onGestureEnd divides .Y by mRotateTime to get a rate.
     */
    public Boolean inInertialRotate = false;
    public Point2D inertialRotateDelta = new Point2D();
    public long mLastRotateTime = System.currentTimeMillis();
    public long mCurRotateTime = System.currentTimeMillis();
    public float mRotateTime = 0.0f;
    
    
    GestureDetector gestureDetector;
   
    /**
     * Renderer.reloadMap copies index 0 as the minimum zoom and index 1 as the maximum zoom into
     * its own bounds.
     */
    public int[] mapZoomLimits = new int[2];
    /**
     * Output buffer handed to WorldAsyncLoader. Index 0 is read back as the number of filled
     * labelsInfo entries once loading finishes.
     */
    public int[] retInts = new int[10];
    public Boolean labelsHaveChanged = false;
    /**
     * Preallocated slots that the world loader fills in. init creates one DrawLabelInfo per slot,
     * so the array must be assigned before init runs.
     */
    public DrawLabelInfo[] labelsInfo;
    public int newNumOfLabels = 0;
    public MapPerformanceResult perfResult = new MapPerformanceResult();
    public LDAsourcesCollection ldaSources = LDAsourcesCollection.sharedInstance(); 

    /**
     * Keeps the most recent loader so a reload can cancel one that is still running before it
     * starts a new one.
     */
    private WorldAsyncLoader worldLoader = null;
    
    public Boolean reloadingWorld = false;
    /**
     * Copies of reloadWorld's arguments, read later by the runnable it posts. Because the runnable
     * reads them only when it runs, it sees the values from the latest reloadWorld call.
     */
    int tmp_modelLoadedZoom;
    int tmp_zoomToLoad;

    /**
     * Times OnFrameRender calls, so a UI-thread frame notice is posted only when the millisecond
     * clock has moved since the last post.
     */
    public long mLastRefreshTime = System.currentTimeMillis();
    public long mCurRefreshTime = System.currentTimeMillis();
    public float mRefreshTime = 0.0f;
    
    /**
     * Holds the cause passed to the most recent onLdaSourceChanged call.
     */
    private int mLdaSourceChangeCause = 0;
    
    /**
     * Builds a view with no activity, label or icon references. The caller picks only translucency
     * and the depth and stencil sizes for the EGL config.
     */
    public OpenGLView(Context context, boolean translucent, int depth, int stencil)
    {
        super(context);
        mContext = context;
        mDensity = mContext.getResources().getDisplayMetrics().density;
        // No labels are given here, so init fills an empty labelsInfo.
        labelsInfo = new DrawLabelInfo[0];
        // init must come after labelsInfo is assigned, because it fills every slot and builds the
        // Renderer.
        init(translucent, depth, stencil);
        multiTouch = new MultiTouchSupport(context, this);
    }
    



    /**
     * Pauses the GLSurfaceView first, then tells the native engine through the renderer that the
     * surface is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        renderer.onPause();
    }
    
    /**
     * Main constructor. All collections are stored before init is called, because init passes the
     * current field values to the Renderer constructor. The label and icon arrays also set the
     * shared size statics.
     */
    public OpenGLView(MainActivity activity, Context context, MapLabelsCollection mapLabels, FrameLayout labelsFrame, DrawLabel[] drawLabels, DrawLabelsCollection labelsToDelete, MapIcon[] icons, MapIconsCollection pins, MapIconsCollection waypoints) {
        super(context);
        
        mActivity = activity;
        
        mContext = context;
        mDensity = mContext.getResources().getDisplayMetrics().density;

        mMapLabels = mapLabels;
        mLabelsFrame = labelsFrame;
        mLabels = drawLabels;
        mLabelsToDelete = labelsToDelete;
        mIcons = icons;
        mPins = pins;
        mWaypoints = waypoints;
        
        // No labels are loaded yet. The count stays zero until a world load finishes.
        numOfLabels = 0;
        
        sizeOfLabels = mLabels.length;
        sizeOfIcons = mIcons.length;
        numOfIcons = mIcons.length;
        // One label-info slot is created per DrawLabel, so a loader can fill at most
        // mLabels.length labels.
        labelsInfo = new DrawLabelInfo[sizeOfLabels];
        
        // Translucent with depth 0 and stencil 0, so ConfigChooser looks for an exact 8-8-8-8
        // color config and accepts any depth and stencil size.
        init(true, 0, 0);
        multiTouch = new MultiTouchSupport(context, this);
        
        // The Car flavor starts in track state, with the map following the position icon. The
        // Standard flavor starts free-panning.
        switch(sbNaviApplication.appFlavor) {
        case Standard:
            trackState = false;
            break;
        case Car:
            trackState = true;
            break;
        default:
            break;
        }
        
        // Every touch event is fed to this detector in onTouchEvent. Long press and double tap are
        // forwarded to this view's own handlers, which map the touch point to a map position.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
           @Override
           public void onLongPress(MotionEvent e)
           {
             OpenGLView.this.self.onLongPress(e);
           }
           
           @Override
           public boolean onDoubleTap(MotionEvent e)
           {
        	   OpenGLView.this.self.onDoubleTap(e);
        	   return super.onDoubleTap(e);
           }
        });
    }

    
    /************** AsyncLoader **********************/
    
    public void LoadWorld() {
    }

    public void forceMapReload() {
    }

    @Override
    public void WorldAsyncLoaderCancelled(WorldAsyncLoader caller) {
    }

    /**
     * Completion callback of the world loader. retInts[0] gives the number of valid labelsInfo
     * entries. Every existing map label is marked for removal before the new ones are added with
     * the renderer's last day mode. Then the renderer is flagged to transfer the new world.
     */
    @Override
    public void WorldAsyncLoaderFinished(WorldAsyncLoader caller) {
        
        newNumOfLabels = retInts[0];
        labelsHaveChanged = true;
        
        mMapLabels.initiateRemovalForAll();
        mMapLabels.addFromLabelInfos(labelsInfo, newNumOfLabels, renderer.mLastDayMode);
        renderer.needsToTransferWorld = true;
    }

    /**
     * Must run on the UI thread because it clears views in the labels frame. It cancels a loader
     * that is still running, clears all label views only when the target zoom is more than one
     * level below the loaded zoom, and starts a new loader. For example, with loaded zoom 12, a
     * target of 10 clears the views because 10 < 11, and a target of 11 does not.
     */
    public void reloadWorldInUIThread(int modelLoadedZoom, int zoomToLoad) {
        Log.w(TAG, String.format("reloading world in UI Thread [%d, %d] ...", modelLoadedZoom, zoomToLoad));
        mActivity.OnWorldStartedLoading();

        if (worldLoader != null) {
            Log.w(TAG, "checking  worldLoader.running ...");
            if (worldLoader.running) {
                Log.w(TAG, "cancellig worldLoader...");
                worldLoader.cancel(true);
            }
        }

        mLabelsFrame.setTag(1);
        if (zoomToLoad < modelLoadedZoom - 1) {
            mLabelsFrame.removeAllViews();
            mLabelsFrame.setTag(1);
        }

        // A new loader is made for each reload. It writes into the shared labelsInfo, retInts and
        // perfResult and reports back through delegate, which is this view.
        worldLoader = new WorldAsyncLoader();
        worldLoader.delegate = this;
        worldLoader.execute(labelsInfo, retInts, perfResult);
    }

    /**
     * Can be called from any thread. It records the request and moves the real work to the UI
     * thread.
     */
    public void reloadWorld(int modelLoadedZoom, int zoomToLoad) {
        tmp_modelLoadedZoom = modelLoadedZoom;
        tmp_zoomToLoad = zoomToLoad;
        reloadingWorld = true;
        Log.w(TAG, "reloading world ...");

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadWorldInUIThread(tmp_modelLoadedZoom, tmp_zoomToLoad);
            }
        });
    }
    
    /*************************************************/
    
    private void mapLoadingStatusChanged(boolean loadingMap) {
        // Called by the renderer only when the loading state flips, so the activity gets one start
        // notice and one end notice per load rather than one per frame.
        if(loadingMap) {
            // Map loading started

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.OnWorldStartedLoading();
                    }
                });

            
        }
        else {
            // Map loading has ended

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            mActivity.OnWorldTransferedInUIThread();
                    }
                });

        }
    }
    
    /**
     * scale is the total pinch scale since the gesture began, so dividing by the previous total
     * gives the step factor for this event. For example, totals of 1.2 and then 1.5 give steps of
     * 1.2/1.0 = 1.2 and 1.5/1.2 = 1.25, whose product is 1.5. The engine's new zoom is passed to
     * the activity.
     */
    @Override
    public void onZooming(float distance, float scale, float x1, float y1, float x2, float y2) {
        if (DEBUG) Log.i(TAG, String.format("onZooming: %f %f %f %f %f %f", distance, scale, x1, y1, x2, y2));

        long w = mCurZoomTime = System.currentTimeMillis();
        this.mZoomTime = ((float)(w - this.mLastZoomTime) / 1000.0F);
        this.mLastZoomTime = w;
        
        this.inertialZoomDelta.Y = (scale / startZoom);
        
        float nZoom = JNIBridge.zoomBy(this.inertialZoomDelta.Y);
        
        mActivity.mapZoomChanged(nZoom);

        startZoom = scale;
    }
    
    /**
     * startZoom is reset to 1 so the first onZooming step factor equals the scale that call
     * reports.
     */
    @Override
    public void onZoomStarted(float distance, PointF mid) {
        if (DEBUG) Log.i(TAG, String.format("onZoomStarted: %f", distance));
        lastDist = distance;
        startZoom = 1.f;
   }
    
    @Override
    public void onZoomEnded(float distance, float scale, float x1, float y1, float x2, float y2) {
        if (DEBUG) Log.i(TAG, String.format("onZoomEnded: %f %f %f %f %f %f", distance, scale, x1, y1, x2, y2));
   }

    /**
     * Stops rotation inertia, turns the map back to 0 degrees and clears all angle baselines, so
     * the next rotate gesture is measured from zero.
     */
    public void resetRotation() {
        this.inInertialRotate = false;
        JNIBridge.rotateTo(0.0f);
        startAngle = 0.0f;
        lastAngle = 0.0f;
        startAnglePt = 0.0f;
    }

    public void transferWorld() {
        renderer.needsToTransferWorld = true;
    }

    public void OnWorldTransferedInUIThread() {
        mActivity.OnWorldTransferedInUIThread();
    }
    
    public void BeforeWorldTransfered() {
        mActivity.BeforeWorldTransfered();
    }
    
    
    /**
     * Tells the activity on the calling thread first, then posts the UI-thread notice.
     */
    public void OnWorldTransfered() {
        
        mActivity.OnWorldTransfered();

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OnWorldTransferedInUIThread();
            }
        });
    }
    
    /**
     * Called at the end of every drawn frame. A UI notice is posted only when at least one
     * millisecond has passed since the last post. For example, two frames within the same
     * millisecond produce one post.
     */
    public void OnFrameRender() 
    {
        mCurRefreshTime = System.currentTimeMillis();
        mRefreshTime = (float)(mCurRefreshTime - mLastRefreshTime) / 1000.0F;
        if(mRefreshTime > 0) {
            mLastRefreshTime = mCurRefreshTime;

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.OnFrameRender();
                }
            });
        }
	}

    public void onLdaSourceChanged(int cause) {
    	// Each runnable delivers the cause it was posted with; the field keeps the latest one.
    	mLdaSourceChangeCause = cause;
        // Captures the parameter rather than the field, so each posted runnable delivers its own
        // cause.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.OnLdaSourceChanged(cause);
            }
        });
    }
    
    
    /*************************** INIT ***********************************************************************************/
    private void init(boolean translucent, int depth, int stencil){
    	
        // Fills every preallocated slot so the loader can write into existing objects.
        for (int i = 0; i < labelsInfo.length; i++) {
            labelsInfo[i] = new DrawLabelInfo();
        }
        
       // GLSurfaceView requires the client version, context factory and config chooser to be set
       // before setRenderer, so this order must be kept.
       setEGLContextClientVersion(2);
       
       if(translucent) {
          this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
       }
       setEGLContextFactory(new ContextFactory());
       // A translucent view needs an alpha channel and asks for exact 8-8-8-8 color. An opaque
       // view asks for exact 5-6-5 with no alpha.
       setEGLConfigChooser(translucent ? new ConfigChooser(8, 8, 8, 8, depth, stencil) : new ConfigChooser(5, 6, 5, 0, depth, stencil)); 
       // The renderer gets the same references this view holds. In the short constructor these are
       // still unset.
       renderer = new Renderer(this, mActivity, mContext, mMapLabels, mLabelsFrame, mLabels, mLabelsToDelete, mIcons, mPins, mWaypoints);
        
       setRenderer(renderer);
    }
    
    public void stopPanAnimation()
    {
      this.renderer.stopPanAnimation();
    }
    
  
  
  
  
    /*************************** CONTEXT FACTORY *****************************************************/
   private static class ContextFactory implements GLSurfaceView.EGLContextFactory
   {
     /**
      * Creates the ES 2.0 context by putting the client-version attribute and 2 into the attribute
      * list. Pending EGL errors are logged before and after creation so that any error from this
      * call can be told apart from earlier ones.
      */
     private static int EGL_CONTEXT_CLIENT_VERSION = 12440;
     
     public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
     {
       Log.w(TAG,"creating OpenGL ES 2.0 context");
       OpenGLView.checkEglError("Before eglCreateContext", egl);
       int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
       EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
       OpenGLView.checkEglError("After eglCreateContext", egl);
       return context;
     }
     
     public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        egl.eglDestroyContext(display, context);
     }
   }
   
   
   
   /*************************** CONFIG CHOOSER *****************************************************/
   private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser
   {
     /**
      * Stores the exact color sizes wanted and the minimum depth and stencil sizes.
      */
     public ConfigChooser(int r, int g, int b, int a, int depth, int stencil)
     {
       mRedSize = r;
       mGreenSize = g;
       mBlueSize = b;
       mAlphaSize = a;
       mDepthSize = depth;
       mStencilSize = stencil;
     }
     
     /**
      * Two passes: the first eglChooseConfig call passes a null array just to get the match count,
      * and the second fills an array of that size. The filter asks for at least 4 bits per color
      * and ES 2.0 rendering, and a count of zero throws IllegalArgumentException.
      */
     public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
     {
       int [] num_config = new int[1];
       egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);

       int numConfigs = num_config[0];

       if (numConfigs <= 0) {
         throw new IllegalArgumentException("No configs match configSpec");
       }

       EGLConfig[] configs = new EGLConfig[numConfigs];
       egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);
       return chooseConfig(egl, display, configs);
     }

     /**
      * Returns the first config whose depth and stencil are at least the requested sizes and whose
      * red, green, blue and alpha sizes match exactly, or null when none qualifies. For example,
      * with a 5-6-5-0 request and depth 0, an 8-8-8-8 config is skipped and a 5-6-5-0 config with
      * depth 16 is taken.
      */
     public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
     {
       for (EGLConfig config : configs)
       {
          int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
          int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
          if ((d < this.mDepthSize) || (s < this.mStencilSize)) {
            continue;
          }
          
          int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
          int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
          int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
          int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
          if ((r == this.mRedSize) && (g == this.mGreenSize) && (b == this.mBlueSize) && (a == this.mAlphaSize))
          {
             return config;
          }
      }
      return null;
   }
   
   /**
    * Reuses the one-element mValue buffer for every query. defaultValue is returned when the
    * attribute cannot be read.
    */
   private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue)
   {
     if (egl.eglGetConfigAttrib(display, config, attribute, this.mValue)) {
        return this.mValue[0];
     }
      
     return defaultValue;
   }
   
   /**
    * Logs the config count, then every attribute of each config in turn.
    */
   private void printConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
   {
     int numConfigs = configs.length;
     Log.w(TAG, String.format("%d configurations", new Object[] {Integer.valueOf(numConfigs) }));
     for (int i = 0; i < numConfigs; i++)
     {
        Log.w(TAG, String.format("Configuration %d:\n", new Object[] { Integer.valueOf(i) }));
        printConfig(egl, display, configs[i]);
     }
   }
   
  /**
   * attributes and names are parallel arrays, and the same index pairs each attribute with its
   * label. When a query fails, pending EGL errors are read off until the queue reports success.
   */
  private void printConfig(EGL10 egl, EGLDisplay display, EGLConfig config)
   {
     int[] attributes = { 12320, 12321, 12322, 12323, 12324, 12325, 12326, 12327, 12328, 12329, 12330, 12331, 12332, 12333, 12334, 12335, 12336, 12337, 12338, 12339, 12340, 12343, 12342, 12341, 12345, 12346, 12347, 12348, 12349, 12350, 12351, 12352, 12354 };String[] names = { "EGL_BUFFER_SIZE", "EGL_ALPHA_SIZE", "EGL_BLUE_SIZE", "EGL_GREEN_SIZE", "EGL_RED_SIZE", "EGL_DEPTH_SIZE", "EGL_STENCIL_SIZE", "EGL_CONFIG_CAVEAT", "EGL_CONFIG_ID", "EGL_LEVEL", "EGL_MAX_PBUFFER_HEIGHT", "EGL_MAX_PBUFFER_PIXELS", "EGL_MAX_PBUFFER_WIDTH", "EGL_NATIVE_RENDERABLE", "EGL_NATIVE_VISUAL_ID", "EGL_NATIVE_VISUAL_TYPE", "EGL_PRESERVED_RESOURCES", "EGL_SAMPLES", "EGL_SAMPLE_BUFFERS", "EGL_SURFACE_TYPE", "EGL_TRANSPARENT_TYPE", "EGL_TRANSPARENT_RED_VALUE", "EGL_TRANSPARENT_GREEN_VALUE", "EGL_TRANSPARENT_BLUE_VALUE", "EGL_BIND_TO_TEXTURE_RGB", "EGL_BIND_TO_TEXTURE_RGBA", "EGL_MIN_SWAP_INTERVAL", "EGL_MAX_SWAP_INTERVAL", "EGL_LUMINANCE_SIZE", "EGL_ALPHA_MASK_SIZE", "EGL_COLOR_BUFFER_TYPE", "EGL_RENDERABLE_TYPE", "EGL_CONFORMANT" };
     int[] value = new int[1];
    
     for (int i = 0; i < attributes.length; i++)
     {
        int attribute = attributes[i];
        String name = names[i];
        if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
           Log.w(TAG, String.format("  %s: %d\n", new Object[] { name, Integer.valueOf(value[0]) }));
        }
        else
        {
           while (egl.eglGetError() != EGL10.EGL_SUCCESS);
        }
     }
   }
   
   private static int EGL_OPENGL_ES2_BIT = 4;
   /**
    * Base filter for both chooseConfig passes, ended by EGL_NONE. The exact color match is then
    * done in code, not by EGL.
    */
   private static int[] s_configAttribs2 = { EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
   protected int mRedSize;
   protected int mGreenSize;
   protected int mBlueSize;
   protected int mAlphaSize;
   protected int mDepthSize;
   protected int mStencilSize;
   private int[] mValue = new int[1];


    }
   
   
  
   
   /*************************** RENDERER *****************************************************/
   public static class Renderer implements GLSurfaceView.Renderer{
       
       /**
        * Config copies of the view's references, set once in the constructor.
        */
       private GLText glText; 
       
       public Boolean needsToReloadWorld = true;
       public Boolean needsToTransferWorld = false;
       private Context mContext;
       private MapLabelsCollection mMapLabels;
       private FrameLayout mLabelsFrame;
       private DrawLabel[] mLabels;
       private DrawLabelsCollection mLabelsToDelete;
       private MapIcon[] mIcons;
       private MapIconsCollection mPins, mWaypoints;
       
       private float mDensity;
       
       /**
        * Fixed zoom bounds. The cur_ bounds used by getZoomToLoad start from them and are replaced
        * by the view's mapZoomLimits on each reloadMap.
        */
       private final int MAX_ZOOM = 21, MIN_ZOOM = 5;
       public int cur_max_zoom = MAX_ZOOM, cur_min_zoom = MIN_ZOOM;
       
       public float [] projectionMatrix = new float [16];
       public float [] modelView = new float [16];
       public float [] clipMatrix = new float [16];
       float [] labelW = new float [4];
       float [] labelWa = new float [4];
       float [] labelS = new float [4];
       float [] labelSa = new float [4];
       private Activity mActivity;
       private boolean mForceMapReload = false;
       /**
        * Starts at -1, which is neither day (1) nor night (0), until onSurfaceCreated or a frame
        * records the real mode.
        */
       public int mLastDayMode = -1;
       private int switchToClosestMapCounter = 0;
       /**
        * Loading state from the last drawFrame, kept so that only changes are reported to the
        * view.
        */
       private boolean mLoadingMap = false;
       /**
        * Map being shown. It starts from the user's selected map and is replaced by reloadMap.
        */
       private String curMapID = "";
       private OpenGLView mGlView;
       
       public void forceMapReload() {
           mForceMapReload = true;
       }
       
       private float[] mProjMatrix = new float[16];
       private float[] mVMatrix = new float[16];
       private float[] mVPMatrix = new float[16];
       
        /**
         * Stores the references, reads the selected map id from user settings, and reports that
         * map to the traffic alerts subscriber through mapHasChanged.
         */
        public Renderer(OpenGLView glView,Activity activity, Context context, MapLabelsCollection mapLabels, FrameLayout labelsFrame, DrawLabel[] labels, DrawLabelsCollection labelsToDelete, MapIcon[] icons, MapIconsCollection pins, MapIconsCollection waypoints) {

        	mGlView = glView;
            mActivity = activity;
            mContext = context;
            
            mMapLabels = mapLabels;
            mLabelsFrame = labelsFrame;
            mLabels = labels;
            mLabelsToDelete = labelsToDelete;
            mIcons = icons;
            mPins = pins;
            mWaypoints = waypoints;
            
            mDensity = mContext.getResources().getDisplayMetrics().density;
            
            curMapID = UserSettings.getSelectedMapID();
        	mapHasChanged();
        }
        
        /**
         * Clamps a zoom level to the current bounds. With zoom-redraw skipping on, it first rounds
         * down to a multiple of 3 and adds 1. For example, 14 gives 13, 15 gives 16, and 22 gives
         * 22, which is then clamped to 21. With a minimum of 5, 3 gives 1 and is clamped to 5.
         */
        private int getZoomToLoad(int z) {
       		if(UserSettings.getSkipZoomRedraw()) {
    			return Math.max(Math.min(((z + 0) / 3) * 3 + 1, cur_max_zoom), cur_min_zoom);
    		} else {
    			return Math.max(Math.min(z, cur_max_zoom), cur_min_zoom);
    		}
        }

        /**
         * Looks up the config for curMapID and passes its id and its version, formatted as a
         * decimal string, to the traffic alerts subscriber.
         */
        public void mapHasChanged()
        {
            MapConfig activeMap = sbNaviApplication.mapConfigs.itemWithID(curMapID);
            sbNaviApplication.trafficAlertsSubscriber.setCurrentMap(activeMap.configID, String.format("%d",activeMap.version));
        }
        
        /**
         * Frame order: pick the day mode, feed the position icon to the engine, draw, report
         * loading changes, read back camera values, project all markers, run the automatic map
         * switch on zoom change, redraw on a day-mode change, then notify the view. The
         * projections use the values the engine holds after drawing this frame.
         */
        @Override
        public void onDrawFrame(GL10 gl) {
        	
        	mGlView.mCurRenderTime = System.currentTimeMillis();
        	mGlView.mRenderTime = (float)(mGlView.mCurRenderTime - mGlView.mLastRenderTime) / 1000.0F;

            
        	int curDayMode = dayMode();
        	JNIBridge.setDayMode(curDayMode == 1 ? true :  false);
        	
        	// Sends the current position icon to the engine before drawing, so the frame shows the
        	// latest position.
        	JNIBridge.updateFrame(mGlView.mapIconPosition);
        	
            boolean loadingMap = JNIBridge.drawFrame(curDayMode == 1 ? true :  false);
        	
        	// Reports only transitions, so the view posts one notice when loading starts and one
        	// when it ends.
        	if(loadingMap != mLoadingMap) {
        		mLoadingMap = loadingMap;
        		mGlView.mapLoadingStatusChanged(loadingMap);
        	}
        	
        	// Index order is fixed: center, second center pair, zoom scale, zoom level, rotation,
        	// tilt, distance, screen width, screen height and aspect ratio.
        	JNIBridge.getCurrentValues(curModelValues);

            mapCenterX = curModelValues[0];
            mapCenterY = curModelValues[1];
            
            mapMtCenterX = curModelValues[2];
            mapMtCenterY = curModelValues[3];
            
            modelZoomScale = curModelValues[4];
            modelZoomLevel = (int)curModelValues[5];
            modelCurrentZoom = modelZoomLevel;
            modelRotation = curModelValues[6];
            modelTilt = curModelValues[7];
            modelDistance = curModelValues[8];
            
            screenW = curModelValues[9];
            screenH = curModelValues[10];
            screenAspectRatio = curModelValues[11];

			// Icon 0 is the position marker. Its world point and course are copied from
			// mapIconPosition every frame, so mIcons must have at least one element.
			mIcons[0].worldPoint.X               = mGlView.mapIconPosition.X;
			mIcons[0].worldPoint.Y			     = mGlView.mapIconPosition.Y;
			mIcons[0].worldPos.Course            = mGlView.mapIconPosition.Course;

            // Turns each icon's world point into screen coordinates for the overlay.
            for(int i = 0; i < numOfIcons; i++) { 
               JNIBridge.computeGlobalProjection(mIcons[i].worldPoint, mIcons[i].screenPos);
               if((i == 0) && (mGlView.trackState)) {
               	// Check if the icon is near the center of the map
              	   if((Math.abs(mIcons[0].screenPos.X - (float)(screenW / 2.0)) <= 3) && (Math.abs(mIcons[0].screenPos.Y - (float)(screenH / 2.0)) <= 3)) {
              		   // Force the icon at the center of the screen
              		   mIcons[0].screenPos.X = (float)(screenW / 2.0);
              		   // For example, with a screen width of 1080 the center X is 540. An icon at
              		   // 538.5 is within 3 pixels and is moved to exactly 540.
              		   mIcons[0].screenPos.Y = (float)(screenH / 2.0);
              	   }
               }
            }
            
            // Pins and waypoints are projected the same way as icons on every frame, using each
            // collection's current size.
            for(int i = 0; i < mPins.size(); i++) { 
            	MapIcon icon = mPins.get(i);
                JNIBridge.computeGlobalProjection(icon.worldPoint, icon.screenPos);
             }
            
            for(int i = 0; i < mWaypoints.size(); i++) { 
            	MapIcon icon = mWaypoints.get(i);
                JNIBridge.computeGlobalProjection(icon.worldPoint, icon.screenPos);
             }

            boolean mapSwitched = false;
            // The switch is checked only when the zoom level changes. At level 5 or lower a local
            // map gives way to any world map. At level 6 or higher a world map gives way to the
            // local map under the current center, if there is one.
            if(prevModelZoomLevel != modelZoomLevel) {
                if(UserSettings.getAutoMapSwitch()) {
                    MapConfig activeMap = sbNaviApplication.mapConfigs.activeConfig;
                    MapConfig worldMap = sbNaviApplication.mapConfigs.getAnyWorldMap();
                    String newMapID = null;
                    // Zoomed out far enough: switch to a world map
                    if(!activeMap.isWorldMap() && modelZoomLevel <= 5) {
                        newMapID = worldMap.configID;
                    }
                    // Zoomed in on a world map: switch to the local map under the center
                    if(newMapID == null && activeMap.isWorldMap() && modelZoomLevel >= 6) {
                        stMapPoint center = new stMapPoint(mapCenterX, mapCenterY);
                        MapConfig localMap = sbNaviApplication.mapConfigs.getNonWorldMapAt(center);
                        if(localMap != null) {
                            newMapID = localMap.configID;
                        }
                    }
                    // Saves the zoom and the newly selected map to settings before reloading, so
                    // they are kept.
                    if(newMapID != null) {
                        MapSettings.setLastMapZoom(modelZoomLevel);
                        MapSettings.saveSettings();
                        UserSettings.setSelectedMapID(newMapID);
                        UserSettings.saveSettings();
                        reloadMap(newMapID);
                        mapSwitched = true;
                    }
                }
                // Updated whether or not a switch happened, so the same zoom level never triggers
                // a second check.
                prevModelZoomLevel = modelZoomLevel;
            }

            // A day-mode change redraws the map unless a switch happened this frame, because
            // reloadMap has then already flagged a reload.
            if(!mapSwitched && mLastDayMode != curDayMode) {
            	JNIBridge.redrawMap();
            }
            
            mLastDayMode = curDayMode;
            
            mGlView.OnFrameRender();
            
            // Updated at the end of the frame but from the time taken at its start, so mRenderTime
            // measures from frame start to frame start.
            mGlView.mLastRenderTime = mGlView.mCurRenderTime;
        }
        
        
         /**
          * Copies in 1024-byte chunks until read returns -1 at end of stream. The caller closes
          * both streams.
          */
         private void copyFileStreams(InputStream in, OutputStream out)
                 throws IOException {
             byte[] buffer = new byte[1024];
             int read;
             while ((read = in.read(buffer)) != -1) {
                 out.write(buffer, 0, read);
             }
         }
         
         /**
          * Deletes any file already at the target, then copies the asset over. An IOException is
          * printed and not thrown, and the finally block closes both streams whether or not the
          * copy failed.
          */
         private void copyFileFromAssetsToDevice(String fromAssets, String toDevice_path, String toDevice_name)
         {
          AssetManager assetManager = mGlView.mActivity.getAssets();
          File outFile = new File(toDevice_path, toDevice_name);
          
          if(outFile.exists()) {
              outFile.delete();
          }
          
          if( ! outFile.exists())
          {
             InputStream in = null;
             FileOutputStream out = null;
             try
             {
                in = assetManager.open(fromAssets);
                out = new FileOutputStream(outFile);
                copyFileStreams(in, out);
                in.close();
                out.flush();
                out.close();
             } catch(IOException e) {
                e.printStackTrace();
             } finally {
                try { if (in != null) in.close(); } catch (IOException ignored) { }
                try { if (out != null) out.close(); } catch (IOException ignored) { }
             }
          }
         }
        
         private void debugTests() {
             return ;
         }
         
         private void initAssets() {
             return;
         }

       /**
        * Overwrites the day and night rules files in the maps directory with the copies from the
        * assets rules folder. This runs before the native surface is created and before every map
        * switch.
        */
       public void copyRulesFiles()
       {
        String rulesPath = "rules/";
        String destPath = sbNaviApplication.getStorageMapsDirPath();
        copyFileFromAssetsToDevice(rulesPath + "day.rules", destPath, "day.rules");
        copyFileFromAssetsToDevice(rulesPath + "night.rules", destPath, "night.rules");
       }

       
        
       // 1 = day, 0 = night
       private int dayMode()
       {
    	   // Auto mode uses the local clock: from 19:00 until just before 07:00 is night. For
    	   // example, 18:59:59 gives 18.9997 hours, which is day, and 06:30 gives 6.5, which is
    	   // night. Night mode is always night, and every other mode renders as day.
    	   int renderDayMode = 1;
    	   switch(UserSettings.getMapColorsMode()) {
    	   case Auto:
    		   Calendar now = Calendar.getInstance();
    		   double hr = (double)now.get(Calendar.HOUR_OF_DAY);
    		   double min = (double)(now.get(Calendar.MINUTE));
    		   double sec = (double)(now.get(Calendar.SECOND));
    		   double hours = hr * 1.0 + min / 60.0 + sec / 3600.0;
    		   if(hours >= 19.0 || hours < 7.0) {
    			   // Night
    			   renderDayMode = 0;
    		   }
    		   else {
    			   // Day
    			   renderDayMode = 1;
    		   }
    		   break;
    	   case Night:
    		   renderDayMode = 0;
    		   break;
    	   default:
    		   renderDayMode = 1;
    		   break;
    	   }
           return renderDayMode;
       }
       
       /**
        * Copies the rules files, switches the engine to the given map's config and map file, then
        * takes zoom bounds from the view's mapZoomLimits and flags a world reload. A null id skips
        * the engine switch but still updates the bounds and calls mapHasChanged.
        */
       public void reloadMap(String mapID) {
           
           copyRulesFiles();
           curMapID = mapID;
           if (mapID != null) {
               String mapBasePath = sbNaviApplication.getStorageMapsDirPath();
               String configName = curMapID;
               String mapName = curMapID + ".map";
               float zoom = MapSettings.lastMapZoom();
               stMapPoint center = MapSettings.lastMapPosition();
               
              JNIBridge.switchMap(mapBasePath, configName, mapName);
           }
           
           cur_min_zoom = mGlView.mapZoomLimits[0];
           cur_max_zoom = mGlView.mapZoomLimits[1];
           
           needsToReloadWorld = true;

           mapHasChanged();
       }

        
       /**
        * Passes the new surface size to the native engine.
        */
       @Override
       public void onSurfaceChanged(GL10 gl, int width, int height) {
          JNIBridge.surfaceChange(width, height);
       };
        
       int onSurfaceChangedPrevHash = -1;
       @Override
       public void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config)
       {
         Log.i(TAG,"onSurfaceCreated");
      
         copyRulesFiles();
         
         AssetManager assetManager = mContext.getAssets();
         if(curMapID != null) {
             String mapBasePath = sbNaviApplication.getStorageMapsDirPath();
             String configName = curMapID;
             String mapName = curMapID + ".map";
             float z = MapSettings.lastMapZoom();
             stMapPoint center = MapSettings.lastMapPosition();
             
             int originalSDKDayMode = dayMode();
             JNIBridge.setDayMode(originalSDKDayMode == 1 ? true :  false);
         	 mLastDayMode = originalSDKDayMode;
             JNIBridge.surfaceCreate(assetManager, mDensity, mActivity.getWindow().getDecorView().getWidth(), mActivity.getWindow().getDecorView().getHeight(), mapBasePath, configName, mapName, center, z);

             JNIBridge.getGLProgramsCompilationResults(sbNaviApplication.glProgramCompilationResults);
         }
       }
        
        /**
         * Called from the view's onPause and forwards the pause to the native engine.
         */
        public void onPause()
        {
          JNIBridge.surfacePaused();
        }
        
        public void stopPanAnimation() {
          JNIBridge.stopPanAnimation();
        }
        
      

    
       private byte[] LoadAsset(String assetName)
       {
           return null;
       }
   }
   
   /**
    * Reads EGL errors until the queue reports success and logs each one in hex with the prompt, so
    * one call also clears the queue.
    */
   private static void checkEglError(String prompt, EGL10 egl)
   {
     int error;
     while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
        Log.e(TAG, String.format("%s: EGL error: 0x%x", new Object[] { prompt, Integer.valueOf(error) }));
     }
   }
   
   /**
    * Reloads whatever map the user settings currently select.
    */
   public void reloadMap() {
	   String mapID = UserSettings.getSelectedMapID();
	   this.renderer.reloadMap(mapID);
   }
   
   /**
    * The tap point is turned into a map position before zooming in, so it refers to the view the
    * user tapped. The activity gets the new zoom and then the position, with Y passed before X.
    */
   private void onDoubleTap(MotionEvent event)
   {
     Point2D screenPoint = new Point2D(event.getX(), event.getY());
     Point2D geoPoint = new Point2D();

     JNIBridge.computeMapPositionFromScreen(screenPoint, geoPoint);
     float nZoom = JNIBridge.zoomIn();
     mActivity.mapZoomChanged(nZoom);
     mActivity.onMapDoubleTap(geoPoint.Y, geoPoint.X); 
   }

   /**
    * Turns the press point into a map position and passes it to the activity, with Y passed before
    * X.
    */
   void onLongPress(MotionEvent event)
   {
     Point2D screenPoint = new Point2D(event.getX(), event.getY());
     Point2D geoPoint = new Point2D();

     JNIBridge.computeMapPositionFromScreen(screenPoint, geoPoint);
     mActivity.onMapLongPress(geoPoint.Y, geoPoint.X); 
   }
    
    
   /**
    * Every event goes to the gesture detector first and then to multi-touch support. Single-finger
    * panning runs only when neither multi-touch has caught the event nor is a multi-touch gesture
    * under way. The method always returns true, so this view keeps getting the rest of each touch
    * sequence.
    */
   @Override
   public boolean onTouchEvent(MotionEvent event) {
	      long w;
	        
	      int action = event.getAction();

	      Boolean isDoubleClicked = Boolean.valueOf(this.gestureDetector.onTouchEvent(event));

	      boolean isMultiTouchCaught = this.multiTouch.onTouchEvent(event);

	      if ((isMultiTouchCaught) || (this.inMultitouchEvent))
	      {
	         // We just check for ACTION_UP at the end of this method. Other possible actions don't apply at this point.
	      }
	      else
	      {
	         switch (action) {

	            // Starts an inertial pan when the last move was under 0.3 seconds ago and tracking
	            // is off. The interval is clamped to at least 0.02 seconds. For example, a 10
	            // pixel step after 0.01 seconds becomes 10 / 0.02 = 500 pixels per second instead
	            // of 1000.
	            case MotionEvent.ACTION_UP:

	               inMultitouchEvent = false;

	               float x = event.getX();
	               float y = event.getY();

	               w = System.currentTimeMillis();
	               float deltaTime = ((float)(w - this.mLastMouseTime) / 1000.0F);

	               if ((deltaTime < 0.3D) && (this.mMouseTime > 0) && (!this.trackState))
	               {

	                  if(this.mMouseTime < 0.02) this.mMouseTime = 0.02f;
	                  inertialPanDelta.X /= this.mMouseTime;
	                  inertialPanDelta.Y /= this.mMouseTime;
	                  
	                  if(enableInertialGestures.booleanValue()==true) {
		                  inInertialPan = true;
	                  }
	                 
	               }
	               break;

	            // A new touch stops every kind of inertia and starts a new drag from this point.
	            case MotionEvent.ACTION_DOWN:
	              inInertialPan = false;
	              inInertialTilt = false;
	              inInertialZoom = false;
	              inInertialRotate = false;

	              this.startTouchX = event.getX();
	              this.startTouchY = event.getY();
	              
	              this.downTouchX = this.startTouchX;
	              this.downTouchY = this.startTouchY;
	              
	              mLastMouseTime = System.currentTimeMillis();
	              this.inertialPanDelta.X = 0.0f;
	              this.inertialPanDelta.Y = 0.0f;
	              
	              break;

	            // Each move pans by the offset from the previous event, with Y negated before
	            // panBy, and reports the engine's new center to the activity. In track state, a
	            // drag more than about 63 pixels from the down point, where 63 squared is about
	            // 4000, turns tracking off through the activity.
	            case MotionEvent.ACTION_MOVE:
	              w = System.currentTimeMillis();
	              this.mCurMouseTime = w;
	              this.mMouseTime = ((float)(w - this.mLastMouseTime) / 1000.0F);
	              this.mLastMouseTime = w;
	              float currentNavigatedX = event.getX();
	              float currentNavigatedY = event.getY();
	              
	              this.inertialPanDelta.X = (currentNavigatedX - this.startTouchX);
	              this.inertialPanDelta.Y = (currentNavigatedY - this.startTouchY);
	              
	              float deltaX = currentNavigatedX - this.downTouchX;
	              float deltaY = currentNavigatedY - this.downTouchY;
	              
	              if((this.trackState) && (deltaX * deltaX + deltaY * deltaY > 4000.0F) ) {
	            	  mActivity.setTrackState(false);
	              }
	              
	              if(this.trackState == false) {
		              stMapPoint worldPos = new stMapPoint();
		              JNIBridge.panBy(inertialPanDelta.X, -inertialPanDelta.Y, worldPos);
		              mActivity.mapCenterChanged(worldPos);
	              }
	              
	              this.startTouchX = currentNavigatedX;
	              this.startTouchY = currentNavigatedY;

	              break;

	            default:
	              break;
		      }
	        }
	        
	        // The flag is cleared on the final finger-up, so the next single-finger touch is
	        // handled as a pan again.
	        if ((this.inMultitouchEvent) && (action == MotionEvent.ACTION_UP)) {
	            this.inMultitouchEvent = false;
	        }

	      return true;
    }

	/**
	 * Called when a two-finger gesture starts. The tilt and zoom baselines are reset and the tilt
	 * timer is restarted. The rotation baseline keeps the angle gathered so far, and startAnglePt
	 * records the starting angle of the line between the fingers in degrees.
	 */
	@Override
	public void onGestureInit(MultiTouchSupport.GestureMode gestureMode, float x1, float y1, float x2, float y2) {
      startY = 0.0f;
      startZoom = 1.f;
      
      switch(gestureMode) 
      {
      case GESTURE_MODE_TILT:
         mLastTiltTime = System.currentTimeMillis();
         inertialTiltDelta.X = 0.0f;
         inertialTiltDelta.Y = 0.0f;
         break;
      default:
         break;
      }
      
      startAngle = lastAngle;
  	  startAnglePt = (float)Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
      
      this.inMultitouchEvent = true;
	}



	/**
	 * Turns the last step into a rate only when that step is less than 0.5 seconds old, so a
	 * gesture held still before release does not start inertia. Zoom keeps its last step factor as
	 * it is.
	 */
	@Override
	public void onGestureEnd(MultiTouchSupport.GestureMode gestureMode) {
		
		switch(gestureMode) {
		case GESTURE_MODE_TILT:
			if(mTiltTime < 0.5 && mTiltTime > 0) {
				this.inertialTiltDelta.Y /= this.mTiltTime;
				if(enableInertialGestures.booleanValue()==true)
					inInertialTilt = true;
			}
			break;
			
		case GESTURE_MODE_ROTATE:
			if(mRotateTime < 0.5 && mRotateTime > 0) {
				this.inertialRotateDelta.Y /= this.mRotateTime;
				if(enableInertialGestures.booleanValue()==true)
				    this.inInertialRotate = true;
			}
			break;
			
		case GESTURE_MODE_ZOOM:
			if(mZoomTime < 0.5 && mZoomTime > 0) {
				if(enableInertialGestures.booleanValue()==true)
					this.inInertialZoom = true;
			}
			break;
		default:
			break;
		}
	}
  

	/**
	 * The total rotation is startAngle - angle + startAnglePt, and only its change since the last
	 * call is applied. For example, with both baselines 0 and startAnglePt 30, angle 20 gives a
	 * total of 10 and a step of 10. A next angle of 25 gives a total of 5 and a step of -5.
	 */
	@Override
	public void OnRotate(int angle) {
		
		long w = System.currentTimeMillis();
        this.mCurRotateTime = w;
        this.mRotateTime = ((float)(w - this.mLastRotateTime) / 1000.0F);
        this.mLastRotateTime = w;
        
        this.inertialRotateDelta.X = (this.startAngle - (float)angle + startAnglePt);
  		this.inertialRotateDelta.Y = this.inertialRotateDelta.X - this.lastAngle;
	    
        JNIBridge.rotateBy(this.inertialRotateDelta.Y);
        
		this.lastAngle = this.inertialRotateDelta.X;
	}



	/**
	 * Uses a quarter of the vertical movement since the last call, divided by the screen density.
	 * For example, 40 pixels at density 2 gives a delta of 10 and tiltBy(5).
	 */
	@Override
	public void OnTilt(float y) {
		
        long w = System.currentTimeMillis();
        this.mCurTiltTime = w;
        this.mTiltTime = ((float)(w - this.mLastTiltTime) / 1000.0F);
        this.mLastTiltTime = w;
	    
        this.inertialTiltDelta.Y = ((y - this.startY) / 4.0f);
        JNIBridge.tiltBy(this.inertialTiltDelta.Y / (mDensity));
        this.startY = y;
    };
    
    /**
     * Gesture baselines shared by the zoom, tilt and rotate callbacks. They are reset by
     * onGestureInit and resetRotation.
     */
    float lastDist = 0.0f, startZoom = 1.0f, startY = 0.0f;
    float startAnglePt = 0.0f, lastAngle = 0.0f;
    /**
     * True from onGestureInit until the final ACTION_UP. While it is set, onTouchEvent skips its
     * own single-finger handling.
     */
    boolean inMultitouchEvent = false;
    float startAngle;
    

	public void panTest(float dx, float dy) {
	}
	
}
