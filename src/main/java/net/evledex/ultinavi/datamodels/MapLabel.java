/*
 * Builds a map text label once, pre-rendering its text with a background-colored shadow into an
 * offscreen bitmap, then fades and places that bitmap every frame. The constructor derives font
 * size and colors from type, minimum zoom and rule index, builds the paint, measures the text and
 * renders the bitmap, in that order, since each step reads what the previous one set. Per frame,
 * update reads the public screenPos and screenAngleVector fields, advances the fade and rebuilds
 * the transform, and draw then paints the bitmap. Hiding fades the label out until show fades it
 * back in; removal fades it out and then raises readyToRemove.
 */
package net.evledex.ultinavi.datamodels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

//------------------------------------------------------------------------------------------------
public class MapLabel {
    /**
     * Font size before density and screen scaling is clamped to this range in formatLabel.
     */
    public static final int    MIN_LABEL_FONT_SIZE = 9;
    public static final int    MAX_LABEL_FONT_SIZE = 16;

    /**
     * Values in density-independent units; initPaint multiplies both by the display density, and
     * initBitmap pads the bitmap by both.
     */
    public static final float  SHADOW_RADIUS = 1.5f;
    public static final float  SHADOW_OFFSET = 1.0f;

    // Colors
    public static final int colorDay_ForeBasic = 0xFF000000;
    public static final int colorDay_Background = 0xFFFFFFFF;
    public static final int colorDay_ForeCountry = 0xFF338033;
    public static final int colorDay_ForeCity = 0xFF404040;
    public static final int colorDay_ForeCapital = 0xFF3366CC;

    public static final int colorNight_ForeBasic = 0xFFAAAAAA;
    public static final int colorNight_Background = 0xFF000000;
    public static final int colorNight_ForeCountry = 0xFF338033;
    public static final int colorNight_ForeCity = 0xFF404040;
    public static final int colorNight_ForeCapital = 0xFF3366CC;

    public static final double LOG2 = Math.log(2.0);


    public  String  mText;
    /**
     * Set in degrees by the constructor; worldAngleRad and worldAngleVector are derived from it
     * once and are not recomputed if it changes later.
     */
    public  float   worldAngle = 0.0f;
    public  float   worldAngleRad = 0.0f;
    /**
     * screenAngle (degrees) and screenAngleRad are rewritten by every update call and feed the
     * rotation stored in matrix.
     */
    public  float   screenAngle = 0.0f;
    public  float   screenAngleRad = 0.0f;
    public  final Point2D mapPos = new Point2D();
    public  final Point2D worldPos = new Point2D();
    public  final Point2D screenPos = new Point2D();
    public  final Point2D worldAngleVector = new Point2D();
    /**
     * Read by update to derive the on-screen rotation; only its direction matters, since atan2
     * ignores its length.
     */
    public  final Point2D screenAngleVector = new Point2D();

    /**
     * Tight glyph bounds in pixels from measureText; the halves center the bitmap on screenPos.
     */
    public  final Size2D    textSize = new Size2D();
    public  final Size2D    textSizeHalf = new Size2D();

    private int             mRuleIdx =  0;
    private int             mMinZoom = 0;
    private int             mMaxZoom = 0;
    private int             mType = DrawLabelInfo.DrawTemplateType.DrawTemplateTypeUnknown.ordinal();
    private float           mFontSize = 12;

    private Boolean         mDayMode = true;

    private int             mForeColor = 0xFF000000;
    private int             mBackColor = 0xFFFFFFFF;

    /**
     * Set only by update, so draw paints nothing until update has run at least once.
     */
    public boolean          hasValidPosition = false;
    private boolean         isRemoving = false;
    /**
     * Becomes true once a removal fade reaches zero alpha; nothing in this class resets it.
     */
    public  boolean         readyToRemove = false;
    private boolean         isHidden = false;

    /**
     * Fade level in [0, 1]; a new label starts fully transparent and fades in through update.
     */
    public  float           alpha = 0.0f;
    private float           mShadowRadius = MapLabel.SHADOW_RADIUS;
    private float           mShadowOffset = MapLabel.SHADOW_OFFSET;

    public  int             radiusScale;
    /**
     * Equals log2(radiusScale) + 1, e.g. a scale of 8 gives 3 + 1 = 4; a scale of 0 gives negative
     * infinity.
     */
    public  double          radiusScaleLog2;

    private float           mCombinedFontMagnification;
    private float           mDensity;

    private Paint           mTextPaint;

    private Bitmap          bmp;
    private Paint           bmpPaint;
    /**
     * Reused on every frame: update resets it and rebuilds the translate and rotate steps.
     */
    private Matrix          matrix = new Matrix();


    //------ Constructor ---------------------------------------------------------------------------
    public MapLabel( String aLabel, float aWorldX, float aWorldY, float aLongitude, float aLatitude, float aAngle, int aRuleIdx, int aMinZoom, int aMaxZoom, int aType, int aScale, int aDayMode  ) {
        mText = aLabel;
        mRuleIdx = aRuleIdx;
        mMinZoom = aMinZoom;
        mMaxZoom = aMaxZoom;
        mType = aType;
        radiusScale = aScale;
        radiusScaleLog2 = Math.log ( (double)aScale ) / LOG2 + 1;

        mDayMode = aDayMode != 0;

        mapPos.X = aLongitude;
        mapPos.Y = aLatitude;

        worldPos.X = aWorldX;
        worldPos.Y = aWorldY;

        worldAngle = aAngle;
        // Degrees to radians, then to a unit vector, e.g. 90 degrees gives roughly (0, 1).
        worldAngleRad = (float) (worldAngle * Math.PI / 180.0f);
        worldAngleVector.X = (float) Math.cos(worldAngleRad);
        worldAngleVector.Y = (float) Math.sin(worldAngleRad);

        // Both must be set before initPaint, which multiplies the text size by them.
        mCombinedFontMagnification = sbNaviApplication.getCombinedFontMagnification();
        mDensity = sbNaviApplication.resourcesDisplayMetrics().density;

        // Order matters: colors and font size feed the paint, the paint's text size feeds the
        // measurement, and the measurement sizes the bitmap.
        formatLabel();
        initPaint();
        measureText();
        initBitmap();
    }


    //------ Choose font size and colors depending on label type and rule idx ---------------------
    private void formatLabel() {
        double fontSize = 1.0;

        // Only types 3 and 5 get a zoom-dependent size; any other type keeps 1.0 and is clamped up
        // to the minimum. Example: type 3 at min zoom 10 gives 18 - 5 = 13; type 5 at min zoom 10
        // gives 22 - 10 - 4 = 8, raised to 9.
        if      ( mType == 3 )
            fontSize = 18.0 - (double)mMinZoom / 2.0;
        else if ( mType == 5 )
            fontSize = 22.0 - (double)mMinZoom / 1.0 - 4.0;

        mFontSize = (float) Math.min( Math.max( fontSize, MIN_LABEL_FONT_SIZE ), MAX_LABEL_FONT_SIZE );

        // The rule index picks the foreground color for day or night mode; indexes other than 105
        // to 107 get the basic color.
        if ( mRuleIdx == 105 ) // green
        {
            mForeColor = mDayMode ? colorDay_ForeCountry : colorNight_ForeCountry;
        }
        else if ( mRuleIdx == 106 ) // blue
        {
            mForeColor = mDayMode ? colorDay_ForeCapital : colorNight_ForeCapital;
        }
        else if ( mRuleIdx == 107 ) // dark gray
        {
            mForeColor = mDayMode ? colorDay_ForeCity : colorNight_ForeCity;
        }
        else
            mForeColor = mDayMode ? colorDay_ForeBasic : colorNight_ForeBasic;

        // The background color becomes the shadow color, giving the text a halo against the map.
        mBackColor = mDayMode ? colorDay_Background : colorNight_Background;
    }

    //------ Initialize drawing paint -------------------------------------------------------------
    private void initPaint() {
        mTextPaint = new Paint();

        mTextPaint.setColor(mForeColor);

        Typeface typeFace = Typeface.create("sans serif", Typeface.NORMAL);
        mTextPaint.setTypeface(typeFace);

        // Sums screen width and height in inches from the display metrics.
        double screenSizeFactor = ( sbNaviApplication.resourcesDisplayMetrics().widthPixels /
                       sbNaviApplication.resourcesDisplayMetrics().xdpi ) +
                     ( sbNaviApplication.resourcesDisplayMetrics().heightPixels /
                       sbNaviApplication.resourcesDisplayMetrics().ydpi  );
        // Averages the two dimensions, divides by 3.25 and takes the square root, so text grows
        // slowly with screen size; e.g. a 3 by 5 inch screen gives sqrt(4 / 3.25), about 1.11.
        screenSizeFactor = Math.sqrt(screenSizeFactor / 2.0 / 3.25 );
        // Pixel size = density x font magnification x screen factor x clamped font size.
        mTextPaint.setTextSize ( mDensity * mCombinedFontMagnification * (float) screenSizeFactor * mFontSize );
        mTextPaint.setAntiAlias(true);

        mShadowRadius = MapLabel.SHADOW_RADIUS * mDensity;
        mShadowOffset = MapLabel.SHADOW_OFFSET * mDensity;
        // Shadow uses the background color with equal x and y offsets, both scaled to pixels.
        mTextPaint.setShadowLayer(mShadowRadius, mShadowOffset, mShadowOffset,  mBackColor);
    }

    //------ Measure current text size -------------------------------------------------------------
    private void measureText() {
        Rect bounds = new Rect();
        // getTextBounds returns the tight box around the drawn glyphs, which can be smaller than
        // the font's full line height.
        mTextPaint.getTextBounds(mText, 0, mText.length(), bounds);
        textSize.Width = bounds.width();
        textSize.Height = bounds.height();
        textSizeHalf.Width = textSize.Width / 2.0f;
        textSizeHalf.Height = textSize.Height / 2.0f;
    }

    //------ Init bitmap ---------------------------------------------------------------------------
    private void initBitmap() {
        // Both axes are padded by shadow radius plus offset so the shifted shadow is not clipped;
        // ceil rounds fractional pixel sizes up.
        bmp = Bitmap.createBitmap( (int ) Math.ceil( textSize.Width + mShadowRadius + mShadowOffset),
                (int) Math.ceil(textSize.Height + mShadowRadius + mShadowOffset),
                Bitmap.Config.ARGB_8888);
        Canvas bmpCanvas = new Canvas(bmp);
        // Text starts at x 0 with its baseline at the measured height, so glyphs above the
        // baseline fill the bitmap from the top.
        bmpCanvas.drawText(mText, 0, textSize.Height, mTextPaint);

        // Carries only the fade alpha when the bitmap is drawn.
        bmpPaint = new Paint();
    }

    // Initiate text removal by starting an alpha animation
    //
    public void initiateRemoval() {
        // Once set, no method here clears it; update fades the label out and then sets
        // readyToRemove.
        this.isRemoving = true;
    }

    // Update on each frame - must be called on each frame update
    // First, text must be measured and drawn on a bitmap.
    // Then, an alpha animation is needed to initialize text visibility
    public void update( int aDisplayStyle, float aTiltFraction, float aAlphaVelocity ) {

        // Alpha animation
        if ( this.isRemoving  ||  this.isHidden ) {
            // Fades out by aAlphaVelocity per call and clamps at zero; only removal, not hiding,
            // marks the label ready to remove. E.g. with velocity 0.25, a fully visible label
            // reaches zero on the fourth call.
            if ( this.alpha > 0.0f ) this.alpha = this.alpha - aAlphaVelocity;
            if ( this.alpha <= 0.0f ) {
                this.alpha = 0.0f;
                if ( this.isRemoving ) this.readyToRemove = true;
            }
        }
        else {
            // Fades in while neither hidden nor removing, clamped at 1.
            if ( this.alpha < 1.0f ) this.alpha = this.alpha + aAlphaVelocity;
            if ( this.alpha > 1.0f ) this.alpha = 1.0f;
        }

        // Update screen rotation
        switch ( aDisplayStyle ) {
            case 0: // Automatic horizontal - Keep text always at horizontal, even in heading up mode
                // atan2 gives the vector's angle in (-pi, pi]; it is negated, and the loops below
                // fold it into [-pi/2, pi/2] by adding or subtracting pi so the text never renders
                // upside down. E.g. atan2 of 2.5 gives -2.5, which becomes -2.5 + pi, about 0.64.
                this.screenAngleRad = - (float)Math.atan2 ( screenAngleVector.Y, screenAngleVector.X );

                while ( screenAngleRad > Math.PI/2 )
                    screenAngleRad -= Math.PI;

                while ( screenAngleRad < -Math.PI/2 )
                    screenAngleRad += Math.PI/1;

                break;

            case 1: // Automatic following angle
                this.screenAngleRad = - (float)Math.atan2 ( screenAngleVector.Y, screenAngleVector.X );

                while ( screenAngleRad > Math.PI/2 )
                    screenAngleRad -= Math.PI;

                while ( screenAngleRad < -Math.PI/2 )
                    screenAngleRad += Math.PI;

                // Scaling by the tilt fraction means 0 leaves the text unrotated and 1 applies the
                // full folded angle.
                this.screenAngleRad = this.screenAngleRad * aTiltFraction;
                break;

            default:
                // Any other display style draws the label unrotated.
                this.screenAngleRad = 0;
                break;
        }

        this.screenAngle = (float) ( (double) this.screenAngleRad * 180 / Math.PI) ;

        // Maps alpha in [0, 1] to 0 to 255 with rounding, e.g. 0.5 gives 128.
        this.bmpPaint.setAlpha( (int)(alpha * 255.0f + 0.5) );

        this.matrix.reset();
        // Translating first puts the bitmap's center on screenPos; the rotation pivot is screenPos
        // in screen coordinates, so the rotation must come after the translation.
        this.matrix.postTranslate(screenPos.X - textSizeHalf.Width, screenPos.Y - textSizeHalf.Height);
        this.matrix.postRotate(screenAngle, screenPos.X, screenPos.Y);

        this.hasValidPosition = true;
    }

    // Draw (this method should check for visibility and exhaustion...)
    public void draw ( Canvas aCanvas ) {
        // Skips drawing before the first update and while the label is fully transparent.
        if ( this.hasValidPosition )
            if ( this.alpha > 0 )
                aCanvas.drawBitmap(this.bmp, this.matrix, this.bmpPaint);
    }

    // Whether text should be drawn or not (alpha = 0 means 0% visible)
    // Warning: this does not mean that text will be seen: other labels might be drawn over this.
    public boolean shouldDraw() {
        return this.alpha > 0;
    }

    /**
     * A hidden label fades to zero alpha but is not marked for removal; show lets update fade it
     * back in.
     */
    public void hide() {
        this.isHidden = true;
    }

    public void show() {
        this.isHidden = false;
    }

    // Resets the world position to the origin
    public void recalculateWorldPosition() {
        // Builds the zero point through a temporary Point2D and copies it into worldPos; mapPos
        // and the world angle keep their values.
        float[] mapPoint = {0.0f, 0.0f};
        Point2D temp = new Point2D();
        temp.X = mapPoint[0];
        temp.Y = mapPoint[1];
        this.worldPos.X = temp.X;
        this.worldPos.Y = temp.Y;
    }

}


// End of file /////////////////////////////////////////////////////////////////////////////////////
