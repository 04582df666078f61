/*
 * Keeps at most one spare matrix per shape (rows, columns, type) in a map, so getMat can hand back
 * a matrix given to recycle instead of allocating a new one. Both public methods synchronize on
 * the factory, which guards the bin and the four counters. A matrix passed to recycle may be
 * returned by a later getMat, so the caller must stop using it afterwards.
 */
package org.op.opencv;

import java.util.HashMap;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

/**
 * Handles creation of {@link JMat} instances.
 * Recycling is possible; unused matrices can be put in a recycle bin
 * to avoid (de-)allocation overhead. 
 */
public class JMatFactory extends ContextOwner
{
	/**
	 * Map key for a matrix shape; equality compares all three fields.
	 */
	private class MatDesc
	{
		public final int r;
		public final int c;
		public final int t;
				
		MatDesc(int r, int c, int t)
		{
			this.r = r;
			this.c = c;
			this.t = t;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			MatDesc mdobj = (MatDesc)obj;
			return (r==mdobj.r) && (c==mdobj.c) && (t==mdobj.t);
		}
		
		@Override
		public int hashCode()
		{
			return t + r*10 + r*10000;
		}
		
		@Override
		public String toString()
		{
			return "MatDesc: " + r + "x" + c + ", t=" + t;
		}
	}
	
	/**
	 * Counts new allocations, bin hits, matrices stored in the bin, and matrices released because
	 * their shape was already binned.
	 */
	int newMats = 0;
	int recycledMats = 0;
	int binnedMats = 0;
	int releasedMats = 0;
	
	
	// TODO: implement max size
	private HashMap<MatDesc, JMat> recycleBin = new HashMap<MatDesc, JMat>();
	
	public JMatFactory(IContext ctx)
	{
		super(ctx);
	}
	
	public synchronized JMat getMat(final int rows, final int cols, final int type)
	{
		// Empty matrices bypass the bin and are counted nowhere.
		if ((rows == 0 || cols == 0))
			return new JMat(rows, cols, type);
		
		MatDesc md = new MatDesc(rows, cols, type);
		JMat recycled = recycleBin.get(md);
		if (recycled != null)
		{
			recycleBin.remove(md);
			// The binned matrix leaves the bin first; it is reused only if it is still unreleased
			// and its shape still matches, otherwise it is released and a new one is made.
			if (recycled != null &&
				!recycled.isReleased() &&
				recycled.rows()==rows && 
				recycled.cols()==cols && 
				recycled.type()==type)
			{
				recycledMats++;
				return recycled;
			}
			if (recycled != null)
				recycled.release();
		}
		newMats++;
		return new JMat(rows, cols, type);
	}

	public synchronized void recycle(JMat j)
	{
		if (j==null)
			return;
		if (j.isReleased())
			return;
		if ((j.rows() == 0 || j.cols() == 0))
		{
			j.release();
			return;
		}
		MatDesc md = new MatDesc(j.rows(), j.cols(), j.type());
		// One spare per shape: a second matrix of an already binned shape is released at once.
		if (recycleBin.containsKey(md))
		{
			releasedMats++;
			j.release();
		}
		else
		{
			binnedMats++;
			recycleBin.put(md, j);
		}
	}
}
