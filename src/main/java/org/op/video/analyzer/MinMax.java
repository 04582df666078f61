/*
 * Holds a range given as 0 to 255 integers as fractions of 255; the two-argument form puts mid
 * halfway, so MinMax(0, 255) gives 0, 1 and 0.5.
 */
package org.op.video.analyzer;

import java.io.Serializable;

public class MinMax implements Serializable{
	private static final long serialVersionUID = -2976701884150577309L;
	
	public final double min;
	public final double max;
	public final double mid;
	
	public MinMax(int min, int max){
		this.min = min/255.0;
		this.max = max/255.0;
		this.mid = this.min+(this.max-this.min) * 0.5;
	}
	public MinMax(int min, int mid, int max){
		this.min = min/255.0;
		this.max = max/255.0;
		this.mid = mid/255.0;
	}

}
