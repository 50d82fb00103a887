/*
 * Runs as a background task that takes label infos, tags and a performance record, works out
 * display-size and font scaling values from the display metrics, then clears running. The delegate
 * is told once, on the main thread, either that the task finished or that it was cancelled.
 */
package net.evledex.ultinavi;

import android.os.AsyncTask;

import net.evledex.ultinavi.datamodels.DrawLabelInfo;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.util.MapPerformanceResult;

public class WorldAsyncLoader extends AsyncTask<Object, String, String> {
	public WorldAsyncLoaderListener delegate = null;
	
    private Boolean wasCancelled;

    public Boolean running;

    private Boolean cancelledHasBeenCalledAlready;
    
    public WorldAsyncLoader()
    {
    	wasCancelled = false;
        cancelledHasBeenCalledAlready = false;
        running = true;
    }
    
	@Override
	protected String doInBackground(Object... params) {
		wasCancelled = false;
		
		// Callers must pass exactly these three objects in this order, or the casts throw
		// ClassCastException.
		DrawLabelInfo[] labelInfos = (DrawLabelInfo[]) params[0];
		int[] tags = (int[]) params[1];
		MapPerformanceResult performance = (MapPerformanceResult) params[2]; 

		// sizing values are computed but not used any further
		double screenDiagonal = sbNaviApplication.resourcesDisplayMetrics().widthPixels / sbNaviApplication.resourcesDisplayMetrics().xdpi
				+ sbNaviApplication.resourcesDisplayMetrics().heightPixels / sbNaviApplication.resourcesDisplayMetrics().ydpi;
		
		Double densityCorrection;
		// Example: width/xdpi plus height/ydpi of 6.5 gives 6.5 / 2 / 3.25 = 1, and the square
		// root keeps it at 1.
		densityCorrection = (screenDiagonal / 2d) / 3.25d;
		densityCorrection = Math.sqrt(densityCorrection);

		double fontMagnification = sbNaviApplication.getCombinedFontMagnification();
		Double fontScale = Math.sqrt(fontMagnification * fontMagnification);

		running = false;
		
		return null;
	}

	private void handleCancelled(String s) {
		wasCancelled = true;
		if (delegate != null)
			delegate.WorldAsyncLoaderCancelled(this);

	}
	
	@Override protected void onCancelled()
    {
        // super.onCancelled(String) calls back into this method, so this flag stops the delegate
        // from being told twice.
        if (!cancelledHasBeenCalledAlready)
            handleCancelled(null);
    }

    @Override protected void onCancelled(String result)
    {
        cancelledHasBeenCalledAlready = true;
        super.onCancelled(result);
        handleCancelled(result);
    }
	
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // wasCancelled keeps a finished report from following a cancellation that was already
        // reported.
        if (delegate != null && !wasCancelled)
        {
            delegate.WorldAsyncLoaderFinished(this);
        }
    }
}
