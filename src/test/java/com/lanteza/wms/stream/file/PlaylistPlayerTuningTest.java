/*
 * Checks the player's tuning. It covers pacing by the clock or by the buffer, frame dropping when
 * the client lags or asks for fewer frames, a cap on seeks while data waits undelivered, limits
 * taken from stream properties, fast play, and the length, size and offsets the player reports. A
 * fresh TestHost over a.flv and b.flv is made before each test, and tests that need another setup
 * replace it.
 */
package com.lanteza.wms.stream.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.FastPlaySettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Pacing, the lag filter, the pending-tracker limit, tuning from the stream's properties, fast play and the
 * values the player reports, on a.flv (10050 ms) and b.flv (3050 ms), key frames every second.
 */
class PlaylistPlayerTuningTest
{
	@TempDir
	Path folder;

	TestHost host = null;

	@BeforeEach
	void writeFiles() throws Exception
	{
		TestHost.writeFlv(this.folder.resolve("a.flv"), 10000, 1000);
		TestHost.writeFlv(this.folder.resolve("b.flv"), 3000, 1000);
		this.host = new TestHost(this.folder);
	}

	long lastVideo(TestHost host)
	{
		// Throws if no video tag was written, since get(-1) is out of range.
		List<Long> video = host.timecodes(9, 0);
		return video.get(video.size() - 1);
	}

	@Test
	void pacesThrottledToTheClockAndUnthrottledByTheAudioBuffer() throws Exception
	{
		TestHost unthrottled = new TestHost(this.folder);
		for (TestHost each : Arrays.asList(this.host, unthrottled))
		{
			each.add("a.flv", 0, -1);
			// Only the first host is throttled; both ask for a 2000 ms buffer.
			each.start(each == this.host).setBufferTime(2000);
		}
		List<Long> sent = new ArrayList<Long>();
		for (int i = 0; i < 3; i++)
		{
			this.host.pass();
			unthrottled.pass();
			sent.add(this.lastVideo(this.host));
			sent.add(this.lastVideo(unthrottled));
		}
		// the throttled third pass is ahead of the clock: it waits for it
		assertEquals(Arrays.asList(2000L, 2000L, 4000L, 4000L, 4000L, 6000L), sent);
		Thread.sleep(1100);
		this.host.pass();
		// Once 1.1 s of clock time has passed, the throttled host catches up to the unthrottled
		// host's 6000.
		assertEquals(6000L, this.lastVideo(this.host));
	}

	/**
	 * Plays five passes after the first, whose data the client has not received when lagging
	 */
	List<String> framesPerPass(boolean lagging)
	{
		this.host.add("a.flv", 0, -1);
		this.host.start(false);
		int size = this.host.pass(false);
		// The first pass's bytes all count as sent. When lagging, none count as received, so the
		// client falls behind from the start.
		this.host.client.getWriteListener().reportSent(size, lagging ? 0 : size);
		List<String> frames = new ArrayList<String>();
		for (int i = 0; i < 5; i++)
		{
			// out is cleared before each pass, so each entry starts from an empty output.
			this.host.out.reset();
			this.host.pass(!lagging);
			frames.add(this.host.frames());
		}
		return frames;
	}

	@Test
	void lagLowersTheVideoFilterAndReceiveVideoFpsCapsIt()
	{
		// each pass lags 1000 ms more: past 1000 no disposable frames, past 2000 key frames only, past 3000 nothing
		assertEquals(Arrays.asList("123a", "123a", "12a", "1a", ""), this.framesPerPass(true));

		// -2 drops disposable frames; a pass after a filtered one waits for a key frame
		this.host = new TestHost(this.folder);
		this.host.stream.setReceiveVideoFPS(-2);
		// The first pass drops only disposable frames; every pass after it holds key frames only.
		assertEquals(Arrays.asList("12a", "1a", "1a", "1a", "1a"), this.framesPerPass(false));
		this.host = new TestHost(this.folder);
		this.host.stream.setReceiveVideoFPS(-3);
		// -3 sends key frames only, from the first pass on.
		assertEquals(Collections.nCopies(5, "1a"), this.framesPerPass(false));
	}

	@Test
	void forceFullFilterKeepsEveryFrameDespiteLag()
	{
		this.host.stream.getProperties().setProperty("", "true");
		// With that property set to true, the lag from the first case drops nothing: all five
		// passes stay 123a.
		assertEquals(Collections.nCopies(5, "123a"), this.framesPerPass(true));
	}

	@Test
	void refusesASeekWhileTooManyStartsWaitUndelivered()
	{
		List<String> warnings = TestHost.logged(ModuleCore.class, Level.WARNING);
		this.host.add("a.flv", 0, -1);
		this.host.start(false);
		this.host.pass(false);
		for (int i = 0; i < 6; i++)
		{
			this.host.player.seek(1000);
			this.host.pass(false);
		}
		// There are six seeks, each followed by a pass that is not delivered. The sixth seek is
		// refused, with a single warning and no playSeek.
		assertEquals(5, this.host.notifications("playSeek").size());
		assertEquals(1, warnings.size());

		// once the client has the data, a seek goes through again
		this.host.client.getWriteListener().reportSent(1, 1);
		this.host.player.seek(1000);
		this.host.pass();
		assertEquals(6, this.host.notifications("playSeek").size());
	}

	@Test
	void tunesEveryLimitFromTheOneHiddenPropertyName()
	{
		List<String> errors = TestHost.logged(PlaylistPlayer.class, Level.SEVERE);
		this.host.stream.getProperties().setProperty("", "5000");
		this.host.add("a.flv", 0, -1);
		// The buffer time asked for, 100, is below the tuned default of 5000, and the default wins
		// for the first fill.
		this.host.start(false).setBufferTime(100);
		this.host.pass();

		// the default buffer, and so the first fill, is 5000
		assertEquals(5000L, this.lastVideo(this.host));
		// "5000" is no known seek target, nor video seek target
		assertEquals(Arrays.asList("5000", "5000"), errors);
	}

	@Test
	void fastPlaySendsNoInitialAudioNorMetadata()
	{
		FastPlaySettings settings = new FastPlaySettings();
		this.host.stream.setFastPlaySettings(settings);
		this.host.add("a.flv", 1500, -1);
		this.host.start(false);
		this.host.pass();

		// The start of 1500 falls back to the key frame at 1000, which is recorded in the settings
		// as start timecode 1000 and offset -1000.
		assertEquals(1000, settings.getStartTC());
		assertEquals(-1000, settings.getStartTCOffset());
		for (long[] tag : this.host.tags())
			assertTrue(tag[0] == 9 || tag[0] == 8 && tag[2] > 0, Arrays.toString(tag));
	}

	@Test
	void reportsLengthSizeSeekTargetLoggingValuesAndNodeOffset() throws Exception
	{
		this.host.add("a.flv", 0, -1);
		this.host.add("b.flv", 1500, -1);
		this.host.start(false);

		// 10.05 matches a's 10050 ms alone, in seconds, and not the sum of a and b.
		assertEquals(10.05, this.host.player.length());
		// size() matches the byte size of a.flv, the first node's file.
		assertEquals(Files.size(this.folder.resolve("a.flv")), this.host.player.size());
		assertEquals(1, this.host.player.getSeekTarget());
		WMSLoggerFactory.removeGlobalLogValue("");
		this.host.player.updateLoggingValues();
		// every key is the hidden "": the last value put stays
		assertEquals("rtmp://localhost/vod/a.flv", WMSLoggerFactory.getGlobalLogValue(""));

		this.host.playToStop(50);
		// b starts at its key frame at 1000 and follows a's 10050 ms
		assertEquals(9050, this.host.player.getNodeOffset(this.host.playlist, 1));
	}
}
