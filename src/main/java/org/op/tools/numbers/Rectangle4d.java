package org.op.tools.numbers;

/**
 * Rectangle with double coordinates, e.g. a crop area in fractions of the frame (0..1).
 */
public class Rectangle4d {

	public double x;
	public double y;
	public double w;
	public double h;

	public Rectangle4d(double x, double y, double w, double h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}
}
