package net.evledex.ultinavi.datamodels;

public class JMapPoint {
	/**
	 * Each constant carries the numeric code that fromNumericType maps back to it.
	 */
	public enum RoadTurnIntensityThreshold { //!< Thresholds for intensity of turn
		RoadTurnThresholdStraight (0),
		RoadTurnThresholdSoft (10),
		RoadTurnThresholdNormal (40),
		RoadTurnThresholdHard (110);

		private int type;

	    RoadTurnIntensityThreshold(int type) {
			this.type = type;
		}
		public int toInt() {
			return type;
	    };
		/**
		 * Changes the value on the shared enum constant, so every user sees it; fromNumericType
		 * matches literal codes and ignores it.
		 */
		public void fromInt(int typev) {
			type = typev;
		};
		
		
		/**
		 * Any code other than 0, 10, 40 or 110 falls back to RoadTurnThresholdStraight.
		 */
		public static RoadTurnIntensityThreshold fromNumericType(int typev) {
			RoadTurnIntensityThreshold typen = RoadTurnThresholdStraight;
	        switch (typev) {
	        	case 0: 
	        		typen = RoadTurnThresholdStraight;
	        		break;
	        	case 10: 
	        		typen = RoadTurnThresholdSoft;
	        		break;
	        	case 40: 
	        		typen = RoadTurnThresholdNormal;
	        		break;
	        	case 110: 
	        		typen = RoadTurnThresholdHard;
	        		break;
	        }
			return typen;
		}
	}

	/**
	 * Has no numeric codes; only the constant and its ordinal identify a value.
	 */
	public enum AssistanceAnnouncementDistance { //!< Distance at which the announcement is done
		AssistanceAnnouncementDistanceNone,
		AssistanceAnnouncementDistanceLessThan100m,
        AssistanceAnnouncementDistance100m,
        AssistanceAnnouncementDistance300m;   
	}
	
	
	public enum RoadTurnIntensity {
		RoadTurnIntensityStraight (0),
		RoadTurnIntensitySoft (1),
		RoadTurnIntensityNormal (2),
		RoadTurnIntensityHard (3);

		private int type;

	    RoadTurnIntensity(int type) {
			this.type = type;
		}
		public int toInt() {
			return type;
	    };
		public void fromInt(int typev) {
			type = typev;
		};
		
		
		/**
		 * Any code outside 0 to 3 falls back to RoadTurnIntensityStraight.
		 */
		public static RoadTurnIntensity fromNumericType(int typev) {
			RoadTurnIntensity typen = RoadTurnIntensityStraight;
	        switch (typev) {
	        	case 0: 
	        		typen = RoadTurnIntensityStraight;
	        		break;
	        	case 1: 
	        		typen = RoadTurnIntensitySoft;
	        		break;
	        	case 2: 
	        		typen = RoadTurnIntensityNormal;
	        		break;
	        	case 3: 
	        		typen = RoadTurnIntensityHard;
	        		break;
	        }
			return typen;
		}
	}
	
	public enum RoadTurnDirection {
		RoadTurnDirectionStraight (0),
		RoadTurnDirectionLeft (1),
		RoadTurnDirectionRight (2);

		private int type;

	    RoadTurnDirection(int type) {
			this.type = type;
		}
		public int toInt() {
			return type;
	    };
		public void fromInt(int typev) {
			type = typev;
		};
		
		/**
		 * Any code outside 0 to 2 falls back to RoadTurnDirectionStraight.
		 */
		public static RoadTurnDirection fromNumericType(int typev) {
			RoadTurnDirection typen = RoadTurnDirectionStraight;
	        switch (typev) {
	        	case 0: 
	        		typen = RoadTurnDirectionStraight;
	        		break;
	        	case 1: 
	        		typen = RoadTurnDirectionLeft;
	        		break;
	        	case 2: 
	        		typen = RoadTurnDirectionRight;
	        		break;
	        }
			return typen;
		}
	}
	
	
	public 	AssistanceAnnouncementDistance announcementDistance;

	public	stMapPoint point;
	public	stMapPoint mtPoint;
	public double heading; //!< The heading to reach the point, in degrees
	public double turnAngle; //!< The angle between the previous and the current segments, in degrees
	public RoadTurnDirection turnDirection;
	public RoadTurnIntensity turnIntensity;
	public double distanceFromStart;
	public double distanceToEnd;
	

	
	
	/**
	 * @return the point
	 */
	public stMapPoint  getPoint() {
		return point;
	}
	/**
	 * @param point the point to set
	 */
	public void setPoint(stMapPoint  point) {
		this.point = point;
	}
	/**
	 * @return the mtPoint
	 */
	public stMapPoint  getMtPoint() {
		return mtPoint;
	}
	/**
	 * @param mtPoint the mtPoint to set
	 */
	public void setMtPoint(stMapPoint  mtPoint) {
		this.mtPoint = mtPoint;
	}
	/**
	 * @return the heading
	 */
	public double getHeading() {
		return heading;
	}
	/**
	 * @param heading the heading to set
	 */
	public void setHeading(double heading) {
		this.heading = heading;
	}
	/**
	 * @return the turnAngle
	 */
	public double getTurnAngle() {
		return turnAngle;
	}
	/**
	 * @param turnAngle the turnAngle to set
	 */
	public void setTurnAngle(double turnAngle) {
		this.turnAngle = turnAngle;
	}
	/**
	 * @return the turnDirection
	 */
	public RoadTurnDirection getTurnDirection() {
		return turnDirection;
	}
	/**
	 * @param turnDirection the turnDirection to set
	 */
	public void setTurnDirection(RoadTurnDirection turnDirection) {
		this.turnDirection = turnDirection;
	}
	/**
	 * @return the turnIntensity
	 */
	public RoadTurnIntensity getTurnIntensity() {
		return turnIntensity;
	}
	/**
	 * @param turnIntensity the turnIntensity to set
	 */
	public void setTurnIntensity(RoadTurnIntensity turnIntensity) {
		this.turnIntensity = turnIntensity;
	}
	/**
	 * @return the distanceFromStart
	 */
	public double getDistanceFromStart() {
		return distanceFromStart;
	}
	/**
	 * @param distanceFromStart the distanceFromStart to set
	 */
	public void setDistanceFromStart(double distanceFromStart) {
		this.distanceFromStart = distanceFromStart;
	}
	/**
	 * @return the distanceToEnd
	 */
	public double getDistanceToEnd() {
		return distanceToEnd;
	}
	/**
	 * @param distanceToEnd the distanceToEnd to set
	 */
	public void setDistanceToEnd(double distanceToEnd) {
		this.distanceToEnd = distanceToEnd;
	}
	/**
	 * @return the announcementDistance
	 */
	public  AssistanceAnnouncementDistance getAnnouncementDistance() {
		return announcementDistance;
	}
	/**
	 * @param announcementDistance the announcementDistance to set
	 */
	public void setAnnouncementDistance(AssistanceAnnouncementDistance announcementDistance) {
		this.announcementDistance = announcementDistance;
	}
	
	  /**
	   * Builds a new stMapPoint from pointp's x and y, so it does not share the caller's object; a
	   * null pointp throws. mtPoint, turnDirection and turnIntensity stay null.
	   */
	  public JMapPoint(stMapPoint pointp) {
	  	    this.point = new stMapPoint(pointp.x , pointp.y);
			this.heading = 0.0; 
			this.turnAngle = 0.0;
			this.distanceFromStart = 0.0;
			this.distanceToEnd = 0.0; 
			this.announcementDistance = AssistanceAnnouncementDistance.AssistanceAnnouncementDistanceNone;
	  }
} // end class
