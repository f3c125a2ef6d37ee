package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's AMF object: named values, written as an AMF0 object.
 */
public class AMFDataObj
{
	private Map<String, AMFDataItem> items = new LinkedHashMap<String, AMFDataItem>();

	public void put(String name, AMFDataItem item)
	{
		this.items.put(name, item);
	}

	public void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(3);
		for (Map.Entry<String, AMFDataItem> entry : this.items.entrySet())
		{
			out.writeUTF(entry.getKey());
			entry.getValue().serialize(out);
		}
		out.writeShort(0);
		out.writeByte(9);
	}
}
