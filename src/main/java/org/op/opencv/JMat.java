/*
 * Mat subclass usable in try-with-resources: close() and finalize() both go through a release that
 * runs the native release at most once per object, tracked by the released flag. The constructors
 * are package-private, so code in other packages obtains instances through CvTools' factory
 * methods.
 */
package org.op.opencv;

import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

/**
 *
 * Extends Mat to be autocloseable
 *
 *
 */
public class JMat extends Mat implements AutoCloseable {

    private static final int STRLEN = 500;
    private static int CNT = 0;

    /**
     * Set once the native release has run, so further release calls do nothing.
     */
    private boolean released = false;
    private final String instanced = "";

    JMat() {
        super();
        setInstanced();
    }

    JMat(final int rows, final int cols, final int type) {
        super(rows, cols, type);
        setInstanced();
    }

    JMat(final int rows, final int cols, final int type, final Scalar scalar) {
        super(rows, cols, type, scalar);
        setInstanced();
    }

    JMat(final Mat m, final Rect roi) {
        super(m, roi);
        setInstanced();
    }

    JMat(final Size size, final int type) {
        super(size, type);
        setInstanced();
    }

    JMat(final Size size, final int type, final Scalar scalar) {
        super(size, type, scalar);
        setInstanced();

    }

    @Override
    public JMat clone() {
        // Deep copy with its own released flag, independent of this object.
        final JMat jm = new JMat(this.size(), this.type());
        this.copyTo(jm);
        setInstanced();
        return jm;
    }

    @Override
    public void close() throws Exception {
        this.release();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (!released && (rows() > 0 || cols() > 0)) {
                release();
            }
        } finally {
            super.finalize();
        }
    }

    boolean isReleased() {
        return released;
    }

    @Override
    public synchronized void release() {
        if (!released) {
            super.release();
            released = true;
        }
    }

    private void setInstanced() {
    }
}
