package net.evledex.ultinavi.util;

import java.util.Date;

import net.evledex.ultinavi.classes.SbUtils;

/** The header of an opened logger file; the dates are stored as OLE day numbers. */
public class evledexLoggerOpenResult {
	public String label;
	public int numOfPoints;
	public int hasBeenUploaded;
	public double recordDate;
	public double uploadDate;

	public Date getRecordDate() {
		return SbUtils.doubleToDate(recordDate);
	}

	public Date getUploadDate() {
		return SbUtils.doubleToDate(uploadDate);
	}
}
