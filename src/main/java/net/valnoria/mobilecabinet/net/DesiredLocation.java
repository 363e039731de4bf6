/*
 * Stores a latitude, a longitude and a timestamp as an immutable value. Its Converter serializes
 * the value for a tape2 ObjectQueue as 24 bytes: latitude, longitude and time, 8 bytes each, in
 * that order.
 */
package net.valnoria.mobilecabinet.net;

import androidx.annotation.NonNull;

import com.squareup.tape2.ObjectQueue;

import java.io.IOException;
import java.io.OutputStream;

public class DesiredLocation
{
	private final double mLatitude;
	private final double mLongitude;
	private final long mTime;

	public DesiredLocation(double latitude, double longitude, long time)
	{
		mLatitude = latitude;
		mLongitude = longitude;
		mTime = time;
	}

	double getLatitude()
	{
		return mLatitude;
	}

	double getLongitude()
	{
		return mLongitude;
	}

	long getTime()
	{
		return mTime;
	}

	static class Converter extends ReadWriteBinary implements ObjectQueue.Converter<DesiredLocation>
	{
		@Override
		public DesiredLocation from(byte[] source)
		{
			// The offsets 0, 8 and 16 must match the order in which toStream writes the values.
			final double latitude = readDouble(source, 0);
			final double longitude = readDouble(source, 8);
			final long time = readLong(source, 16);
			return new DesiredLocation(latitude, longitude, time);
		}

		@Override
		public void toStream(@NonNull DesiredLocation object,
		                     @NonNull OutputStream sink) throws IOException
		{
			// One 8-byte buffer is reused; each value is written to the sink before the next one
			// overwrites the buffer.
			final byte[] buf = new byte[8];
			writeDouble(buf, object.mLatitude);
			sink.write(buf);
			writeDouble(buf, object.mLongitude);
			sink.write(buf);
			writeLong(buf, object.mTime);
			sink.write(buf);
		}
	}
}
