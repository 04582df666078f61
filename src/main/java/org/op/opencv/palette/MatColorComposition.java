/*
 * Grid of ColorComposite references sized from an image's rows and columns and indexed row first;
 * cells stay null until setColorComp fills them, and indices out of range throw.
 */
package org.op.opencv.palette;

import org.opencv.core.Mat;

/**
 * Store for each cell of the image a ColorComposite Instance
 *
 */
public class MatColorComposition {
	private final ColorComposite[][] colorComp;
	private final int rows;
	private final int cols;

	public MatColorComposition(final Mat img) {
		this.rows = img.rows();
		this.cols = img.cols();
		this.colorComp = new ColorComposite[rows][cols];
	}

	public ColorComposite getColorComp(final int row, final int col) {
		return this.colorComp[row][col];
	}

	public int getCols() {
		return cols;
	}

	public int getRows() {
		return rows;
	}

	public void setColorComp(final ColorComposite cc, final int row, final int col) {
		this.colorComp[row][col] = cc;
	}
}
