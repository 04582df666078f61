/*
 * Turns an object into bytes with Java serialization and back. getObject reads what getBytes
 * wrote, and the class of the stored object must be loadable when reading.
 */
package org.op.tools.misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization to and from byte arrays (e.g. for database blobs).
 */
public class SerializerTools {

	public static byte[] getBytes(Object o) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(o);
		}
		// Read only after the stream is closed, since closing flushes its buffered last bytes into
		// bos.
		return bos.toByteArray();
	}

	public static Object getObject(byte[] bytes) throws IOException, ClassNotFoundException {
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return ois.readObject();
		}
	}
}
