package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's message to the client: a named message with body objects, written as one
 * packet of its type at its timecode whose body is the AMF0 encoding of the name and the objects.
 */
public class ResponseFunction
{
	private String name = null;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private List<AMFDataObj> bodies = new ArrayList<AMFDataObj>();

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
	}

	public void createSeekMessage(String name)
	{
		this.name = name;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void addBody(AMFDataObj body)
	{
		this.bodies.add(body);
	}

	/**
	 * Writes the message to os; returns the bytes written
	 */
	public int write(OutputStream os, boolean isAbsolute, int chunkSize)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeByte(2);
			out.writeUTF(this.name);
			for (AMFDataObj body : this.bodies)
				body.serialize(out);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		byte[] data = bytes.toByteArray();
		return StreamUtils.directOutput(data, new int[] { this.type, data.length, (int)this.timecode }, isAbsolute, this.src, os, null, null, chunkSize);
	}
}
