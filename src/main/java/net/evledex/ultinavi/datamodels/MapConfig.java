/*
 * Holds one map package's metadata and fills it either from constructor arguments or by parsing a
 * text MAP file whose lines look like #KEY=value. loadFromMapFile resets the instance and reads
 * the header keys. For a #LAYER entry flagged 1, it opens the named binary layer file beside the
 * MAP file to read the map's bounding rectangle. The byte-order helpers turn big-endian
 * DataInputStream reads into the little-endian values stored in that file. CenterDistanceFromPoint
 * is scratch state written by computeCenterDistanceFromPoint and read when a collection sorts
 * candidates.
 */
package net.evledex.ultinavi.datamodels;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import net.evledex.ultinavi.classes.SbUtils;

public class MapConfig {
	public String configID = null;
	public String countryCode = null;
	public boolean isSubregion = false;
	public String country = null;
	public String description = null;
	public Integer version = 0;
	public Integer zoomMin = 0;
	public Integer zoomMax = 0;
	public stMapPoint mapCenter = new stMapPoint();
	public Rect2Ddouble mapBounds = new Rect2Ddouble();
	
	/**
	 * Only meaningful right after computeCenterDistanceFromPoint ran with the current query point;
	 * collections compare configs by it.
	 */
	public double CenterDistanceFromPoint;		// Temporary var used for sorting
	
	public String directory = null;
	public String configFileName = null;
	
	
	// Constructor
	public MapConfig() {
		// Empty - just create a void instance
	}
	public MapConfig(String aID, String aCountry, String aDescription, Integer aVersion, Integer aZoomMin, Integer aZoomMax) {
		this.configID = aID;
		// aID must have at least two characters or substring throws; an ID longer than two
		// characters marks a subregion.
		this.countryCode = aID.substring(0, 2);
		this.isSubregion = (this.configID.length() > 2) ? true : false;
		this.country = aCountry;
		this.description = aDescription;
		this.version = aVersion;
		this.zoomMin = aZoomMin;
		this.zoomMax = aZoomMax;
	}
	
	
	// METHODS
	public void reset() {
		// Restores constructor defaults; new bounds and center objects are allocated rather than
		// zeroing the old ones.
		this.configID = null;
		this.countryCode = null;
		this.isSubregion = false;
		this.country = null;
		this.description = null;
		this.version = 0;
		this.zoomMin = 0;
		this.zoomMax = 0;
		this.mapBounds = new Rect2Ddouble();
		this.mapCenter = new stMapPoint();
	}
	
	
	/**
	 * A config is valid only once ID, country, name and a non-zero version are set; zoom and
	 * bounds are not checked, so a MAP file without #VERSION is rejected.
	 */
	public Boolean isValid() {
		if(this.configID == null) return false;
		if(this.country == null) return false;
		if(this.description == null) return false;
		if(this.version == 0) return false;
		return true;
	}
	
	
	/**
	 * Any config with zoomMin of 2 or less counts as a world map, including a fresh or reset one
	 * whose zoomMin is 0.
	 */
	public Boolean isWorldMap() {
		return (this.zoomMin <= 2);
	}
	
	
	/**
	 * Reverses the four bytes of f by writing them big-endian and reading them back little-endian.
	 */
	private float big2littleFloat(float f) {
		byte[] myfloat = new byte[4];
		myfloat = ByteBuffer.allocate(4).putFloat(f).array();
		
		ByteBuffer bb = ByteBuffer.wrap(myfloat);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.getFloat();
	}
	/**
	 * Same byte reversal for an eight-byte double, so a big-endian readDouble yields the
	 * little-endian value stored in the file.
	 */
	private double big2littleDouble(double d) {
		byte[] mydouble = new byte[8];
		mydouble = ByteBuffer.allocate(8).putDouble(d).array();
		
		ByteBuffer bb = ByteBuffer.wrap(mydouble);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.getDouble();
	}
	/**
	 * Swaps the low four bytes by masking and shifting; e.g. 0x01020304 gives 0x04000000 +
	 * 0x030000 + 0x0200 + 0x01 = 0x04030201.
	 */
	private long big2littleInt(long l) {;
		return ((l&0xff)<<24) + ((l&0xff00)<<8) + ((l&0xff0000)>>8) + ((l>>24)&0xff);
	}
	/**
	 * Swaps two bytes, e.g. 0x1234 becomes 0x3412.
	 */
	private int big2littleShort(int i) {;
		return ((i&0xff)<<8) + ((i&0xff00)>>8);
	}
	
	/* ****************************************************
	 * loadFromMapFile | load Map config from its MAP file
	 **************************************************** */
	public void loadFromMapFile(String mapFileName) {
		
		// Resetting first means a missing file or an early parse failure leaves version 0, which
		// isValid rejects.
		this.reset();
		File f = new File(mapFileName);
		if(f.exists() == false) return;
		BufferedReader in = null;
		
		try {
		    String encoding = null;
		    
    	    InputStreamReader reader;

    	    // Detect a UTF-16 byte order mark
    	    FileInputStream tmpfis = new FileInputStream(f);
    	    // Peeks at the first two bytes with a separate stream that is closed before the real
    	    // reader opens.
    	    int b1 = tmpfis.read();
    	    int b2 = tmpfis.read();
    	    tmpfis.close();
    	    if( b1 == 0xFF && b2 == 0xFE  ) {
    	    	encoding = "UTF-16LE";
    	    } else if  ( b1 == 0xFE && b2 == 0xFF)
    	    	encoding = "UTF-16BE";
    	    
    	    if(encoding != null) {
    	    	reader = new InputStreamReader( new FileInputStream(f), encoding );
    	    	// The UTF-16 decoder turns the BOM into one leading character; reading it here
    	    	// keeps it out of the first line.
    	    	reader.read();	// Skip BOM marks
    	    } else {
    	    	// Without a BOM the platform default charset is used.
    	    	reader = new InputStreamReader( new FileInputStream(f) );
    	    }
    		in = new BufferedReader( reader, 8192 * 1 );

			String str = "";
			String[] fields;
			boolean isLayerFile = false;
			while ((str = in.readLine()) != null) {
				if(str.startsWith("#")) {
					// A value containing '=' or an empty value does not split into exactly two
					// fields, so such a line is ignored.
					fields = str.split("=");
					if(fields.length == 2) {
						String value = fields[1];
						if(fields[0].equals("#ID")) {
							this.configID = value;
							// Same two-character rule as the constructor; a one-character ID
							// throws and ends parsing through the catch below.
							this.countryCode = value.substring(0, 2);
							this.isSubregion = (this.configID.length() > 2) ? true : false;
						}
						else if(fields[0].equals("#COUNTRY")) {
							this.country = value;
						}
						else if(fields[0].equals("#NAME")) {
							this.description = value;
						}
						else if(fields[0].equals("#VERSION")) {
							// A non-numeric version throws NumberFormatException, which the catch
							// prints; version then stays 0.
							this.version = Integer.parseInt(value);
						}
						else if(fields[0].equals("#DEFAULTVIEW")) {
							//  #DEFAULTVIEW=0,12.5317693957047453,41.9041042232556305
							fields = value.split(",");
							if(fields.length == 3) {
								// Field 0 is ignored; fields 1 and 2 become x and y, falling back
								// to 0.0 if unparseable.
								String strX = fields[1];
								String strY = fields[2];
								this.mapCenter.x = SbUtils.parseDouble(strX, 0.0);
								this.mapCenter.y = SbUtils.parseDouble(strY, 0.0);
							}
						}
						else if(fields[0].equals("#LAYER")) {
							fields = value.split(",");
							if(fields.length == 4) {
								String layerName = fields[0];
								Integer layerInfo = SbUtils.parseInteger(fields[1], 0);
								// Only a layer flagged 1 sets zoom range and bounds; if several
								// are flagged, the last one read wins.
								isLayerFile = (layerInfo == 1);
								if(isLayerFile) {
									String strZmin = fields[2];
									String strZmax = fields[3];
									this.zoomMin = SbUtils.parseInteger(strZmin, 0);
									this.zoomMax = SbUtils.parseInteger(strZmax, 0);
									
									// The layer file is resolved relative to the MAP file's
									// directory.
									File l = new File(f.getParent(), layerName);
									FileInputStream fstream = new FileInputStream(l);
									// Get the object of DataInputStream
									BufferedInputStream sstream = new BufferedInputStream(fstream);
									DataInputStream layerIn = new DataInputStream(sstream);
									try {
									// Marks the start so the header can be re-read when the
									// signature does not match; the limit only has to cover four
									// bytes.
									layerIn.mark(1000);
									
									int sbMapVersion = 0;
									byte[] btSBM = {0x53, 0x42, 0x4d, 0x33};
									byte[] btHeader = new byte[4];
									layerIn.read(btHeader);
									// With the signature, the version is the single byte after it;
									// otherwise the first four bytes are the version as a
									// little-endian int.
									if (Arrays.equals(btHeader, btSBM)) {
										sbMapVersion = layerIn.readByte();
									}
									else {
										layerIn.reset(); // Get again 1st bytes
										sbMapVersion = (int) big2littleInt(layerIn.readInt());
									}
									// Bounds follow as four little-endian doubles in the order
									// left, top, right, bottom.
									this.mapBounds.left = this.big2littleDouble(layerIn.readDouble());
									this.mapBounds.top = this.big2littleDouble(layerIn.readDouble());
									this.mapBounds.right = this.big2littleDouble(layerIn.readDouble());
									this.mapBounds.bottom = this.big2littleDouble(layerIn.readDouble());
									if(sbMapVersion == 3) {
										// Top & Bottom are reversed
										double mapBoundsTop = this.mapBounds.top;
										this.mapBounds.top = this.mapBounds.bottom;
										this.mapBounds.bottom = mapBoundsTop;
									}
									
									} finally { layerIn.close(); sstream.close(); fstream.close(); }
								}
							}
						}
					}
				}
			}
			// Closed again in finally; closing an already closed reader has no effect.
			in.close(); // close reader
			
			
				
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(in != null) try { in.close(); } catch (Exception ex) { }
		}
	}
	
	public void computeCenterDistanceFromPoint(stMapPoint p) {
		// Uses stMapPoint.euclidean, not the SbGeometry.mapDistance used by the collection's
		// closest-map searches.
		this.CenterDistanceFromPoint = p.euclidean(this.mapCenter);
	}
}
