package net.evledex.ultinavi.datamodels;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import java.util.ArrayList;

/**
 * Labels sharing one label frame. Their views leave the frame through empty() or at the end of a
 * fade-out.
 */
public class DrawLabelsCollection extends ArrayList<DrawLabel> {

	private static final long serialVersionUID = 8635038136404430226L;

	public DrawLabelsCollection() {

	}

	/**
	 * Each view is detached before clearing, so no text view stays in the frame without a list
	 * entry.
	 */
	public void empty() {
		for (DrawLabel d : this)
			d.removeFromFrame();
		this.clear();
	}

	public int count() {
		return this.size();
	}
	
	/**
	 * An out-of-range index returns null instead of throwing.
	 */
	public DrawLabel itemAt(int index) {
		if (index < 0 || index >= this.count())
			return null;
		else
			return this.get(index);
	}

	/**
	 * Takes the first count entries of source, so count must not exceed source.length. The labels
	 * are shared, not copied.
	 */
	public void transferFromArray(DrawLabel[] source, int count) {
		// Borramos los antiguos
		empty();
		// Metemos los nuevos copiando la referencia
		for (int i = 0; i < count; ++i) {
			DrawLabel aLabel = source[i];
			this.add(aLabel);

			// Now start to fade out the label
			Animation fadeoout = new AlphaAnimation(1.0f, 0.0f);

			fadeoout.setStartOffset(0);
			// An 800 ms fade from fully opaque to transparent.
			fadeoout.setDuration(800);
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(fadeoout);
			fadeoout.setAnimationListener(new FadeOutAnimationListener(aLabel));
			// start fade out of the text.
			aLabel.mTextView.setAnimation(fadeoout);
		}
		// We update the world positions for all the labels
		this.recalculateWorldPosition();
	}

	public void recalculateWorldPosition() {

		// Le pedimos calcule las coordenadas del mundo y no de la pantalla
		Object[] drawings = this.toArray();
		for (int i = 0; i < drawings.length; ++i) {
			DrawLabel g = (DrawLabel) drawings[i];
			g.recalculateWorldPosition();
		}
	}

	public class FadeOutAnimationListener implements Animation.AnimationListener {
		DrawLabel label = null;
		
		public FadeOutAnimationListener(DrawLabel lbl) {
			label = lbl;
		}
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Cuando ya ha cerrado el label lo quitamos de pantalla.
			label.removeFromFrame();
		}

	}

	/**
	 * Projects each label's world position, and a point one unit along its world angle, through
	 * the column-major 4x4 matrix (element [col*4+row]). It then maps the result to pixels for
	 * updateInScreen.
	 */
	public void updateLocations(float[] currentModelViewProjectionMatrix,
			float width, float height) {

		float inpoint[] = { 0, 0, 0, 1.f };
		float inpoint_1[] = { 0, 0, 0, 1.f };
		float outpoint[] = { 0, 0, 0, 0 };
		float outpoint_1[] = { 0, 0, 0, 0 };
		float point[] = { 0, 0, 0 };

		Object[] labels = this.toArray();
		for (int i = 0; i < labels.length; ++i) {
			DrawLabel g = (DrawLabel) labels[i];

			// Le pedimos calcule las coordenadas del mundo y no de la pantalla
			inpoint[0] = g.worldPos.X;
			inpoint[1] = g.worldPos.Y;

			inpoint_1[0] = g.worldPos.X + g.worldAngleVector.X;
			inpoint_1[1] = g.worldPos.Y + g.worldAngleVector.Y;

			// Reset for every label, because the loop below accumulates with +=.
			outpoint[0] = 0;
			outpoint[1] = 0;
			outpoint[2] = 0;
			outpoint[3] = 0;

			outpoint_1[0] = 0;
			outpoint_1[1] = 0;
			outpoint_1[2] = 0;
			outpoint_1[3] = 0;

			// Realmente multiplicamos la matriz por el punto para conseguir la
			// posicin en pantalla del punto

			for (int i2 = 0; i2 < 4; i2++) {
				for (int j2 = 0; j2 < 4; j2++) {
					outpoint[i2] += currentModelViewProjectionMatrix[(j2 * 4)
							+ i2]
							* inpoint[j2];
					outpoint_1[i2] += currentModelViewProjectionMatrix[(j2 * 4)
							+ i2]
							* inpoint_1[j2];
				}
			}

			// Perspective divide. A w of 0 yields Infinity or NaN.
			point[0] = outpoint[0] / outpoint[3];
			point[1] = outpoint[1] / outpoint[3];

			float point_1[] = { 0, 0, 0 };
			point_1[0] = outpoint_1[0] / outpoint_1[3];
			point_1[1] = outpoint_1[1] / outpoint_1[3];

			// Cuidado, hay que tener en cuenta que punto_x e y estn en
			// coordenadas de Opengl en un cuadrado de 2x2, para pasarlo
			// a pantalla debemos.

			// transformar en RoutePlanPoint2Draw.recalculateScreenPosition
			g.screenPos.X = ((point[0] + 1) * width) / 2.0f;
			// Maps -1..1 to pixels with Y flipped, e.g. (0, 0) on 800x480 gives (400, 240), and y
			// = 1 gives row 0.
			g.screenPos.Y = ((1 - point[1]) * height) / 2.0f;

			g.screenAngleVector.X = ((point_1[0] + 1) * width) / 2.0f - g.screenPos.X;
			// Negated so the vector is Y-up like world space; update() relies on this sign.
			g.screenAngleVector.Y = (((1 - point_1[1]) * height) / 2.0f - g.screenPos.Y) * -1.0f;
		}
	}

	/**
	 * Null entries are skipped.
	 */
	public void updateInScreen(int rotType, float tiltFactor) {
		// To work with Opengl
		Object[] labels = this.toArray();
		for (int i = 0; i < labels.length; ++i) {
			DrawLabel g = (DrawLabel) labels[i];
			if (g != null) {
				g.update(rotType, tiltFactor);
			}
		}
	}
}
