package net.evledex.ultinavi.datamodels;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import net.evledex.ultinavi.R;

/**
 * A map label drawn as a rotated AngledTextView inside a shared FrameLayout.
 * DrawLabelsCollection.updateLocations fills screenPos and screenAngleVector, and update() reads
 * them.
 */
public class DrawLabel {

	/**
	 * These bounds are applied in formatLabel before magnification and density scaling, so the
	 * final text size can fall outside 9..16.
	 */
	public static final int MIN_LABEL_FONT_SIZE = 9;
	public static final int MAX_LABEL_FONT_SIZE = 16;

	public static final int colorDay_ForeBasic = 0xFF000000;
	public static final int colorDay_ForeCity = 0xFF404040;
	public static final int colorDay_ForeCapital = 0xFF3366CC;
	public static final int colorDay_ForeCountry = 0xFF338033;
	public static final int colorNight_ForeBasic = 0xFFAAAAAA;
	public static final int colorNight_ForeCity = 0xFF404040;
	public static final int colorNight_ForeCapital = 0xFF3366CC;
	public static final int colorNight_ForeCountry = 0xFF338033;

	public AngledTextView mTextView = null;
	private FrameLayout mFrameLabels;
	private Context mContext;
	private String mText;
	public float worldAngle = 0.f;
	public float worldAngleRad = 0.f;
	public float screenAngle = 0.f;
	public float screenAngleRad = 0.f;

	public final Point2D mapPos = new Point2D(); // Position in Lon/Lat
	public final Point2D worldPos = new Point2D(); // Position in Open GL World Space
	public final Point2D screenPos = new Point2D(); // Position in Screen (City Center on Screen)
	public final Point2D worldAngleVector = new Point2D(); // In Opengl world space
	public final Point2D screenAngleVector = new Point2D(); // In screen space

	public final Size2D textSize = new Size2D();

	private int mRuleIdx = 0;
	private int mMinZoom = 0;
	private int mMaxZoom = 0;
	private int mType = DrawLabelInfo.DrawTemplateType.DrawTemplateTypeUnknown.ordinal();
	private double mFontSize = 12;
	private Boolean mDayMode = true;
	private int mForeColor = colorDay_ForeBasic;

	/**
	 * Builds the text view, measures it and adds it to frameLabels hidden. worldAngleDeg is in
	 * degrees, and any non-zero dayMode means day colours.
	 */
	public DrawLabel(Context context, FrameLayout frameLabels,
			String aString, float x, float y,
			float mapx, float mapy,
			float worldAngleDeg,
			int ruleIdx,
			int minZoom, int maxZoom, int type, int dayMode) {

		mContext = context;
		mFrameLabels = frameLabels;
		mText = aString;
		
		mRuleIdx = ruleIdx;
		mMinZoom = minZoom;
		mMaxZoom = maxZoom;
		mType = type;
		mDayMode = (dayMode != 0);
		
		mapPos.X = mapx;
		mapPos.Y = mapy;

		worldPos.X = x;
		worldPos.Y = y;
		worldAngle = worldAngleDeg;
		// Degrees to radians, e.g. 90 gives about 1.5708. The (cos, sin) vector below then points
		// along the label, so 90 gives (0, 1).
		worldAngleRad = (float) (worldAngle * Math.PI / 180.f);

		worldAngleVector.X = (float) Math.cos(worldAngleRad);
		worldAngleVector.Y = (float) Math.sin(worldAngleRad);

		// Must run before the view is created, because it sets mFontSize and mForeColor, which are
		// read just below.
		formatLabel();

		// Size of writting
		float roadLabelsFontSize = mContext.getResources().getDimension(R.dimen.font_size_road_labels);
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int widthPixels = dm.widthPixels;
		float dpi = dm.xdpi;
		float adjustedFontSize = (float) mFontSize;

		// Crea un AngledTextView que desarrolla el texto inclinado

		mTextView = new AngledTextView(context);

		mTextView.setText(mText);
		mTextView.setTextColor(mForeColor);
		mTextView.setSingleLine(true);
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, adjustedFontSize
				* 11.f / 11.f);

		// setup the parameters for the FrameLayout
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = 0;
		params.topMargin = 0;
		mTextView.setLayoutParams(params);
		// Kept invisible until update() has positioned and rotated it, so it does not appear at
		// the frame's top-left first.
		mTextView.setVisibility(View.INVISIBLE);

		// Get Sze and put in textSize
		mTextView.measure(0, 0);
		textSize.Width = mTextView.getMeasuredWidth();
		textSize.Height = mTextView.getMeasuredHeight();
		frameLabels.addView(mTextView);
	}
	
	/**
	 * Derives mFontSize from the template type and min zoom, and mForeColor from the rule index
	 * and day/night mode. Types other than 3 and 5 start at 1.0, so they end at the minimum of 9
	 * before scaling.
	 */
	private void formatLabel() {
		
		double fontSize;
		double minZoomLevel;
		
		minZoomLevel = mMinZoom;
		// Font size depends on the template type and the minimum zoom level
		switch (this.mType) {
			case 3:
				// e.g. minZoom 10 gives 18 - 5 = 13.
				fontSize = 18 - (minZoomLevel / 2.0);
				break;
			case 5:
				// e.g. minZoom 10 gives 22 - 10 - 4 = 8, which the clamp below raises to 9.
				fontSize = 22 - (minZoomLevel / 1.0);
				fontSize -= 4;
				break;
			default:
				fontSize = 1.0;
				break;		
		}
		
		// Size of writting
		Resources r = sbNaviApplication.resources();
		float densityDamping = 0.5f;
		// Half-damped density: 1 gives 1.0, 2 gives 1.5, 3 gives 2.0. Dividing by it stops sp text
		// from growing fully with density, e.g. 12 * 1.25 / 1.5 = 10 sp at factor 1.
		float dampedDensity = ((r.getDisplayMetrics().density - 1.0f) * densityDamping) + 1.0f;
		
		fontSize = Math.min(Math.max(fontSize, MIN_LABEL_FONT_SIZE), MAX_LABEL_FONT_SIZE);
		fontSize = UserSettings.getLabelsMagnificationFactor().toFactor() * 1.25 * fontSize;
		fontSize /= dampedDensity; 
		
		// Rule indexes 105, 106 and 107 pick the country, capital and city colours, and every
		// other index uses the basic colour. Only the basic colour differs between day and night.
		this.mFontSize = fontSize;

		// Complete with color
		// Colors per label type
		if (mRuleIdx == 105) {
			// Country
			if (this.mDayMode) {
				// Day
				this.mForeColor = this.colorDay_ForeCountry;
			} else {
				// Night
				this.mForeColor = this.colorNight_ForeCountry;
			}
		} else if (mRuleIdx == 106) {
			// Capital
			if (this.mDayMode) {
				// Day
				this.mForeColor = this.colorDay_ForeCapital;
			} else {
				// Night
				this.mForeColor = this.colorNight_ForeCapital;
			}
		} else if (mRuleIdx == 107) {
			// City
			if (this.mDayMode) {
				// Day
				this.mForeColor = this.colorDay_ForeCity;
			} else {
				// Night
				this.mForeColor = this.colorNight_ForeCity;
			}
		} else {
			// Resto de labels
			if (this.mDayMode) {
				// Day
				this.mForeColor = this.colorDay_ForeBasic;
			} else {
				// Night
				this.mForeColor = this.colorNight_ForeBasic;
			}
		}		
	}

	/**
	 * Called both by DrawLabelsCollection.empty() and at the end of the fade-out.
	 */
	public void removeFromFrame() {
		// Eliminamos el elemento que crea asociado a los labels
		if (mFrameLabels != null && mTextView != null) {
			mFrameLabels.removeView(mTextView);
		}
	}

	/**
	 * Turns screenAngleVector into an on-screen rotation and places the view. viewMode 0 is 2D, 1
	 * is 3D with tilt applied, and any other value draws the label unrotated.
	 */
	public void update(int viewMode, float tiltFactor) {
		// La screenAngle se calcula al final, combinando worldAngle, modo 2d o
		// 3d y tiltAngle
		float SavedScreenAngle = screenAngle;

		// atan2 is negated because screenAngleVector has Y pointing up, while view rotation is
		// clockwise in screen space.
		switch (viewMode) {

		case 0:
			// 2D

			// Rotamos la rotacin calculada en -fCurrentMapRot
			screenAngleRad = -(float) Math.atan2(screenAngleVector.Y,
					screenAngleVector.X);
			break;

		case 1:
			// 3D

			// Rotamos la rotacin calculada
			screenAngleRad = -(float) Math.atan2(screenAngleVector.Y,
					screenAngleVector.X);
			break;

		default:
			screenAngleRad = 0.f;
			break;
		}

		// Adaptamos los ngulos, segn vayan rotando
		while (screenAngleRad > Math.PI / 2.0f) {
			// Folding by pi keeps the angle in [-pi/2, pi/2] so text never reads upside down, e.g.
			// 120 degrees becomes -60.
			screenAngleRad -= Math.PI;
		}
		while (screenAngleRad < -Math.PI / 2.0f) {
			screenAngleRad += Math.PI;
		}

		// Aqu se le da la inclinacin
		if (viewMode == 1) {
			// Applied after folding, so the angle stays within plus or minus 90 degrees only while
			// tiltFactor is at most 1.
			screenAngleRad = screenAngleRad * tiltFactor;
		}

		// Convertimos los screenAngleRad a Grados entre -90 y +90
		screenAngle = (float) (((double) screenAngleRad * 180.0) / Math.PI);

		// Test 2 para mover el labal a su posicion correcta

		// Cuando tenemos una rotacin hay que mover el label y corregir donde se
		// pinta

		float clearScreenX = (screenPos.X)
				- ((float) Math.cos(screenAngleRad) * textSize.Width)
				- ((float) Math.sin(screenAngleRad) * textSize.Height);
		float clearScreenY = (screenPos.Y)
				- ((float) Math.sin(screenAngleRad) * textSize.Width)
				+ ((float) Math.cos(screenAngleRad) * textSize.Height);

		// Si es una version anterior a API 11 estamos en modo de rotacion
		// personalizado
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// View.setRotation needs API 11, so below it AngledTextView rotates its own drawing.
			mTextView.useCustomRotation = true;

			// Aplicamos las posiciones de una forma un poco mas complicada, ya
			// que se estan haciendo transficiones con respecto al centro del
			// label o de la View-TextLabel...
			int newMarginLeft = (int) (screenPos.X - textSize.Width);
			int newMarginTop  = (int) (screenPos.Y - textSize.Width);

			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTextView
					.getLayoutParams();
			
			// Layout params are reassigned only when a margin changes, avoiding a relayout on
			// every update.
			if ( (params.leftMargin != newMarginLeft) ||
					 (params.topMargin != newMarginTop) ) {
				params.leftMargin = newMarginLeft;
				params.topMargin = newMarginTop;
	
				// Posicin TOP-LEFT
				params.gravity = Gravity.TOP;
				// A square box of side twice the text width, centred on screenPos, leaves room for
				// the text at any rotation.
				params.height = (int) (textSize.Width * 2);
				params.width = params.height;
	
				mTextView.setLayoutParams(params);
			}
		}
		else {
			// Si es superior a API 11...

			// The view rotates itself, no custom rotation needed
			mTextView.useCustomRotation = false;
	
			// Aplicamos las posiciones de una forma un poco mas complicada, ya
			// que se estan haciendo transficiones con respecto al centro del
			// label o de la View-TextLabel...
			//
			double x = (double) (screenPos.X) - (double) (textSize.Width) / 2.0;
			// Puts the view's centre on screenPos, which setRotation pivots around by default.
			// e.g. screenPos (200, 300) with text 80x20 gives (160, 290).
			double y = (double) (screenPos.Y) - (double) (textSize.Height) / 2.0;
	
			mTextView.setTranslationX((int) (x));
			mTextView.setTranslationY((int) (y));
		}

		// Hacemos visible al label
		mTextView.setVisibility(View.VISIBLE);

		// Nos aseguramos de tener el angulo aplicado
		if (SavedScreenAngle != this.screenAngle) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				mTextView.setAngle(this.screenAngle);
			} else {
				mTextView.setRotation(this.screenAngle);
			}
		}
	}

	public void recalculateWorldPosition() {

		float[] resultTransformedPoint = { 0, 0 }; // position in x and y

		Point2D inpoint = new Point2D();
		inpoint.X = resultTransformedPoint[0];
		inpoint.Y = resultTransformedPoint[1];

		worldPos.X = inpoint.X;
		worldPos.Y = inpoint.Y;

	}
}
