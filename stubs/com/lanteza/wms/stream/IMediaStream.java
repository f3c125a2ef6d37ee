package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;

import java.io.OutputStream;
import java.util.List;

/**
 * Stand-in for the host's stream to a client: its state and the notifications sent on it. The senders
 * return the bytes they wrote.
 */
public interface IMediaStream
{
	public MediaStreamMap getStreams();

	public IClient getClient();

	public WMSProperties getProperties();

	public Object getPlayer();

	public FastPlaySettings getFastPlaySettings();

	public String getName();

	public int getSrc();

	public AMFObj getRespAMFDataObj();

	public AMFObj getRespAMFAudioObj();

	public byte[] getBurstStartStop(boolean isStart);

	public boolean isPlaying();

	public void setIsPlaying(boolean isPlaying);

	public boolean isReceiveAudio();

	public boolean isReceiveVideo();

	public int getReceiveVideoFPS();

	public boolean isSendPlayStopLogEvent();

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent);

	public void notifyActionPlay(String name, double playStart, double playLen, int playReset);

	public void notifyActionStop();

	public int sendPlayStart(OutputStream os, String name, boolean isSwitch, long timecode, List seekTypes);

	public int sendPlaySeek(OutputStream os, long requestTimecode, long timecode, String name, List seekTypes);

	public int sendUnpauseNotify(OutputStream os, long timecode, String name, List seekTypes);

	public void sendPauseNotify(long timecode, String name);

	public int sendPlayStatus(OutputStream os, long timecode, int code, double bytes, double duration);

	public int sendPlayStop(OutputStream os, long timecode, String name);

	public int sendPlayReset(OutputStream os, String name);

	public int sendStreamNotFound(String name);

	public void sendVODPlaySwitch(OutputStream os, String name, long timecode);

	public int sendControlBytes(int type, OutputStream os);
}
