package spot.allezo;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an Error.  This class can specify the range of points that
 * will apply to the error.
 *
 */
public class Error {
	
	private List<Point> points;
	private boolean marked;
	private float accuracy;

	/**
	 * errorString holds points separated by '&', each as "x,y"; "10,20&30,40" gives two points.
	 * Fields after the second comma are ignored. A bad number throws NumberFormatException, and a
	 * part without a comma throws ArrayIndexOutOfBoundsException, so a constructed Error always
	 * has at least one point.
	 */
	public Error(String errorString, float accuracy) {
		points = new ArrayList<Point>();
		// extract each point
		String[] errorArray = errorString.split("\\&");
		for (int i = 0; i < errorArray.length; i++) {
			String[] coordArray = errorArray[i].split(",");
			points.add(new Point(Float.parseFloat(coordArray[0]),
					  			 Float.parseFloat(coordArray[1])));
		}
		marked = false;
		this.accuracy = accuracy;
	}

	public List<Point> getPoints() {
		return points;
	}

	public void setPoints(List<Point> points) {
		this.points = points;
	}

	public boolean isMarked() {
		return marked;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}
	
	/**
	 * Determines if the pickedPoint applies to this Error, i.e. lies closer
	 * than the accuracy to one of its points
	 * 
	 * @param pickedPoint
	 */
	public boolean matches(Point pickedPoint) {
		
		// The test is strict, so a point exactly accuracy away does not match. An empty list never
		// matches.
		for (Point p : points) { 
			float absoluteError = getAccuracyError(p, pickedPoint);
			if (absoluteError < this.getAccuracy()) {
				return true;
			}
		}
		return false;
	}
	
	private float getAccuracyError(Point p1, Point p2) {
		// Euclidean distance: (0,0) to (3,4) gives 5.
		return (float) Math.sqrt(Math.pow(p1.getX() - p2.getX(), 2) + 
				   				 Math.pow(p1.getY() - p2.getY(), 2));
	}
	
	/**
	 * Return the x value of the first point in the list.
	 */
	public float getX() {
		// Throws IndexOutOfBoundsException if setPoints installed an empty list.
		return points.get(0).getX();
	}

	/**
	 * Return the y value of the first point in the list.
	 */
	public float getY() {
		return points.get(0).getY();
	}
	
	/**
	 * Scale the Y values by a particular ratio.
	 * 
	 * @param ratio
	 */
	public void scaleYByFactor(float ratio) {
		// Points are changed in place, so lists obtained from getPoints see the new values.
		for (Point p : points) {
			p.setY(p.getY() * ratio);
		}
	}
	
	/**
	 * Scale the X values by a particular ratio.
	 * 
	 * @param ratio
	 */
	public void scaleXByFactor(float ratio) {
		for (Point p : points) {
			p.setX(p.getX() * ratio);
		}
	}
}
