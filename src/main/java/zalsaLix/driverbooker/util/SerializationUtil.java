/*
 * Converts objects to and from byte arrays in memory with standard Java serialization. Both
 * directions catch failures, log them and return null instead of throwing, and they close their
 * streams in finally blocks. A null result can therefore mean a failure or, on deserialize, an
 * empty input or a serialized null, so callers cannot tell these apart.
 */
package zalsaLix.driverbooker.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializationUtil {

    public static byte[] serialize(Object object)  {
        byte[] result = null;

        ObjectOutputStream oos = null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            oos = new ObjectOutputStream(bos);

            oos.writeObject(object);
            // The flush pushes buffered block data into bos before the bytes are read. Without it,
            // toByteArray could return incomplete data.
            oos.flush();

            // This line is reached only after a successful write, so any IOException leaves result
            // null. That includes NotSerializableException from a non-serializable field.
            result = bos.toByteArray();

        } catch (IOException e) {
            Log.e(SerializationUtil.class.getSimpleName(), "Failed to serialize object.", e);
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
                bos.close();
            } catch (IOException e) {
                Log.e(SerializationUtil.class.getSimpleName(), "Failed to close output stream.", e);
            }
        }

        return result;
    }

    public static <T>T deserialize(byte[] objectBinary, Class<T> classOfT) {
        T result = null;

        // Null or empty input skips stream creation and returns null. Otherwise an empty array
        // would fail in the ObjectInputStream constructor while reading the stream header.
        if (objectBinary != null && objectBinary.length != 0) {
            ObjectInput in = null;
            ByteArrayInputStream bis = new ByteArrayInputStream(objectBinary);

            try {
                in = new ObjectInputStream(bis);
                // The cast is unchecked and classOfT is never consulted. If the stored type does
                // not match, the ClassCastException is thrown where the caller assigns the result,
                // not here.
                result = (T)in.readObject();
            } catch (IOException e) {
                Log.e(SerializationUtil.class.getSimpleName(), "Failed to deserialize object.", e);
            } catch (ClassNotFoundException e) {
                Log.e(SerializationUtil.class.getSimpleName(), "Failed to deserialize object.", e);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    bis.close();
                } catch (IOException e) {
                    Log.e(SerializationUtil.class.getSimpleName(), "Failed to close input stream.", e);
                }
            }
        }

        return result;
    }
}
