package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Stand-in for the host's media reader: reads one media file and writes its packets to a client's stream.
 * The writers return the bytes written.
 */
public interface IMediaReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String ext, String root, String name);

	public void open(String root, String name);

	public void close();

	public boolean isOpen();

	public PlaylistSeekResult seek(long timecode, int type);

	public void rewind();

	public IMediaReaderStreamPosition getStreamPosition();

	public void setStreamPosition(IMediaReaderStreamPosition position);

	public void startPlayback();

	public long getDuration();

	public long getLength();

	public String getPath();

	public String getMediaExtension();

	public List<ByteBuffer> getMetadata();

	public int writePackets(IMediaStream stream, OutputStream os, AMFObj dataObj, AMFObj audioObj, AMFObj metaDataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] stats, FastPlaySettings fastPlaySettings, boolean resetPlayPipe);

	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream os, AMFObj dataObj, AMFObj audioObj, AMFObj metaDataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] stats, FastPlaySettings fastPlaySettings, boolean resetPlayPipe);

	public int sendZeroLengthPacket(int type, long timecode, boolean isAbsolute, IMediaStream stream, OutputStream os, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] stats, boolean resetPlayPipe);
}
