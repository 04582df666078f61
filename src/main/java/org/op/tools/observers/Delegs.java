/*
 * Groups the callback interfaces, one per argument list, each with a single invoke method, so each
 * can be given as a lambda.
 */
package org.op.tools.observers;

import java.awt.image.BufferedImage;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Single-method observers ("delegates"), held in lists by the classes that fire them.
 */
public class Delegs {

	public interface VoidObserver {
		void invoke();
	}

	public interface StringObserver {
		void invoke(String s);
	}

	public interface IntObserver {
		void invoke(int i);
	}

	/**
	 * RunnableProgress reports its progress through this one, as current and total.
	 */
	public interface IntIntObserver {
		void invoke(int i1, int i2);
	}

	public interface IntDoubleObserver {
		void invoke(int i, double d);
	}

	public interface DoubleObserver {
		void invoke(double d);
	}

	public interface DoubleDoubleObserver {
		void invoke(double d1, double d2);
	}

	public interface BooleanObserver {
		void invoke(boolean b);
	}

	public interface ObjectObserver {
		void invoke(Object o);
	}

	public interface ExceptionObserver {
		void invoke(Exception e);
	}

	public interface ImageObserver {
		void invoke(BufferedImage bi);
	}

	/**
	 * Passes the client and request that produced the response along with its body text.
	 */
	public interface HttpResponseReceivedObserver {
		void invoke(DefaultHttpClient cl, HttpRequestBase req, String content);
	}
}
