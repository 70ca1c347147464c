/*
 * getBuffer returns the backing array itself, not a copy; only its first size() bytes hold data.
 */
package com.sellalin.ppb.browser;

import java.io.ByteArrayOutputStream;

public final class SynchronizedByteStream extends ByteArrayOutputStream
{
	public final synchronized byte[] getBuffer()
	{
		return buf;
	}
}
