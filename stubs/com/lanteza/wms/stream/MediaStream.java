package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's stream to a client. It keeps the stream's state as the host sets it, and
 * records each notification sent on it, in order, as its kind followed by its node name, timecodes or
 * code (for example "playStart a.flv 0"), writing no bytes for them.
 */
public class MediaStream implements IMediaStream
{
	private String name = null;
	private IClient client = null;
	private MediaStreamMap streams = null;
	private WMSProperties properties = new WMSProperties();
	private Object player = null;
	private FastPlaySettings fastPlaySettings = null;
	private int src = 1;
	private AMFObj respAMFDataObj = new AMFObj();
	private AMFObj respAMFAudioObj = new AMFObj();
	private boolean playing = false;
	private boolean receiveAudio = true;
	private boolean receiveVideo = true;
	private int receiveVideoFPS = -1;
	private boolean sendPlayStopLogEvent = false;
	private List<String> notifications = new ArrayList<String>();

	public MediaStream(String name, IClient client, MediaStreamMap streams)
	{
		this.name = name;
		this.client = client;
		this.streams = streams;
	}

	public List<String> getNotifications()
	{
		return this.notifications;
	}

	private int record(String kind, Object... values)
	{
		String notification = kind;
		for (Object value : values)
			notification += " " + value;
		this.notifications.add(notification);
		return 0;
	}

	public MediaStreamMap getStreams()
	{
		return this.streams;
	}

	public IClient getClient()
	{
		return this.client;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public Object getPlayer()
	{
		return this.player;
	}

	public void setPlayer(Object player)
	{
		this.player = player;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return this.fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public String getName()
	{
		return this.name;
	}

	public int getSrc()
	{
		return this.src;
	}

	public AMFObj getRespAMFDataObj()
	{
		return this.respAMFDataObj;
	}

	public AMFObj getRespAMFAudioObj()
	{
		return this.respAMFAudioObj;
	}

	/**
	 * This host's client needs no burst markers: they are empty
	 */
	public byte[] getBurstStartStop(boolean isStart)
	{
		return new byte[0];
	}

	public boolean isPlaying()
	{
		return this.playing;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.playing = isPlaying;
	}

	public boolean isReceiveAudio()
	{
		return this.receiveAudio;
	}

	public boolean isReceiveVideo()
	{
		return this.receiveVideo;
	}

	public int getReceiveVideoFPS()
	{
		return this.receiveVideoFPS;
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		this.receiveVideoFPS = receiveVideoFPS;
	}

	public boolean isSendPlayStopLogEvent()
	{
		return this.sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public void notifyActionPlay(String name, double playStart, double playLen, int playReset)
	{
		this.record("actionPlay", name);
	}

	public void notifyActionStop()
	{
		this.record("actionStop");
	}

	public int sendPlayStart(OutputStream os, String name, boolean isSwitch, long timecode, List seekTypes)
	{
		return this.record("playStart", name, timecode);
	}

	public int sendPlaySeek(OutputStream os, long requestTimecode, long timecode, String name, List seekTypes)
	{
		return this.record("playSeek", name, requestTimecode, timecode);
	}

	public int sendUnpauseNotify(OutputStream os, long timecode, String name, List seekTypes)
	{
		return this.record("unpause", name, timecode);
	}

	public void sendPauseNotify(long timecode, String name)
	{
		this.record("pause", name, timecode);
	}

	public int sendPlayStatus(OutputStream os, long timecode, int code, double bytes, double duration)
	{
		return this.record("playStatus", code, timecode);
	}

	public int sendPlayStop(OutputStream os, long timecode, String name)
	{
		return this.record("playStop", name, timecode);
	}

	public int sendPlayReset(OutputStream os, String name)
	{
		return this.record("playReset", name);
	}

	public int sendStreamNotFound(String name)
	{
		return this.record("streamNotFound", name);
	}

	public void sendVODPlaySwitch(OutputStream os, String name, long timecode)
	{
		this.record("playSwitch", name, timecode);
	}

	public int sendControlBytes(int type, OutputStream os)
	{
		return this.record("controlBytes", type);
	}
}
