/*
 * Feeds synthetic two-finger touch sequences to MultiTouchSupport and records each listener call
 * as text, so one assertion checks both the gesture mode picked and the order of calls. Each
 * sequence is first finger down, second finger down, the given moves, second finger up, first
 * finger up. The mode follows from how the finger pair moves: spreading zooms, turning rotates,
 * moving both fingers down together tilts, and moves within the touch slop start nothing.
 */
package net.evledex.ultinavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiTouchSupportTest {

	/** Records the calls as text. */
	static class Recorder implements MultiTouchSupport.MultiTouchGestureListener {
		final List<String> calls = new ArrayList<String>();
		float lastScale, lastTilt;
		int lastAngle;

		public void onZoomStarted(float distance, PointF mid) { calls.add("zoomStarted " + Math.round(distance)); }
		public void onZooming(float distance, float scale, float x1, float y1, float x2, float y2) { calls.add("zooming"); lastScale = scale; }
		public void onZoomEnded(float distance, float scale, float x1, float y1, float x2, float y2) { calls.add("zoomEnded"); }
		public void onGestureInit(MultiTouchSupport.GestureMode mode, float x1, float y1, float x2, float y2) { calls.add("init " + mode); }
		public void onGestureEnd(MultiTouchSupport.GestureMode mode) { calls.add("end " + mode); }
		public void OnRotate(int angle) { calls.add("rotate"); lastAngle = angle; }
		public void OnTilt(float dy) { calls.add("tilt"); lastTilt = dy; }
	}

	private static MotionEvent event(int action, float... xy) {
		return MainScreen.touch(0, 0, action, xy);
	}

	/**
	 * Pointer index 1 goes into the action's pointer index bits, marking the second finger.
	 */
	private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	/** Two fingers down at (x1,y1) and (x2,y2), moved by the given steps, then lifted. */
	private static Recorder gesture(float x1, float y1, float x2, float y2, float[][] moves) {
		Recorder r = new Recorder();
		MultiTouchSupport mt = new MultiTouchSupport(RuntimeEnvironment.getApplication(), r);
		// A single finger is not consumed; every later event of the two-finger sequence must be.
		assertFalse(mt.onTouchEvent(event(MotionEvent.ACTION_DOWN, x1, y1)));
		assertTrue(mt.onTouchEvent(event(SECOND_DOWN, x1, y1, x2, y2)));
		float[] last = { x1, y1, x2, y2 };
		for (float[] m : moves) {
			assertTrue(mt.onTouchEvent(event(MotionEvent.ACTION_MOVE, m)));
			last = m;
		}
		assertTrue(mt.onTouchEvent(event(SECOND_UP, last)));
		assertTrue(mt.onTouchEvent(event(MotionEvent.ACTION_UP, last[0], last[1])));
		return r;
	}

	@Test
	public void spreadZoomsPinchOrRotationOrVerticalDragDecideTheMode() {
		Recorder zoom = gesture(400, 500, 600, 500, new float[][] { { 380, 500, 620, 500 }, { 300, 500, 700, 500 } });
		assertEquals("[init GESTURE_MODE_ZOOM, zoomStarted 200, zooming, zooming, zoomEnded, end GESTURE_MODE_ZOOM]", zoom.calls.toString());
		// 2.0 is the final distance 400 over the starting 200; the first move's 240 gave 1.2 on
		// the way.
		assertEquals(2.0f, zoom.lastScale, 1e-4);

		// a quarter turn of the finger line around its middle
		Recorder rotate = gesture(400, 500, 600, 500, new float[][] { { 410, 470, 590, 530 }, { 500, 400, 500, 600 } });
		assertEquals("[init GESTURE_MODE_ROTATE, rotate, rotate, end GESTURE_MODE_ROTATE]", rotate.calls.toString());
		// The finger line turns from horizontal (200,0) to vertical (0,200), a turn of 90 degrees.
		assertEquals(90, rotate.lastAngle);

		Recorder tilt = gesture(400, 500, 600, 500, new float[][] { { 401, 530, 599, 531 }, { 402, 580, 598, 580 } });
		assertEquals("[init GESTURE_MODE_TILT, tilt, tilt, end GESTURE_MODE_TILT]", tilt.calls.toString());
		// Both fingers end 80 px below their start at y 500, and the last tilt reports that 80.
		assertEquals(80f, tilt.lastTilt, 1e-4);

		// fingers that do not move beyond the touch slop start no gesture
		Recorder still = gesture(400, 500, 600, 500, new float[][] { { 401, 500, 600, 501 } });
		assertEquals("[]", still.calls.toString());
	}
}
