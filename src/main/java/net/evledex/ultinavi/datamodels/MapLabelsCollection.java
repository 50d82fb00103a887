package net.evledex.ultinavi.datamodels;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Iterator;

import net.evledex.ultinavi.OpenGLView;
import net.evledex.ultinavi.util.JNIBridge;

/**
 * The map labels drawn on the labels surface. The label render thread draws them frame after
 * frame while the UI thread replaces them when a new world has loaded, so every access holds the
 * list's lock.
 */
public class MapLabelsCollection {

	/** A full fade in or out takes this long, whatever the frame rate. */
	private static final float FADE_MILLIS = 400.0f;
	/** Alpha step of the first frame, before a frame time is known. */
	private static final float FIRST_ALPHA_STEP = 0.05f;

	private final ArrayList<MapLabel> labels = new ArrayList<MapLabel>();
	private final Point2D alongWorld = new Point2D();
	private final Point2D alongScreen = new Point2D();
	private long lastDrawNanos = 0;

	public MapLabelsCollection() {
	}

	/**
	 * Adds a label for each of the first count infos. dayMode is the renderer's: 1 day, 0 night,
	 * -1 not set yet (drawn as day).
	 */
	public void addFromLabelInfos(DrawLabelInfo[] infos, int count, int dayMode) {
		if (infos == null)
			return;
		int n = Math.min(count, infos.length);
		ArrayList<MapLabel> added = new ArrayList<MapLabel>(Math.max(n, 0));
		for (int i = 0; i < n; i++) {
			DrawLabelInfo info = infos[i];
			if (info == null || info.text == null)
				continue;
			added.add(new MapLabel(info.text, (float) info.centerX, (float) info.centerY,
					(float) info.locationX, (float) info.locationY, (float) info.angle,
					info.ruleIdx, info.minZoom, info.maxZoom, info.type, info.scale, dayMode));
		}
		synchronized (labels) {
			labels.addAll(added);
		}
	}

	/** Starts the fade-out of every label; draw drops each one once it is invisible. */
	public void initiateRemovalForAll() {
		synchronized (labels) {
			for (MapLabel label : labels)
				label.initiateRemoval();
		}
	}

	/** Recomputes each label's world position from its lon/lat, for a newly loaded world. */
	public void recalculateWorldPosition() {
		synchronized (labels) {
			for (MapLabel label : labels)
				JNIBridge.computeGlobalWorldPosition(label.mapPos, label.worldPos);
		}
	}

	/**
	 * One frame: projects each label and the point one world unit along its angle onto the
	 * screen, updates its angle and fade, drops the labels that have faded out, and draws the
	 * rest.
	 */
	public void draw(Canvas canvas) {
		int displayMode = UserSettings.getLabelsDisplayMode().ToInt();
		float tiltFraction = OpenGLView.tiltFraction;

		long now = System.nanoTime();
		float alphaStep = (lastDrawNanos == 0) ? FIRST_ALPHA_STEP
				: Math.min(1.0f, (now - lastDrawNanos) / 1.0e6f / FADE_MILLIS);
		lastDrawNanos = now;

		synchronized (labels) {
			Iterator<MapLabel> it = labels.iterator();
			while (it.hasNext()) {
				MapLabel label = it.next();

				JNIBridge.computeGlobalProjection(label.worldPos, label.screenPos);
				alongWorld.X = label.worldPos.X + label.worldAngleVector.X;
				alongWorld.Y = label.worldPos.Y + label.worldAngleVector.Y;
				JNIBridge.computeGlobalProjection(alongWorld, alongScreen);
				// Screen y grows downwards; the angle vector is kept y-up, as update() expects.
				label.screenAngleVector.X = alongScreen.X - label.screenPos.X;
				label.screenAngleVector.Y = -(alongScreen.Y - label.screenPos.Y);

				label.update(displayMode, tiltFraction, alphaStep);
				if (label.readyToRemove) {
					it.remove();
					continue;
				}
				label.draw(canvas);
			}
		}
	}
}
