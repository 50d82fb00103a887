package net.evledex.nmea;

/**
 * Holds one position fix. Each value has a has-flag that only its setter sets, so a caller can
 * tell an unset field, which reads as zero, from a real zero.
 */
public class NMEALocation {

    private double          mLatitude, mLongitude;

    private double          mAltitude;

    private float           mSpeed;
    private float           mAngle;
    private float           mAccuracy;

    private long            mFixTimestamp;

    private int             mNbsat;

    /**
     * Flags start false and are never cleared. Once a field is set, its has-method returns true
     * for the life of the object.
     */
    private boolean         mHasLatitude = false, mHasLongitude = false,
                            mHasAltitude = false, mHasSpeed = false,
                            mHasAngle = false, mHasAccuracy = false,
                            mHasFixTimestamp = false, mHasNbsat = false;
    /**
     * setter for Latitude
     * @param d
     */
    public void setLatitude (double d) {
        this.mLatitude = d;
        mHasLatitude = true;
    }

    /**
     * getter for Latitude
     * @return
     */
    public double getLatitude() { return this.mLatitude; }

    /**
     * has latitude field ?
     * @return true if field set
     */
    public boolean hasLatitude() { return mHasLatitude; }

    /**
     * setter for Longitude
     * @param d
     */
    public void setLongitude (double d) {
        this.mLongitude = d;
        mHasLongitude = true;
    }

    /**
     * getter for Longitude
     * @return
     */
    public double getLongitude() { return this.mLongitude; }

    public boolean hasLongitude() { return mHasLongitude; }

    /**
     * setter for Accuracy
     * @param f
     */
    public void setAccuracy (float f) {
        this.mAccuracy = f;
        mHasAccuracy = true;
    }

    /**
     * getter for Accuracy
     * @return
     */
    public float getAccuracy() { return this.mAccuracy; }

    public boolean hasAccuracy() { return mHasAccuracy; }

    /**
     * setter for time
     * @param l
     */
    public void setTime (long l) {
        // The timestamp is stored as given, with no unit conversion.
        this.mFixTimestamp = l;
        mHasFixTimestamp = true;
    }

    /**
     * getter for time
     * @return
     */
    public long getTime() { return this.mFixTimestamp; }

    public boolean hasTime() { return mHasFixTimestamp; }

    /**
     * setter for altitude
     * @param d
     */
    public void setAltitude (double d) {
        this.mAltitude = d;
        mHasAltitude = true;
    }

    /**
     * getter for altitude
     * @return
     */
    public double getAltitude() { return mAltitude; }

    public boolean hasAltitude() { return mHasAltitude; }

    /**
     * setter for nb sat
     * @param i
     */
    public void setNBSat (int i) {
        this.mNbsat = i;
        mHasNbsat = true;
    }

    /**
     * getter for nb sat
     * @return
     */
    public int getNBSat() { return this.mNbsat; }

    public boolean hasNBSat() { return mHasNbsat; }

    /**
     * setter for Bearing
     * @param f
     */
    public void setBearing (float f) {
        // Bearing is kept in mAngle, and hasBearing reports mHasAngle.
        this.mAngle = f;
        mHasAngle = true;
    }

    /**
     * getter for Bearing
     * @return
     */
    public float getBearing() { return this.mAngle; }

    public boolean hasBearing() { return mHasAngle; }

    /**
     * setter for speed
     * @param d
     */
    public void setSpeed (float d) {
        // Speed is stored as given, with no unit conversion.
        this.mSpeed = d;
        mHasSpeed = true;
    }

    /**
     * getter for speed
     * @return
     */
    public float getSpeed() { return this.mSpeed; }

    public boolean hasSpeed() { return mHasSpeed; }
}
