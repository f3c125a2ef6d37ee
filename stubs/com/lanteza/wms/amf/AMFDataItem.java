package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stand-in for the host's AMF value: a string, written in AMF0.
 */
public class AMFDataItem
{
	private String value = null;

	public AMFDataItem(String value)
	{
		this.value = value;
	}

	public void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(2);
		out.writeUTF(this.value);
	}
}
